/*
 * Drives the cache and the downloads end to end through AppHost. A StandInServer on port 8080
 * serves the songs, and the launched Audio573892 screen is worked through its playlist context
 * menu. Assertions read the AudioCacheService map, the files on disk and the notifications. Each
 * test gets a fresh AppHost and server, and the server is stopped afterwards.
 */
package com.welbelio.songs.lasthits;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String SONG = "http://127.0.0.1:8080/songs/night.wav";
    private static final String EXTRA = "com.welbelio.songs.lasthits.extra.";
    /**
     * Group ids of the row context menu entries, matched against MenuItem.getGroupId by the
     * AppHost helpers.
     */
    private static final int PLAY_CACHED = 11, CACHE = 12, CANCEL = 13, RESET = 18, DELETE = 19;
    private StandInServer songHost;
    private AppHost host;
    private ActivityController<Audio573892> controller;

    @Before
    public void launch() throws Exception {
        songHost = new StandInServer(8080, 32);
        songHost.start();
        // A new AppHost per test clears the static cache maps and the current playlist left by the
        // previous test.
        host = new AppHost();
    }

    @After
    public void stopSongHost() {
        songHost.stop();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void cacheDeleteAndPlayCached() throws Exception {
        controller = host.launch();
        Audio573892 activity = controller.get();
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read inside the receiver, so each entry records the download notification as it
                // stood at that broadcast.
                Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                        + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, filter);
        host.chooseContextItem(activity, 2, CACHE);
        AudioCacheService cache = cache();
        // Exactly one progress broadcast arrives: the full 24044 of 24044 bytes, with the cache
        // file's name as the notification text.
        assertEquals("[24044/24044 " + new File(cache.getFilePath(SONG)).getName() + "]", progress.toString());
        assertTrue(cache.isCached(SONG));
        assertEquals(CacheItem.State.DOWNLOADED, cache.cacheMap.getState(SONG));
        File file = new File(cache.getFilePath(SONG));
        // 44 + 8000 × 3 = 24044 bytes, which matches the progress total above.
        assertEquals(44 + 8000 * 3, file.length());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asking again for a song that is already downloaded starts no new download, so the
        // service stays out of the foreground.
        cache.downloadWithoutOverwrite(SONG);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Once the song is cached, the menu offers delete and no longer offers cache.
        assertTrue(host.contextMenu(activity, 2).contains(DELETE));
        assertFalse(host.contextMenu(activity, 2).contains(CACHE));

        host.chooseContextItem(activity, 2, DELETE);
        assertFalse(file.exists());
        assertFalse(cache.isCached(SONG));

        // Playing cached after the delete fetches the file again and plays it from disk, not as a
        // stream.
        host.chooseContextItem(activity, 2, PLAY_CACHED);
        AudioService player = host.service(AudioService.class);
        assertTrue(file.exists());
        assertTrue(player.isPlaying());
        assertEquals("Night Song", player.getNowPlayingText());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsNoLongerCachedWhenTheCacheReconnects() throws Exception {
        controller = host.launch();
        host.chooseContextItem(controller.get(), 2, CACHE);
        // The file is removed without the cache knowing. Stopping and restarting the screen makes
        // it reconnect, the cache finds the file gone and drops the entry, and the menu offers
        // cache again.
        assertTrue(new File(cache().getFilePath(SONG)).delete());
        controller.pause().stop();
        host.pump();
        controller.restart().start().resume();
        host.pump();
        assertFalse(cache().isCached(SONG));
        assertTrue(host.contextMenu(controller.get(), 2).contains(CACHE));
    }

    @Test
    public void aTrackResumesWhereItWasAndResetClearsThat() throws Exception {
        controller = host.launch();
        Audio573892 activity = controller.get();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        AudioService player = host.service(AudioService.class);
        // Row 0 (morning.wav) plays for 30 s and is paused; the pause stores its position in the
        // cache item's progress.
        list.getChildAt(0).performClick();
        host.pump();
        host.advance(30000);
        activity.findViewById(R.id.pause).performClick();
        host.pump();
        assertNear(30000, cache().getItem("morning.wav").progress);

        // Switching to row 1 and back stores evening.wav's 10 s and resumes morning.wav at its
        // stored 30 s.
        list.getChildAt(1).performClick();
        host.pump();
        host.advance(10000);
        list.getChildAt(0).performClick();
        host.pump();
        assertNear(10000, cache().getItem("evening.wav").progress);
        assertNear(30000, player.getCurrentPosition());

        // Reset clears a stored position; for the playing track it also moves the player back to
        // 0.
        host.chooseContextItem(activity, 1, RESET);
        assertEquals(0, cache().getItem("evening.wav").progress);
        host.chooseContextItem(activity, 0, RESET);
        assertEquals(0, cache().getItem("morning.wav").progress);
        assertNear(0, player.getCurrentPosition());
    }

    private static void assertNear(int expected, int actual) {
        // Accepts positions up to 999 ms either side of the expected value.
        assertTrue(actual + " is not about " + expected, Math.abs(actual - expected) < 1000);
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        controller = host.launch();
        File live = new File(host.app.getCacheDir(), "live.wav");
        // A direct FileDownloader request for /live, started but not yet pumped, so it is ahead of
        // the song's download.
        Intent slow = new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:8080/live")
                .putExtra(EXTRA + "TO_PATH", live.getPath())
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        host.app.startService(slow);
        Audio573892 activity = controller.get();
        // clickContextItem does not pump, so the song's download is still queued when it is
        // cancelled.
        host.clickContextItem(activity, 2, CACHE);
        assertEquals(CacheItem.State.QUEUED, cache().cacheMap.getState(SONG));
        host.clickContextItem(activity, 2, CANCEL);
        // The /live download is cancelled by its own CANCEL intent with the same FROM_URI.
        host.app.startService(new Intent("com.welbelio.songs.lasthits.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:8080/live")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        // One pump then runs both requests and both cancellations; neither leaves a file, and the
        // service leaves the foreground.
        host.pump();
        assertEquals(CacheItem.State.CANCELLED, cache().cacheMap.getState(SONG));
        assertFalse(new File(cache().getFilePath(SONG)).exists());
        assertFalse(live.exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadsThatAreNotAudioOrAreMissingEndInError() throws Exception {
        host.launch();
        // An HTML page and a missing file, the missing one asked for twice; all end in ERROR, and
        // nothing counts as cached.
        String page = "http://127.0.0.1:8080/7.html";
        String missing = "http://127.0.0.1:8080/songs/missing.mp3";
        cache().downloadWithoutOverwrite(page);
        cache().downloadWithoutOverwrite(missing);
        cache().downloadWithoutOverwrite(missing);
        host.pump();
        assertEquals(CacheItem.State.ERROR, cache().cacheMap.getState(page));
        assertEquals(CacheItem.State.ERROR, cache().cacheMap.getState(missing));
        assertFalse(cache().isCached(page));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theMapIsSavedAndComesBackAndTheScreensFileIsMergedOnce() throws Exception {
        // A map saved under the screen's old file name before launch is merged into
        // audio_cache.dat, and the old file is removed.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://old/one.wav", "/x/one.wav");
        old.setAvailable("http://old/one.wav", true);
        AudioCacheSaver.write(host.app, "Audio573892_cache.dat", old);
        controller = host.launch();

        host.chooseContextItem(controller.get(), 2, CACHE);
        // Closing the screen and destroying the service writes the map to audio_cache.dat.
        controller.pause().stop().destroy();
        host.destroy(AudioCacheService.class);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(host.app.getFileStreamPath("Audio573892_cache.dat").exists());

        AudioCacheMap again = new AudioCacheMap(null);
        again.setAvailable("http://old/two.wav", true);
        // A second file under the old name, written after the merge, is not merged again: its
        // entry is not taken, the file stays on disk and is marked not found.
        AudioCacheSaver.write(host.app, "Audio573892_cache.dat", again);
        // A new AppHost stands for a new process: static state is cleared, but the files on disk
        // remain.
        host = new AppHost();
        host.launch();
        assertTrue(cache().isCached(SONG));
        assertTrue(cache().isCached("http://old/one.wav"));
        assertFalse(cache().hasItem("http://old/two.wav"));
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio573892_cache.dat"));
        assertTrue(host.app.getFileStreamPath("Audio573892_cache.dat").exists());
    }

    @Test
    public void aChangeWhileTheMapIsBeingSavedIsSavedLater() throws Exception {
        host.launch();
        AudioCacheService cache = cache();
        // The save request is queued and then handled by hand, so the save finishes before the
        // change below.
        cache.saveFile(cache.currentFile);
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // The clock moves a second on, so the change is timed after the finished save.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setProgress("morning.wav", 30000);
        host.pump();
        host.destroy(AudioCacheService.class);
        // The file read back after the service is destroyed holds the later change, so the map was
        // saved again.
        assertEquals(30000, AudioCacheLoader.read(host.app, "audio_cache.dat").getItem("morning.wav").progress);
    }

    @Test
    public void aLoadedFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        host.launch();
        AudioCacheSaver.write(host.app, "other.dat", new AudioCacheMap(null));
        List<String> loads = new ArrayList<>();
        IntentFilter loaded = new IntentFilter("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.add(intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }, loaded);
        // The same non-current file is loaded twice, and each load broadcasts LOADED; the second
        // load is not skipped.
        for (int i = 0; i < 2; i++) {
            host.app.startService(new Intent("com.welbelio.songs.lasthits.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(EXTRA + "FILENAME", "other.dat"));
            host.pump();
        }
        assertEquals("[other.dat, other.dat]", loads.toString());
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The updater records SET_DOWNLOADED in the named file other.dat, and the current map,
        // checked last, does not gain the song.
        host.app.startService(new Intent("com.welbelio.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(EXTRA + "KEY", SONG)
                .putExtra(EXTRA + "PATH", "/x/night.wav"));
        host.pump();
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other.dat");
        assertTrue(other.isCached(SONG));
        assertEquals(CacheItem.State.DOWNLOADED, other.getState(SONG));
        assertFalse(cache().isCached(SONG));
    }
}
