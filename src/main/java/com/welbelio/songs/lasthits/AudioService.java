/*
 * Play requests arrive as start intents. A request for a playlist the service does not hold is
 * parked until onPlaylistLoaded or onPlaylistExpanded report it; these reach the running service
 * through the static instance and hop to the main thread. play picks the data source (asset,
 * cached file or the uri itself) and prepares asynchronously, and onPrepared starts at the track's
 * stored position. Positions go into the shared cache map whenever a player is paused or released.
 * Every state change is mirrored into the playlist and broadcast.
 */
package com.welbelio.songs.lasthits;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks: assets, local files, remote songs (from the cache when it holds
 * them) and live streams. Screens bind it and send it the play actions; it reports through local
 * broadcasts and keeps a now-playing notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync to onPrepared; only Playing and Paused count as
     * a loaded track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.welbelio.songs.lasthits.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /** The shared cache file, whose map AudioCacheService keeps registered while it runs. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Two retries mean three tries in all: retryCount goes from 0 to 1 to 2 across two failures,
     * and at the third failure 2 is not below 2, so playback stops with an error. Only onPrepared
     * or a client resets it.
     */
    private static final int MAX_STREAM_RETRIES = 2;

    /**
     * Set in onCreate and cleared in onDestroy, it lets the static playlist callbacks reach the
     * running service; when it is null, the callbacks do nothing.
     */
    private static volatile AudioService sInstance;

    /** Set to 0 by a client that starts playback itself; counts retries of a failing stream. */
    public int retryCount;
    /**
     * Posting playlist arrivals here runs them on the main thread, where onStartCommand and the
     * other service callbacks also touch these fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String currentKey;
    /**
     * True only when a remote uri is played straight from the network, not from an asset or a
     * cached file; fail retries only then.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /**
     * A background play waiting for its playlist: the id to match and the track to start, with -1
     * meaning none.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    /**
     * The playlist manager has read a playlist file: a play request that waits for it goes on.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * The playlist manager has expanded a playlist: a play request that waits for it goes on once
     * the playlist holds the track.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        final AudioService service = sInstance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    private void playlistArrived(Playlist loaded) {
        // All four must hold. A playlist whose index is not yet valid leaves the request pending,
        // so a later expansion of the same playlist can still start it.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            // Cleared before playing, so a second delivery of the same playlist does not start the
            // track again.
            pendingPlaylistId = null;
            pendingIndex = -1;
            playlist = loaded;
            play(index);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Stopping first stores the position and drops the foreground notice; the identity check
        // keeps a newer instance registered.
        stop();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Without an index extra this is the playlist's current track, or 0 when no playlist
            // is held.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A background play of a playlist that is not here: load it first.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // This PendingIntent asks for the playlist to be loaded; without it, the request
                // waits for whatever load comes next.
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == State.Paused && playlist != null && AudioItem.same(playlist.getItem(index), currentItem)) {
                resume();
            } else {
                if (playlist != null && !playlist.isValidIndex(index)) {
                    // No track chosen yet: the first one in play order.
                    index = playlist.next(Playlist.Advance.MANUAL);
                }
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Nothing happens when there is no previous track; otherwise the track the playlist
            // now holds as current is played.
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with these intents after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Worked out before currentItem changes, so TRACK_CHANGED is sent only for a different
        // track.
        boolean trackChanged = !AudioItem.same(item, currentItem);
        // Must run before currentItem and currentKey move on, because releasePlayer stores the old
        // track's position under the old key.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentKey = playlist.getKey(index);
        // A null or empty title shows the uri instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with
                // no folder, the uri is the asset path.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
        // Sent even when preparing failed, after any ERROR broadcast from fail.
        broadcast("NOW_PLAYING_TEXT_CHANGED", PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        if (trackChanged) {
            broadcast("TRACK_CHANGED", null, null);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        // Live streams always start where the stream is; other tracks resume their stored
        // progress.
        if (!currentItem.type.isLiveStream()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            int progress = cache != null ? cache.getItem(currentKey).progress : 0;
            // Only a position inside the track is used: progress 30000 in a 180000 ms track seeks
            // there, while 0 or anything at or past the end starts from the beginning.
            if (progress > 0 && progress < mp.getDuration()) {
                mp.seekTo(progress);
            }
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // releasePlayer stores the final position first, and storeProgress(0) then overwrites it
        // so a finished track starts over next time.
        releasePlayer();
        storeProgress(0);
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        // A -1 from next ends playback.
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * A stream that fails is tried again a few times; anything else stops with an error.
     */
    private void fail() {
        if (streaming && retryCount < MAX_STREAM_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        releasePlayer();
        setState(State.Stopped);
        // After the last try the notification goes too, and clients get a message naming the
        // track.
        stopForeground(true);
        broadcast("ERROR", PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
    }

    private void resume() {
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            // The position is kept at the moment of pausing, so the cache map holds it before the
            // player is ever released.
            storeProgress(player.getCurrentPosition());
            // Paused does not call startForeground, but the notification from Playing stays up.
            setState(State.Paused);
        }
    }

    private void stop() {
        // Released before the state changes, while isReady still holds, so the position is stored.
        releasePlayer();
        // STATE_CHANGED is broadcast only when the state really changes.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopForeground(true);
    }

    /**
     * Keeps the position of a loaded track, then lets the player go.
     */
    private void releasePlayer() {
        // A player still preparing has no position worth keeping, so only a loaded track stores
        // one.
        if (player != null && isReady()) {
            storeProgress(player.getCurrentPosition());
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps a non-live track's position as its progress in the cache map, so it resumes there.
     */
    private void storeProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Progress is keyed by the playlist's key for the track, set in play; live streams never
        // store one.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentKey, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so the playlist carries the player state with it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Every Preparing or Playing state rebuilds the notification with the current now-playing
        // text.
        if (newState == State.Preparing || newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcast(String name, String extra, String value) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Tapping the notification opens the playlist's screen, or the app's launch screen when
        // the playlist names none.
        Intent open = playlist != null && playlist.activityClassName != null
                ? new Intent().setClassName(this, playlist.activityClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
        // when it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras each new
        // build replaces.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .build();
    }

    public State getState() { return state; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** A track is loaded: playing or paused. */
    public boolean isReady() { return state == State.Playing || state == State.Paused; }

    public boolean isStreaming() { return streaming; }

    public int getCurrentPosition() {
        // -1 means no track is loaded.
        return player != null && isReady() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        int duration = player != null && isReady() ? player.getDuration() : -1;
        // A duration of 0 or less, as from a player that does not know it, also gives -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (player != null && isReady()) {
            player.seekTo(position);
            // POSITION_CHANGED goes out only when a seek was actually made.
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() { return nowPlayingText; }

    public AudioItem getCurrentItem() { return currentItem; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /**
     * False when a client takes over playback: a background play that waits for its playlist is
     * dropped.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingIndex = -1;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults apply when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
