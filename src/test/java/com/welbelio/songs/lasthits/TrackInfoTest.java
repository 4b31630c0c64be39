/*
 * Opens the track info dialog from the playlist's context menu under Robolectric and checks its
 * sections for an asset track, the live stream with and without a local StandInServer, a cancelled
 * progress dialog and an asset that cannot be opened. A fresh AppHost and activity controller are
 * made before each test, and a server started by a test is stopped after it. Dialogs are read
 * through ShadowDialog's latest dialog. Hidden text fields count as empty. A last test calls the
 * status-line parser directly.
 */
package com.welbelio.songs.lasthits;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Menu item id that every test passes with a row position to choose the info item from that
     * row's context menu.
     */
    private static final int INFO = 6;
    private AppHost host;
    private ActivityController<Audio573892> controller;
    /**
     * Set only by the live-stream test; stopStation frees port 8080 so that a later test can bind
     * it again.
     */
    private StandInServer station;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        controller = host.launch();
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop();
        }
    }

    /**
     * Fails unless the newest dialog is still showing, then returns its scroll view, under which
     * the fields are looked up.
     */
    private View infoView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView text = (TextView)view.findViewById(id);
        // A field that is GONE or INVISIBLE reads as "", so a test can assert "" for a section the
        // dialog hid.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void assetTrackShowsItsTagsAndSurvivesRotation() throws Exception {
        // Robolectric matches retriever metadata by DataSource. The transform turns the asset's
        // descriptor into a key built from its offset, so the source built here equals the one
        // made when the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd("morning.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tune Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");

        host.chooseContextItem(controller.get(), 0, INFO);
        View info = infoView();
        // The playlist title, a blank line, then "artist - title (year)" from the tags; the
        // bitrate tag of 64000 is shown as 64 kbps.
        assertEquals("Morning Tune\n\nTune Band - Morning (2026)", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertEquals("A short tune in A", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

        // Recreating the activity acts as a configuration change; after pump, the newest dialog
        // must still carry the same title.
        controller.recreate();
        host.pump();
        assertEquals("Morning Tune\n\nTune Band - Morning (2026)", text(infoView(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheStationStatus() throws Exception {
        // A server with 32 slots and no open /live connection, so the status reads 0 listeners,
        // and 64 kbps comes from its 8 kHz 8-bit mono audio.
        station = new StandInServer(8080, 32);
        station.start();
        host.chooseContextItem(controller.get(), 3, INFO);
        View info = infoView();
        assertEquals("Hits Radio\n\n" + station.streamTitle(), text(info, R.id.title_text));
        assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void withTheStationDownTitleAndDescriptionStill() {
        // No server runs, so the status request fails. The dialog still shows the playlist title
        // and description, and the status field is hidden.
        host.chooseContextItem(controller.get(), 3, INFO);
        View info = infoView();
        assertEquals("Hits Radio", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() {
        List<Runnable> held = new ArrayList<>();
        // Holding the background runnables fixes the order: the cancel happens first, then the
        // held work runs, then its posted results are pumped.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.clickContextItem(controller.get(), 0, INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.pump();
        held.forEach(Runnable::run);
        host.pump();
        // The newest dialog is still the cancelled progress dialog, and it is hidden, so the
        // cancelled task opened no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedIsReported() {
        // Row 0 is given an asset name that is expected not to open, which must end in a toast
        // instead of an info dialog.
        Audio573892_PlaylistManager.getCurrentPlaylist().items.set(0, new AudioItem("lost.wav", "Lost", "", AudioItem.Type.ASSET));
        host.chooseContextItem(controller.get(), 0, INFO);
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog follows (Robolectric's removeDialog leaves the progress dialog shown).
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void statusLineParsing() {
        // The first six comma fields fill current listeners, status, peak, max, unique and bitrate
        // in that order. Everything after the sixth comma is the title, so its own commas stay.
        StreamMetadata metadata = OnlineTrackInfoTask.parse("<html><body>3,1,9,100,5,128,Band - Song, live, 2026</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live, 2026", metadata.getStreamTitle());
        // A well-formed all-zero line gives a new object rather than the shared empty instance. A
        // body with no numbers, or a non-numeric field such as "x", gives that shared instance
        // itself.
        assertNotSame(StreamMetadata.empty(), OnlineTrackInfoTask.parse("0,0,0,0,0,0,"));
        assertSame(StreamMetadata.empty(), OnlineTrackInfoTask.parse("<html><body>Not found</body></html>"));
        assertSame(StreamMetadata.empty(), OnlineTrackInfoTask.parse("3,1,x,100,5,128,Song"));
    }
}
