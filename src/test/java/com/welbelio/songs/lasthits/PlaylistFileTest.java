/*
 * Robolectric tests of how Audio573892_PlaylistManager loads, expands, saves and reports the
 * playlist file. A receiver registered with LocalBroadcastManager turns each broadcast into a
 * short event name, adding the status extra after a colon when one is present, so each test can
 * compare the whole event order as one string. The tests cover a first start with no file, a
 * reload with saved state, a file more than a day old, a damaged file, a refresh from the toolbar,
 * and calling the manager directly with bad, empty or cancelled requests.
 */
package com.welbelio.songs.lasthits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
    /**
     * The broadcast actions use this prefix, but the status extra uses the different STATUS key
     * below.
     */
    private static final String PREFIX = "com.welbelio.songs.lasthits.Audio573892.PlaylistManager.";
    private static final String STATUS = "com.welbelio.songs.lasthits.PlaylistManager.extra.STATUS";
    private AppHost host;
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the receiver when PLAYLIST_LOADED arrives, so it holds the playlist exactly as it was
     * just loaded from the file.
     */
    private Playlist loaded;

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot of the action, e.g. PREFIX +
                // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                events.add(intent.hasExtra(STATUS) ? name + ":" + intent.getStringExtra(STATUS) : name);
                if (name.equals("PLAYLIST_LOADED")) {
                    loaded = Audio573892_PlaylistManager.getCurrentPlaylist();
                }
            }
        }, filter);
    }

    private File file() {
        return host.app.getFileStreamPath("Audio573892_playlist.json");
    }

    /**
     * Clears events after the screen is torn down, so the next launch's broadcasts are compared
     * starting from an empty list.
     */
    private void close(ActivityController<Audio573892> controller) {
        controller.pause().stop().destroy();
        host.pump();
        events.clear();
    }

    @Test
    public void expandedOnFirstStartThenLoadedWithItsStateUntilADayOld() throws Exception {
        ActivityController<Audio573892> controller = host.launch();
        // With no file yet, the load fails with NOT_FOUND, and the playlist is then expanded and
        // saved, which creates the file.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertTrue(file().exists());

        // Turning shuffle on and tapping row 2 changes state that the save must keep: the current
        // index and the shuffle order.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        ((RecyclerView)controller.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        List<Integer> order = new ArrayList<>(Audio573892_PlaylistManager.getCurrentPlaylist().shuffleOrder);

        close(controller);
        controller = host.launch();
        // On the second launch the file is found and loaded first, with no expansion, and it
        // brings back index 2, the same shuffle order and all 4 tracks.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(order, loaded.shuffleOrder);
        assertEquals(4, loaded.size());

        close(controller);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        // The timestamp is set 25 × 3600 × 1000 = 90,000,000 ms (25 hours) in the past, just over
        // a day, so the next launch rejects the file as STALE and expands the playlist again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.launch();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
    }

    @Test
    public void aDamagedFileIsAnErrorAndExpandedAgain() throws Exception {
        // The file holds JSON that is cut off, so loading fails with ERROR_LOADING and the
        // expanded playlist still fills the list with 4 rows.
        Files.write(file().toPath(), "{\"id\": [".getBytes(StandardCharsets.UTF_8));
        Audio573892 activity = host.<Audio573892>launch().get();
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(4, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsTheSpinnerWhileItExpands() throws Exception {
        Audio573892 activity = host.<Audio573892>launch().get();
        events.clear();
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the menu click the refresh item's action view is expanded, and it collapses
        // only after pump lets the expansion finish.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh expands and saves without loading the file first.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals(PlaylistStatus.SAVED, Audio573892_PlaylistManager.getStatus(activity));
    }

    @Test
    public void managerErrorsAndCancel() throws Exception {
        Audio573892_PlaylistManager manager = Robolectric.buildService(Audio573892_PlaylistManager.class).create().get();
        // onHandleIntent is called directly and runs synchronously; a LOAD with no extras ends in
        // ERROR_LOADING.
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio573892_PlaylistManager.getStatus(manager));

        // With no current playlist set, EXPAND has nothing to work on and fails with
        // ERROR_EXPANDING.
        Audio573892_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio573892_PlaylistManager.getStatus(manager));

        // CANCEL goes through onStartCommand, and the load handled after it ends as
        // CANCELLED_LOADING instead of running.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio573892_PlaylistManager.createLoadIntent(manager, "Audio573892_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio573892_PlaylistManager.getStatus(manager));
        // The three failures are broadcast as ERROR, each with its status, and they arrive only
        // after pump.
        host.pump();
        assertEquals("[ERROR:ERROR_LOADING, ERROR:ERROR_EXPANDING, ERROR:CANCELLED_LOADING]", events.toString());
    }
}
