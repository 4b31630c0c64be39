/*
 * Tests build one AppHost per simulated process. The constructor wipes static state and installs
 * the fakes; launch, pump and the context-menu helpers then drive the app. Services live in one
 * map keyed by class, so every start, bind and lookup reaches the same instance until destroy
 * drops it. pump joins the pieces by alternating the main looper, one queued service start and the
 * background loopers until nothing is left.
 */
package com.welbelio.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app, done under Robolectric: it launches the launcher
 * activity of the app's manifest, creates each service once, hands the bound ones to their
 * clients, delivers started intents to the services, and lets their worker threads and the main
 * looper run until all is quiet. Every track plays for TRACK_MILLIS in Robolectric's MediaPlayer.
 */
final class AppHost {
    /**
     * Three minutes per track, so tests that advance playback by 30 s stay well inside one track.
     */
    static final int TRACK_MILLIS = 180_000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts started intents, so each onStartCommand gets a fresh, rising id, as on a device.
     */
    private int startId;

    AppHost() {
        // A new process: the app's and the support library's static state start empty.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // The current playlist is static too, and would otherwise carry over from an earlier test.
        Audio573892_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs inline on the thread that calls execute instead of on a
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports TRACK_MILLIS of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Registers MediaStoreProvider under the media authority, so content resolver calls such
        // as SetRingtoneService's delete and insert reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Each bound action gets its binder now, which also creates both services before any test
        // code runs.
        bindable(AudioService.class, "com.welbelio.songs.lasthits.audio.action.START", "com.welbelio.songs.lasthits.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.welbelio.songs.lasthits.AudioCache.action.START");
    }

    /** The phone's media store, as far as the app uses it: rows of files by content uri. */
    public static final class MediaStoreProvider extends ContentProvider {
        private final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids count up from 1 by the number of rows held.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Copied, so a caller that changes its ContentValues later does not change the stored
            // row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Ignores the selection text and matches args[0] against the DATA column, which is
            // what a delete by path passes.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // Strips any user id from the uri so it matches the keys insert made.
            ContentValues row = rows.get(ContentProvider.getUriWithoutUserId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T)service;
    }

    /** Destroys a service as the system would once its clients have gone; the next use makes a new one. */
    void destroy(Class<? extends Service> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            service.onDestroy();
            // Pump runs whatever onDestroy posted or started, such as a final save of the cache
            // map.
            pump();
        }
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder comes from this same instance, so a client that binds with this action
            // reaches the object service(cls) returns.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent, so the test follows
        // whichever activity the app declares.
        Class<A> cls = (Class<A>)Class.forName(launcher.getComponent().getClassName());
        // setup runs create, start, postCreate and resume, and makes the window visible.
        ActivityController<A> controller = Robolectric.buildActivity(cls, launcher).setup();
        pump();
        return controller;
    }

    /** Runs everything that is due, without letting time pass. */
    void pump() {
        // Capped at 1000 rounds, so an app that keeps posting or starting work fails with an error
        // instead of hanging.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // Only one start is delivered per round; continue returns to the main looper
                    // so that whatever that start posted runs before the next start.
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            // Worker loopers, such as IntentService threads, run after the main looper; anything
            // they post back to main is caught by the next round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // The app is quiet when the main looper has nothing due and no start is queued; the
            // background loopers were just drained.
            if (shadowOf(Looper.getMainLooper()).isIdle() && !hasStartedService()) {
                return;
            }
        }
        throw new AssertionError("The app never came to rest");
    }

    private boolean hasStartedService() {
        return shadowOf(app).peekNextStartedService() != null;
    }

    /** Long-presses a row of the playlist and returns the groups of the context menu that opens. */
    List<Integer> contextMenu(Activity activity, int row) {
        // row is an index among the list's child views, which matches the adapter position while
        // the first row is shown at the top.
        ListView items = openContextMenu(activity, row).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            groups.add(((MenuItem)items.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    /** Long-presses a row, chooses the context menu entry of the group and runs what follows. */
    void chooseContextItem(Activity activity, int row, int group) {
        clickContextItem(activity, row, group);
        pump();
    }

    /** Long-presses a row and chooses the context menu entry of the group. */
    void clickContextItem(Activity activity, int row, int group) {
        ListView items = openContextMenu(activity, row).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem)items.getAdapter().getItem(i)).getGroupId() == group) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("No context menu entry of group " + group);
    }

    private AlertDialog openContextMenu(Activity activity, int row) {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // The context menu appears as a dialog here and is taken as the latest dialog opened.
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    /** Lets time pass on the main looper, then runs what follows. */
    void advance(long millis) {
        // idleFor moves the clock and runs the tasks that come due; pump then handles the service
        // starts and worker work they cause.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }
}
