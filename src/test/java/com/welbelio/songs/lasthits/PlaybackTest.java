/*
 * Robolectric tests that drive the Audio573892 screen through an AppHost and check both the screen
 * and the AudioService it controls. Each test taps rows, buttons or menu items, then calls
 * host.pump() or host.advance() before asserting, so the results of the playback work are visible.
 * The tests cover pause, resume and seek, what happens at the end of a track under each repeat
 * mode, and whether shuffle settings and the playing position survive the screen closing. They
 * also check the notification, play requests that reach the service while the screen is closed,
 * and the AutoPlayTrack launch extra.
 */
package com.welbelio.songs.lasthits;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Replaced by a fresh host in the waiting-playlist test, so later calls there talk to the new
     * app instance.
     */
    private AppHost host;
    private ActivityController<Audio573892> controller;
    /**
     * Reassigned after each relaunch so the helpers below read views from the screen that is
     * currently open.
     */
    private Audio573892 activity;

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        controller = host.launch();
        activity = controller.get();
    }

    @Test
    public void playPauseResumeSkipSeekAndStop() {
        // Row 1 is "Evening Tune", a three-minute track, and tapping a row starts it, so pause is
        // the button shown.
        tapRow(1);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertVisible(R.id.pause);

        click(R.id.pause);
        assertVisible(R.id.play);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPaused());
        // The clock moves 600 ms while paused, so this check sees the current-time label as the
        // screen leaves it during a pause, not just at the moment of the tap.
        host.advance(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertVisible(R.id.pause);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Night Song", text(R.id.track_title));
        // Next goes from row 1 to row 2, "Night Song", which the service reports as streaming
        // rather than playing a local file.
        assertTrue(service.isStreaming());
        click(R.id.prev);
        assertEquals("Evening Tune", text(R.id.track_title));

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 65000 ms is
        // 65 s, which the label shows as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        host.pump();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));

        // Stop is a menu item, not a button; afterwards the seek bar goes back to 0 and play is
        // offered again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertVisible(R.id.play);
    }

    @Test
    public void trackEndAdvancesAsRepeatSays() {
        tapRow(0);
        // With repeat in its starting mode, the end of row 0 moves on to row 1.
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals("Evening Tune", text(R.id.track_title));

        // The three taps below cycle the mode through one track, all tracks and off, and a toast
        // announces each one.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.advance(AppHost.TRACK_MILLIS);
        // With one-track repeat, the end of row 1 plays row 1 again, so the index stays at 1 and
        // the service keeps playing.
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(host.service(AudioService.class).isPlaying());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tapRow(3);
        host.advance(AppHost.TRACK_MILLIS);
        // With all-tracks repeat, the end of the last row (3) wraps to row 0, "Morning Tune".
        assertEquals("Morning Tune", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        tapRow(3);
        host.advance(AppHost.TRACK_MILLIS);
        // With repeat off, the end of the last row stops the service and shows play again.
        assertTrue(host.service(AudioService.class).isStopped());
        assertVisible(R.id.play);
    }

    @Test
    public void shuffleIsKeptAcrossRestartsAndTheServiceFollows() throws Exception {
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The tint is read before shuffle is switched on, so the assertion below can prove the
        // indicator changes colour.
        Object offTint = ((android.widget.ImageView)shuffle).getColorFilter();
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, ((android.widget.ImageView)shuffle).getColorFilter());
        Playlist served = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        // The service holds the same shuffle mode and order as the screen's adapter, so both step
        // through the tracks in the same sequence.
        assertEquals(playlist().shuffleOrder, served.shuffleOrder);

        // The whole activity lifecycle is torn down and a new screen is launched on the same host,
        // so shuffle must come back from saved state.
        controller.pause().stop().destroy();
        host.pump();
        activity = host.<Audio573892>launch().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        host.pump();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The repeat menu choice is checked on the service, which shows that menu changes reach it
        // as well as the adapter.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void notificationOpensTheScreenAgain() {
        tapRow(0);
        AudioService service = host.service(AudioService.class);
        // Starting row 0 puts the service in the foreground; its notification names the track and
        // reopens this screen with fromNotification set.
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Tune", shadowOf(notification).getContentTitle().toString());
        android.content.Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio573892.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aBackgroundPlayLoadsItsPlaylistFirst() {
        // The screen and the service are both gone, so the play request below has to start the
        // service from nothing.
        controller.pause().stop().destroy();
        host.pump();
        host.destroy(AudioService.class);
        AudioService service = host.service(AudioService.class);
        String extra = "com.welbelio.songs.lasthits.extra.";
        // The manager's load intent for the saved playlist file is wrapped in a PendingIntent and
        // passed with the play request, so the service can load the playlist before playing index
        // 2, "Night Song".
        android.content.Intent load = Audio573892_PlaylistManager.createLoadIntent(host.app, "Audio573892_playlist.json");
        host.app.startService(new android.content.Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio573892/playlist_1013960_833090_573892")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1, load, 0)));
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals("Night Song", service.getNowPlayingText());
    }

    @Test
    public void aBackgroundPlayWaitingForThePlaylistPlaysOnceTheScreenExpandsIt() throws Exception {
        controller.pause().stop().destroy();
        host.pump();
        // A new host and a deleted playlist file mean nothing is saved and no load intent is sent,
        // so the service can only wait until the screen expands the playlist and then play index
        // 2.
        host = new AppHost();
        host.app.deleteFile("Audio573892_playlist.json");
        AudioService service = host.service(AudioService.class);
        String extra = "com.welbelio.songs.lasthits.extra.";
        host.app.startService(new android.content.Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio573892/playlist_1013960_833090_573892"));
        host.pump();
        host.launch();
        assertTrue(service.isPlaying());
        assertEquals("Night Song", service.getNowPlayingText());
    }

    @Test
    public void aLaunchTrackPlaysOnceAndARotationLeavesItStopped() {
        controller.pause().stop().destroy();
        host.pump();
        android.content.Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher intent carries AutoPlayTrack 1, so setup starts "Evening Tune" with no tap.
        controller = Robolectric.buildActivity(Audio573892.class, launcher.putExtra("AutoPlayTrack", 1)).setup();
        host.pump();
        AudioService service = host.service(AudioService.class);
        assertEquals("Evening Tune", service.getNowPlayingText());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        host.pump();
        // Recreating the activity reuses the same intent; the service stays stopped, so the
        // auto-play runs once per launch and not on every recreation.
        controller.recreate();
        host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void theServiceKeepsItsPlaceAcrossRefreshAndReopen() throws Exception {
        tapRow(1);
        // A refresh expands the playlist again; next still goes from row 1 to "Night Song", so the
        // service keeps its place through the refresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.pump();
        click(R.id.next);
        assertEquals("Night Song", text(R.id.track_title));

        tapRow(0);
        controller.pause().stop().destroy();
        host.pump();
        // With the screen closed, one track length passes and the service moves from row 0 to row
        // 1 by itself; the reopened screen then shows index 1.
        host.advance(AppHost.TRACK_MILLIS);
        activity = host.<Audio573892>launch().get();
        assertEquals(1, playlist().getCurrentIndex());
        click(R.id.next);
        assertEquals("Night Song", text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackToasts() {
        tapRow(1);
        // Even with row 1 playing, this menu item answers with the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private Playlist playlist() {
        // Reads the playlist held by the adapter, which is the screen's copy, not the one
        // getPlaylist() returns from the service.
        return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void tapRow(int row) {
        ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private void assertVisible(int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // Play and pause are a pair: when one is visible the other must not be. For any other id,
        // play is the one checked to be hidden.
        int other = id == R.id.play ? R.id.pause : R.id.play;
        assertFalse(activity.findViewById(other).getVisibility() == View.VISIBLE);
    }
}
