/*
 * Runs an audio player screen: it gets a track playlist, shows it in a RecyclerView, and drives a
 * bound AudioService with play, pause, stop, seek and skip commands, while a bound
 * AudioCacheService tracks downloaded copies of remote tracks. Audio573892_PlaylistManager loads,
 * saves and expands playlists in the background and answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new mPlaylist. AudioServiceReceiver mirrors playback state
 * onto the seek bar, time labels, title and play/pause buttons. Both services are bound in onStart
 * and unbound in onStop, so handlers check the service fields before use. Shuffle and repeat modes
 * persist in a private preferences file and are applied both to mPlaylist and to the service's
 * playlist. Per-track context menu items set ringtones after the write-settings and storage
 * permission steps, share text, start, cancel or delete cache downloads, and open a metadata
 * dialog filled by a background task.
 */
package com.welbelio.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the button click, track click and track context menu callbacks itself, so one
 * instance is passed to the adapter in all three roles.
 */
public class Audio573892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu group ids; every item added for a track uses the track position as its item id,
     * so onContextItemSelected picks the action from the group and the track from the id.
     */
    private final static int MENU_GROUP_INFO = 6;

    /**
     * Groups 1 to 3 double as the permission request codes in setRingtoneWithPermission and
     * onRequestPermissionsResult, so they must stay distinct from REQUEST_APP_SETTINGS and any
     * other request code.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;

    /**
     * Playback and cache actions; which of them appear for a track depends on its cache state and
     * whether the service is on this playlist.
     */
    private final static int MENU_GROUP_PLAY_CACHED = 11;
    private final static int MENU_GROUP_CACHE_ONLY = 12;
    private final static int MENU_GROUP_CANCEL_CACHE = 13;
    private final static int MENU_GROUP_PLAY_FROM_BEGINNING = 14;
    private final static int MENU_GROUP_PLAY_LIVE = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    /**
     * Name of the preferences file that holds the shuffle and repeat modes, shared by every
     * instance of this screen.
     */
    private final static String MODE_PREFS_NAME = "com.welbelio.songs.lasthits.AudioActivity";

    private final static String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File the playlist manager loads from, saves to and expands into; it is also baked into the
     * pending load intent built for cached playback.
     */
    private final static String PLAYLIST_FILENAME = "Audio573892_playlist.json";

    private static boolean sEnabled = true;
    /**
     * Static state shared across instances; only isParentReachable reads it here.
     */
    private static AndromoActivity.SharedState sSharedState = new AndromoActivity.SharedState();

    private int mToolbarColor;
    private String mStatusText;
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set on connecting to the cache service and cleared on disconnect or in onStop; onStart
     * checks it so the cache service is not bound twice.
     */
    boolean mAudioCacheServiceBound;
    private AudioCacheService mAudioCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * One sync task per cache service connection; the reference lets onStop cancel it before the
     * service is unbound.
     */
    private CacheSyncTask mCacheSyncTask;
    private View mTrackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState, reapplied in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int mTrackInfoScrollY;
    /**
     * Track info texts written by fillTrackInfo and read by onPrepareDialog; they are saved in the
     * bundle so a recreated dialog shows the same text.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved as a
     * parcelable so a recreated activity starts the fetch again.
     */
    AudioItem mGettingTrackInfoItem;
    TrackInfoTask mTrackInfoTask;
    volatile String mLastHtml;
    /**
     * Decides whether the playlist comes through the playlist manager (load, expand, save) or is
     * built at once from resource arrays in onCreate.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, the first service connection or refreshAdapter plays track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean mStartFromFirst;
    private boolean mConfigChanging;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The refresh action exists only while mNeedRefresh is true; mProgressActive records a
     * progress request made before the menu was created so onCreateOptionsMenu can apply it.
     */
    private MenuItem mRefreshMenuItem;
    private boolean mProgressActive;
    private boolean mNeedRefresh;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean mShowingTrackInfo;
    private Playlist mPlaylist;
    private PendingCacheLoad mTrackInfoLoader;
    private SeekBar mSeekBar;
    private TextView mTimeCurrentText;
    private TextView mTimeTotalText;
    private TextView mTrackTitleText;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Index of this class in the activity class array, or -1 when absent; used for the fallback
     * share text.
     */
    int mActivityIndex = -1;
    /**
     * Ringtone kind (a menu group id) and track position kept across the permission round trips;
     * -1 in either means nothing is pending.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRingtonePosition = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick repeated taps replace the text instead of queuing new
     * toasts.
     */
    private Toast mToast = null;
    /**
     * Default tints used until applyTheme replaces them from the toolbar theme or swatch.
     */
    private int mTintColor = 0xdfffffff;
    private int mIndicatorTint = 0xdfffffff;
    /**
     * mServiceBound tracks a live connection; mBindRequested stays true from the bindService call
     * until onStop, so onStart and playTrack do not bind twice.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareMenuShown = true;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean mBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it may touch views and
     * dialogs.
     */
    private final Handler mHandler = new Handler();
    private int mRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; consumed once by whichever of
     * onServiceConnected or refreshAdapter runs with a playlist and service first.
     */
    private int mPendingAutoPlayTrack = -1;

    // ================================================================================

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service)
        {
            // The binder carries a reference to the service; the checks below treat the result of
            // get() as possibly null.
            mAudioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            mServiceBound = true;

            // Refreshes controls at once so they reflect whatever the service is already doing on
            // this connection.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast would.
            if (mAudioService != null && isPlaybackActive() && mAudioService.getState() == AudioService.State.Paused) {
                startStatusBlink();
            }

            // Reconciles the two playlists: a non-empty service playlist equal by sameAs replaces
            // mPlaylist so both share index and state; an empty or missing one receives mPlaylist;
            // a different one is left alone.
            if (mPlaylist != null && mAudioService != null) {
                Playlist audioServicePlaylist = mAudioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (mPlaylist.sameAs(audioServicePlaylist)) {
                        // Use the playlist instance that the service is already playing
                        mPlaylist = audioServicePlaylist;
                        // Every place that hands a playlist to the service also resets retryCount
                        // to 0 and turns auto play off.
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this screen's playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                }

                // A launch-time track wins over start-from-first; both flags are cleared so
                // neither fires again on a later reconnect.
                if (mPendingAutoPlayTrack >= 0) {
                    playTrack(mPendingAutoPlayTrack);
                    mPendingAutoPlayTrack = -1;
                    mStartFromFirst = false;
                } else if (mStartFromFirst) {
                    playTrack(0);
                    mStartFromFirst = false;
                }
            }
            // Redraws the shuffle and repeat icons from the stored modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className)
        {
            // Only the bound flag is cleared; mAudioService keeps its last reference and is nulled
            // in onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service)
        {
            // Same binder pattern as the audio service connection.
            mAudioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            mAudioCacheServiceBound = true;

            // Switches the cache service to "audio_cache.dat": when a map is loaded under another
            // non-empty name, that map is stored with putCache and saved to its own file first so
            // its entries persist; with an empty name the switch passes true, otherwise false.
            AudioCacheService audioCacheService = mAudioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.saveFile(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // This screen's own cache file is passed to AudioCacheLoader with merge-and-delete
            // set, unless it is marked not found or is already the current file.
            audioCacheService = mAudioCacheService;
            if ("Audio573892_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio573892_cache.dat")
                    && !"Audio573892_cache.dat".equals(audioCacheService.currentFile)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", "Audio573892_cache.dat");
                loadIntent.putExtra("com.welbelio.songs.lasthits.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // Once the cache service is ready, the sync task checks cache entries against files on
            // disk in the background.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio573892.this;
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the pending loader; mAudioCacheService itself is cleared
            // in onStop.
            mAudioCacheServiceBound = false;
            mTrackInfoLoader = null;
        }
    };

    // ================================================================================

    private BlinkRunnable mStatusBlinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run()
        {
            // The label is looked up lazily by setCurrentTime, so it may not exist yet.
            if (mTimeCurrentText != null) {
                mTimeCurrentText.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (mAudioService != null) {
                // onStop nulls mSeekBar, which also ends the loop after the screen stops.
                if (mSeekBar != null) {
                    int position = mAudioService.getCurrentPosition();
                    // A position of -1 is still passed to the bar, whose progress is clamped to
                    // its minimum, and the label shows 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ================================================================================

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio573892_activity_title); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Delegates to the shared static state using the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return sSharedState.isParentReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same array is scanned in onCreate to find mActivityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    // ================================================================================

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // An out-of-range position leaves the menu empty, so no item reaches
        // onContextItemSelected.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            // A missing item gets the generic header and only the ringtone, sound and share
            // entries, since the playback and cache entries below need an item.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, as reported by hasTelephony.
            if (mRingtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Once cached, Play plays the cached copy.
                if (item.isRemote() && !item.type.isLiveStream() && (mAudioCacheService == null || !mAudioCacheService.isCached(item.uri))) {
                    contextMenu.add(MENU_GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
                    contextMenu.add(MENU_GROUP_CACHE_ONLY, position, 0, R.string.audio_context_menu_cache);
                }
                // Cancel appears while the download is queued or running; delete appears once a
                // cached copy exists, so both can show only if the map and the service disagree.
                if (mAudioCacheService != null && mAudioCacheService.cacheMap != null) {
                    CacheItem.State state = mAudioCacheService.cacheMap.getState(item.uri);
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        contextMenu.add(MENU_GROUP_CANCEL_CACHE, position, 0, R.string.audio_context_menu_cancel_caching);
                    }
                    if (mAudioCacheService.isCached(item.uri)) {
                        contextMenu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cached);
                    }
                }
                // Live streams get Play live, other tracks Play from beginning; both end up in
                // playTrack.
                if (item.type.isLiveStream()) {
                    contextMenu.add(MENU_GROUP_PLAY_LIVE, position, 0, R.string.audio_context_menu_play_live);
                } else {
                    contextMenu.add(MENU_GROUP_PLAY_FROM_BEGINNING, position, 0, R.string.audio_context_menu_play);
                }
                // Compares only playlists and the current index, so Pause and Stop also appear
                // when the service is stopped on this track.
                boolean playingThis = mAudioService != null && mPlaylist.sameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrent(position);
                if (playingThis) {
                    contextMenu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset is offered for the current track, or for any track when the cache service
                // can clear its stored progress.
                if (mAudioService != null && (playingThis || mAudioCacheService != null)) {
                    contextMenu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_reset);
                }
            }
        }
    }

    @Override
    public void onClick(
            View v)
    {
        // Click events with no view are ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands mPlaylist to the service and asks it to play the playlist's current index, or
        // index 0 when there is no playlist; nothing happens before the service connects.
        if (id == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.retryCount = 0;
                Intent audioIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                // The extra key names the track; PLAYER_TYPE is always sent as 0 from this screen.
                audioIntent.putExtra("com.welbelio.songs.lasthits.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                audioIntent.putExtra("com.welbelio.songs.lasthits.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
            }
        }
        else if (id == R.id.pause) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, Prev goes to the service; otherwise only the
            // playlist's current index moves and the list is redrawn to move the highlight.
            if (isPlaybackActive()) {
                startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
            } else {
                if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter a = mRecyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as Prev, using a manual advance so the playlist can tell user skips from
            // automatic ones.
            if (isPlaybackActive()) {
                startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
            } else {
                if (mPlaylist != null) {
                    mPlaylist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter a = mRecyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value leaves the
            // mode as is.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    return;
            }
        }
    }

    @Override
    public void onTrackClick(
            int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the position in the playlist
        int position = menuItem.getItemId();
        // -1 is not a track position, so the event goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            // Shows the progress dialog; onPrepareDialog starts the actual fetch for
            // mGettingTrackInfoItem.
            case MENU_GROUP_INFO:
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);
                    if (item != null) {
                        mGettingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Ringtone, notification and alarm share one flow: with write-settings access they go
            // straight to the storage permission step, otherwise the user is sent to the system
            // settings first.
            case MENU_GROUP_RINGTONE:
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                return true;
            // Share text comes from buildNowPlayingText; if that is empty the activity title is
            // used instead.
            case MENU_GROUP_SHARE:
                if (mShareEnabled) {
                    Intent share = null;
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(position);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ActivityNames.getTitle(this, mActivityIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                return true;

            // Play cached: a PendingIntent is built that tells AudioService to play this position
            // once the download ends, carrying the playlist id, manager prefix, title and a
            // pending load intent for the playlist file.
            case MENU_GROUP_PLAY_CACHED:
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps each PendingIntent distinct,
                        // since PendingIntents with equal intents and equal request codes are
                        // reused by the system.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = mPlaylist;
                        String title = item.title;
                        Intent autoPlay = new Intent("com.welbelio.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.welbelio.songs.lasthits.extra.TRACK_INDEX", position);
                        autoPlay.putExtra("com.welbelio.songs.lasthits.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlay.putExtra("com.welbelio.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlay.putExtra("com.welbelio.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573892_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlay.putExtra("com.welbelio.songs.lasthits.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Audio573892_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlay.putExtra("com.welbelio.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(), loadPlaylist, 0));
                        PendingIntent autoPlayInBackground = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        // Without a PendingIntent there is nothing to play later, so the download
                        // is not started.
                        if (autoPlayInBackground == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with the auto play extras.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(item.uri, false, true, autoPlayInBackground);
                        } else {
                            Intent download = new Intent("com.welbelio.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", item.uri);
                            download.putExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", true);
                            download.putExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayInBackground);
                            startService(download);
                        }
                        // Leaves the switch and returns true at the end of the method.
                        break;
                    }
                }
                return true;

            // Cache only downloads without auto play and, when the service is bound, without
            // overwriting an existing copy.
            case MENU_GROUP_CACHE_ONLY:
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadWithoutOverwrite(item.uri);
                            return true;
                        }
                        Intent download = new Intent("com.welbelio.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", item.uri);
                        download.putExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                return true;
            // Cancel needs a bound cache service and a queued or downloading entry; FileDownloader
            // receives the uri, a timestamp and the current cache file name.
            case MENU_GROUP_CANCEL_CACHE:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem item = mPlaylist.getItem(position);
                    if (item != null) {
                        AudioCacheService audioCacheService = mAudioCacheService;
                        String uri = item.uri;
                        if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.State state = audioCacheService.cacheMap.getState(uri);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancel = new Intent("com.welbelio.songs.lasthits.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancel.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", uri);
                                cancel.putExtra("com.welbelio.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                                cancel.putExtra("com.welbelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancel);
                                return true;
                            }
                        }
                    }
                }
                return true;

            // Both entries simply play the track from the list.
            case MENU_GROUP_PLAY_FROM_BEGINNING:
            case MENU_GROUP_PLAY_LIVE:
                playTrack(position);
                break;

            // Pause and Stop act only when the service shares this playlist and the position is
            // its current track; otherwise the selection is consumed with no effect.
            case MENU_GROUP_PAUSE:
                if (mAudioService != null && mPlaylist != null) {
                    boolean isPlaying = mPlaylist.sameAs(mAudioService.getPlaylist());
                    if (isPlaying && mPlaylist.isCurrent(position)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_STOP:
                if (mAudioService != null && mPlaylist != null) {
                    boolean isPlaying = mPlaylist.sameAs(mAudioService.getPlaylist());
                    if (isPlaying && mPlaylist.isCurrent(position)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;

            // Reset on the current playing track seeks the service to 0 and clears stored
            // progress; on any other track only stored progress is cleared, which needs the cache
            // service. The list is redrawn when something changed.
            case MENU_GROUP_RESET:
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;
                    boolean isPlaying = mPlaylist.sameAs(mAudioService.getPlaylist());
                    if (isPlaying && mPlaylist.isCurrent(position)) {
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getKey(position), 0);
                        }
                        changed = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setProgress(mPlaylist.getKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = mRecyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Delete goes to the bound cache service, or else as a DELETE intent that starts it.
            case MENU_GROUP_DELETE_CACHE:
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(position);
                    if (item != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.welbelio.songs.lasthits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", item.uri);
                        startService(delete);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds "title (info)" and wraps it in the listening_to string; for title "Song", album "A",
     * artist "B" and year "2000" the inner text is "Song (A, B, 2000)", and with only a year it is
     * "Song (2000)".
     */
    private String buildNowPlayingText(
            AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String info = "";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title += " (" + info + ")";
                }
                // Tracks that allow sharing their uri get it appended after a space.
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // ================================================================================
    // Dialogs
    // ================================================================================

    @Override
    protected Dialog onCreateDialog(
            int id)
    {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, while
        // onPrepareDialog runs on every showDialog, so content is filled there.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {

                // The view is kept in mTrackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton)
                            {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog)
                            {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();

            }
            // Indeterminate progress shown while metadata is fetched in the background.
            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one; with no task running the cancel only dismisses it.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return d;

            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog d)
    {
        // Each call refreshes the dialog from the mTrackInfo fields.
        super.onPrepareDialog(id, d);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each section below shows its heading, divider and text when the value is non-empty
            // and hides all three otherwise; a missing title shows the no-title string instead.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView text = mTrackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied in a posted runnable so it runs
                        // after the dialog lays out its content; it only applies when a
                        // description is shown.
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting a fetch: live streams use OnlineTrackInfoTask when isNewTrackHtml is true
            // and empty metadata otherwise, asset tracks use AssetTrackInfoTask on an opened file
            // descriptor, and other tracks use LocalTrackInfoTask on the uri.
            final AudioItem item = mGettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        mGettingTrackInfoItem = item;
                        OnlineTrackInfoTask task = new OnlineTrackInfoTask(
                                new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(
                                    StreamMetadata metadata)
                            {
                                scheduleTrackInfo(item, metadata);
                            }
                        });
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // No fetch is made, so the dialog shows the title and description only.
                    scheduleTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                mGettingTrackInfoItem = item;
                // Every task reports through scheduleTrackInfo, which swaps the progress dialog
                // for the info dialog.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfo(
                            StreamMetadata metadata)
                    {
                        scheduleTrackInfo(item, metadata);
                    }
                };

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    mTrackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = mPlaylist.folder;
                        // The asset path joins folder and file: folder "tracks" and uri "a.mp3"
                        // give "tracks/a.mp3", a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        mTrackInfoTask = null;
                        mGettingTrackInfoItem = null;

                        if (mHandler != null) {
                            mHandler.post(new TrackInfoFailedRunnable(this));
                        }
                        return;
                    }
                }

                LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                mTrackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, for example after a cancel, the dialog is removed in a posted
            // runnable so that happens after onPrepareDialog returns.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the in-flight fetch state at once, then on the main thread removes the progress
     * dialog, fills the info fields and shows the info dialog scrolled to the top.
     */
    private void scheduleTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata)
    {
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(
            AudioItem item,
            StreamMetadata metadata)
    {
        String text;
        // Any metadata other than null or the value StreamMetadata.empty() returns adds a status
        // block; otherwise only the title and description are shown.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String linebreak = System.getProperty("line.separator");
            // A stream title is appended below the item title after two line breaks; an empty
            // stream title leaves the item title alone.
            mTrackInfoTitle = (metadata.getStreamTitle().length() > 0) ? (item.title + linebreak + linebreak + metadata.getStreamTitle()) : item.title;

            // Status reads online for any non-zero status, followed by current, unique, peak and
            // maximum listeners and the bitrate, one per line.
            text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + linebreak
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + linebreak
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + linebreak
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + linebreak
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            mTrackInfoTitle = item.title;
            text = "";
        }

        // Artist, album and year are cleared every time so values from an earlier track never show
        // in this dialog.
        mTrackInfoShoutcast = text;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    private boolean isNewTrackHtml(
            String uri)
    {
        // True for a non-null uri that differs from mLastHtml.
        return uri != null && !uri.equals(mLastHtml);
    }

    // ================================================================================

    private SharedPreferences getModePreferences()
    {
        // Private mode preferences file named by MODE_PREFS_NAME.
        return getSharedPreferences(MODE_PREFS_NAME, MODE_PRIVATE);
    }

    // =========================
    // Playlist
    // =========================

    private void savePlaylistState()
    {
        // Saves list scroll position, player state and current track so refreshAdapter can scroll
        // back; it runs in onPause and before a refresh, and needs the layout manager made in
        // onCreate.
        if (mLayoutManager != null) {
            // With no fully visible row, the top of the list is stored.
            int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // getPreferences(MODE_PRIVATE) is this activity's private file, separate from the
            // MODE_PREFS_NAME file that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter()
    {
        // The adapter is created on the first call and reused afterwards with only its playlist
        // swapped.
        if (mRecyclerView == null) {
            return;
        } else if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)mRecyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(mPlaylist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved by savePlaylistState, or the top when nothing was saved.
            int pos = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(pos);
            }
        }

        // A pending track plays only if the service is stopped, or paused on another playlist; a
        // service already playing or paused on this playlist is left alone and the pending track
        // is dropped.
        if (mPlaylist != null && mAudioService != null) {
            boolean isPlaying;

            if (mPendingAutoPlayTrack >= 0) {
                isPlaying = mPlaylist.sameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isPlaying)) {
                    playTrack(mPendingAutoPlayTrack);
                }
                mPendingAutoPlayTrack = -1;
            } else if (mStartFromFirst) {
                isPlaying = mPlaylist.sameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so mStartFromFirst is left as is.
                return;
            }

            mStartFromFirst = false;
        }
    }

    /**
     * Sets the current index, looks up the item through the adapter's playlist and tells the
     * service to play it; before the service connects, or before an adapter exists, only the index
     * moves.
     */
    private void playTrack(int position)
    {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }

        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
            mAudioService.setAutoPlay(false);
            Intent audioIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            audioIntent.putExtra("com.welbelio.songs.lasthits.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Clearing the title view makes refreshPlaybackUi take the title from the service
            // again, since it overwrites the title only when this field is null or the status is
            // empty or "no track".
            mTrackTitleText = null;

            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the UI, so the refresh here is skipped.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(audioIntent, mAudioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void attachPlaylistToService(
            Playlist playlist)
    {
        // Acts only when both the service and the given playlist exist; otherwise the service is
        // left untouched.
        if (mAudioService != null && playlist != null) {
            Playlist audioServicePlaylist = mAudioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.verify();
                // The playlists count as the same when mPlaylist is the service's instance or
                // matches it on all ten listed fields.
                boolean same = true;
                if (mPlaylist != audioServicePlaylist) {
                    if (mPlaylist != null) {
                        if (!ObjectUtils.equal(audioServicePlaylist.name, mPlaylist.name)
                                || !ObjectUtils.equal(audioServicePlaylist.id, mPlaylist.id)
                                || !ObjectUtils.equal(audioServicePlaylist.source, mPlaylist.source)
                                || !ObjectUtils.equal(audioServicePlaylist.folder, mPlaylist.folder)
                                || !ObjectUtils.equal(audioServicePlaylist.shuffleMode, mPlaylist.shuffleMode)
                                || !ObjectUtils.equal(audioServicePlaylist.options, mPlaylist.options)
                                || !ObjectUtils.equal(audioServicePlaylist.repeatMode, mPlaylist.repeatMode)
                                || !ObjectUtils.equal(audioServicePlaylist.version, mPlaylist.version)
                                || !ObjectUtils.equal(audioServicePlaylist.items, mPlaylist.items)
                                || !ObjectUtils.equal(audioServicePlaylist.shuffleOrder, mPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // For differing playlists, a given playlist that is not sameAs the service's one
                // is not handed over, so the service keeps what it is playing.
                if (!same) {
                    if (!audioServicePlaylist.sameAs(playlist)) {
                        return;
                    }
                    // Finds the track to select: the service playlist's own index if its item
                    // matches the service's current item, else the first equal item in the given
                    // playlist, else the first case-insensitive uri match, so "Song.MP3" matches
                    // "song.mp3".
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.same(audioServicePlaylist.getItem(trackIndex), mAudioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem item = mAudioService.getCurrentItem();
                        if (item != null) {
                            if (playlist.items != null) {
                                for (int i = 0, length = playlist.items.size(); i < length; i++) {
                                    if (item.equals(playlist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = item.uri;
                                if (playlist.items != null && uri != null) {
                                    for (int i = 0, length = playlist.items.size(); i < length; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not valid in the given playlist, including -1, leaves its current
                    // index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the list shows the service's state for the
                // selected track.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
        }
    }

    private void loadPlaylist(
            long maxAgeMillis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // maxAgeMillis is passed on as the allowed age of the saved file.
        Intent loadIntent = new Intent("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.action.LOAD", null, this, Audio573892_PlaylistManager.class);
        loadIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.action.SAVE", null, this, Audio573892_PlaylistManager.class);
        saveIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from this static slot, so it must be set before the SAVE
        // intent starts the service.
        Audio573892_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist shell with id, modes and owning class, puts it in the manager's
     * slot, and asks the manager to fill it from the four resource arrays and save the result;
     * progress shows until EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573892_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio573892/playlist_1013960_833090_573892";
        builder.mode = Playlist.Mode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio573892_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573892_track_files);
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573892_track_titles);
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573892_track_descriptions);
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573892_track_types);
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    // =========================
    // Repeat & shuffle indicators
    // =========================

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored repeat mode name and converts it with valueOf, defaulting to OFF when
        // nothing was stored.
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.repeatMode;
            }
            if (mAudioService != null) {
                return mAudioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences file in that
     * order, then shows the message if there is one.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String message)
    {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(
            Playlist.RepeatMode mode)
    {
        // OFF shows the plain icon in the indicator tint; ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the main tint.
        ImageView v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mAudioService != null) {
                return mAudioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String message)
    {
        // Switching on shuffle reshuffles this playlist's order; switching it off keeps the order
        // list but changes the mode.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (mAudioService != null) {
            audioServicePlaylist = mAudioService.getPlaylist();
        }
        // The service's playlist takes this playlist's shuffle order when it has no items or the
        // same item count; otherwise it shuffles on its own. With 10 items and a 10-entry order
        // the order is copied, with 12 service items it reshuffles.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                Playlist playlist = mPlaylist;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size()) {
                        // Reuse the same shuffle order so both playlists stay in sync
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Icon, preferences and toast follow the playlists so they show the mode just applied.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(
            Playlist.ShuffleMode mode)
    {
        // SHUFFLE only changes the tint and keeps the current drawable; the other cases reset the
        // drawable as well.
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateIndicators()
    {
        // Draws both icons from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // =========================
    // Texts
    // =========================

    private void setTrackTitle(
            String title)
    {
        // mStatusText keeps the last title shown; refreshPlaybackUi and the receivers compare it
        // with the "no track" string before replacing it.
        mStatusText = title;
        if (mTrackTitleText == null) {
            mTrackTitleText = findViewById(R.id.track_title);
        }
        if (mTrackTitleText != null) {
            mTrackTitleText.setText(title);
        }
    }

    private void setCurrentTime(
            String time)
    {
        // The label is found on first use, so this works before and after onStop clears view
        // fields.
        if (mTimeCurrentText == null) {
            mTimeCurrentText = findViewById(R.id.time_current);
        }
        if (mTimeCurrentText != null) {
            mTimeCurrentText.setText(time);
        }
    }

    private void setTotalTime(
            String time)
    {
        if (mTimeTotalText == null) {
            mTimeTotalText = findViewById(R.id.time_total);
        }
        if (mTimeTotalText != null) {
            mTimeTotalText.setText(time);
        }
    }

    private String getRingtoneTypeName(
            int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, and callers pass only the three handled types.
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void showToast(
            String message)
    {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    private void applyTheme(
            int tintColor)
    {
        // A tint of -1 means derive it from the toolbar theme's text color; if that theme is
        // missing, the previous mTintColor stays.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                mTintColor = tintColor;
            }
        } else {
            mTintColor = tintColor;
        }

        // The indicator tint starts as the main tint and is then adjusted from the toolbar theme,
        // so shuffle and repeat in their off states can differ from the other controls.
        mIndicatorTint = mTintColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mIndicatorTint = ThemeUtils.getIndicatorTint(ThemeUtils.getThemedContext(this, toolbarTheme), mTintColor);
        }

        // Playback buttons and time and title labels get the main tint; the shuffle and repeat
        // icons get the indicator tint.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mTintColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(mTintColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mIndicatorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(mTintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(
            int toolbarColor,
            int tintColor)
    {
        // A toolbar color of -1 leaves the controls' background as is; the tint is applied either
        // way.
        if (toolbarColor != -1) {
            mToolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyTheme(tintColor);
    }

    // =========================
    // Permissions, etc.
    // =========================

    private void setRingtoneWithPermission(
            int requestCode,
            int position)
    {
        // The ringtone kind travels in mPendingRequestCode (1 ringtone, 2 notification, 3 alarm,
        // matching the menu groups).
        mPendingRequestCode = requestCode;
        mPendingRingtonePosition = position;

        // Without storage permission, the request code carries the ringtone kind into
        // onRequestPermissionsResult; if a rationale is due the user confirms first, and declining
        // clears the pending values.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573892.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRequestCode = -1;
                                mPendingRingtonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog)
                    {
                        mPendingRequestCode = -1;
                        mPendingRingtonePosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held the ringtone is set now and the pending values are
            // cleared.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingRequestCode = -1;
            mPendingRingtonePosition = -1;
        }
    }

    private void setRingtone(
            int position,
            int type)
    {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // telephony for a phone ringtone; each failure shows a toast and stops.
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (mPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, its folder and the RingtoneManager type and does
        // the work in the background.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.welbelio.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.welbelio.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
        intent.putExtra("com.welbelio.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void requestWriteSettingsPermission(
            int requestCode,
            int position)
    {
        // Save requestCode so we can execute code after user has granted permissions
        mPendingRequestCode = requestCode;
        mPendingRingtonePosition = position;

        // OK opens the system write-settings screen for this package; the result comes back to
        // onActivityResult with REQUEST_APP_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welbelio.songs.lasthits"));
                        startActivityForResult(intent, REQUEST_APP_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRequestCode = -1;
                        mPendingRingtonePosition = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                    DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingRingtonePosition = -1;
            }
        });
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        // The same click handler serves OK and Cancel and tells them apart by the which argument;
        // dismissing with Back goes to the cancel listener instead.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickHandler);
        dialogBuilder.setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone menu groups; a grant sets the sound for the saved
        // position, and the pending values are cleared in every case, including codes passed to
        // the base class.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRequestCode = -1;
        mPendingRingtonePosition = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // Coming back from the settings screen resumes the pending request only when access was
        // granted and both pending values are still set.
        if (requestCode == REQUEST_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingRingtonePosition != -1) {
                    setRingtoneWithPermission(mPendingRequestCode, mPendingRingtonePosition);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ================================================================================
    // Playback UI
    // ================================================================================

    private void updatePlayPauseButtons(
            boolean isPlaying)
    {
        // A playing flag is ignored unless the service plays this playlist, so controls for
        // another playlist show Play.
        if (isPlaying && !isPlaybackActive()) {
            isPlaying = false;
        }

        // Exactly one of Play and Pause is visible at a time.
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startStatusBlink()
    {
        // The running flag keeps repeated calls from stacking extra posts of the blink task.
        if (mStatusBlinker != null) {
            BlinkRunnable blinker = mStatusBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopStatusBlink()
    {
        // Stopping needs the time label, which is left visible so it does not stay hidden
        // mid-blink.
        if (mStatusBlinker != null && mTimeCurrentText != null) {
            BlinkRunnable blinker = mStatusBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            mTimeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again each time because onStop sets it to null.
        mSeekBar = findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // With no service or another playlist playing, the controls reset to their idle state
            // and the list is redrawn.
            if (mAudioService == null || !isPlaybackActive()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter a = mRecyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }

            mSeekBar.setEnabled(true);

            // Before the service is ready, duration and position are not read and the bar stays at
            // 0.
            if (mAudioService.isReady()) {
                mSeekBar.setMax(mAudioService.getDuration());

                // The service's title replaces the shown one only when nothing meaningful is
                // shown, so an error or status text set by a broadcast is kept.
                if (mTrackTitleText == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(mAudioService.getNowPlayingText());
                }

                int position = mAudioService.getCurrentPosition();
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    mSeekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = mAudioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Restarts the once-a-second progress loop when the service is playing.
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                mSeekBar.setProgress(0);
            }

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser)
                {
                    // User drags seek the service only while it plays this playlist; the time
                    // label follows the drag either way.
                    if (fromUser && mAudioService != null) {
                        if (isPlaybackActive()) {
                            mAudioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(
                        SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(
                        SeekBar seekBar)
                {
                }
            });

            // Play/pause visibility follows the service's current playing flag.
            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    // True when the audio service is playing this activity's playlist
    private boolean isPlaybackActive()
    {
        // Compares playlists only with sameAs, so a stopped or paused service on the same playlist
        // still counts as active.
        return mAudioService != null && mPlaylist != null && mPlaylist.sameAs(mAudioService.getPlaylist());
    }

    private void showRefreshProgress()
    {
        if (mRefreshMenuItem != null) {
            // Expanding the refresh item's action view shows its progress; the pending flag is
            // cleared since it has been applied.
            MenuItemCompat.expandActionView(mRefreshMenuItem);
            mProgressActive = false;
        } else {
            // Menu not ready yet; start the progress once it is created
            mProgressActive = true;
        }
    }

    private void hideRefreshProgress()
    {
        // Collapsing the action view ends the progress display, and any deferred request is
        // dropped.
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mProgressActive = false;
    }

    // ================================================================================
    // Lifecycle
    // ================================================================================

    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All three receivers use local broadcasts from this process.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573892_activity_title);

        // The controls layout comes from a ViewStub; if inflation yields no view the stub is
        // hidden.
        ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of overriding it.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View v = musicControlsViewStub.inflate();
            if (v == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next, shuffle and repeat all route to onClick.
        if (mPlayButton == null) {
            mPlayButton = findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without null checks throughout the class, so the layout must
        // contain it.
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Looks up this class among the package-relative names in the class array; with package
        // "p" the entry "Audio573892" matches "p.Audio573892", and no match gives -1.
        if (mActivityIndex == -1) {
            String entries[] = getResources().getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();
            String pkgClassName = getPackageName() + ".";

            int i;
            for (i = 0; i < entries.length; i++) {
                if (className.equals(pkgClassName + entries[i])) {
                    break;
                }
            }
            if (i == entries.length) {
                i = -1;
            }

            mActivityIndex = i;
        }

        // =========================
        // Restore instance state if possible
        // =========================

        boolean showingTrackInfo;

        // Restores dialog texts, status title and refresh flags; a fetch that was in flight also
        // counts as showing track info.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingTrackInfo;

            mLastHtml = savedInstanceState.getString("LastBad7Html");

            mGettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        // The auto play track is read only on a fresh start, so recreation does not start it
        // again.
        if (launchIntent != null && savedInstanceState == null) {
            mPendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        mStartFromFirst = false;

        // If the manager is not already loading, an expandable playlist is loaded from its file
        // with a one-day age limit, or with 0 while track info is showing or being fetched;
        // otherwise the playlist is built from resource arrays right away.
        if (!Audio573892_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this);
            if (mPlaylistExpandable) {
                mNeedRefresh = true;
                loadPlaylist(!mShowingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Resources resources = getResources();
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio573892/playlist_1013960_833090_573892";
                // Built from the four parallel resource arrays with the stored shuffle and repeat
                // modes, then shown at once.
                builder.source = Playlist.PlaylistExpander.Source.RESOURCES;
                builder.setTracks(resources.getStringArray(R.array.Audio573892_track_files),
                        resources.getStringArray(R.array.Audio573892_track_titles),
                        resources.getStringArray(R.array.Audio573892_track_descriptions),
                        resources.getStringArray(R.array.Audio573892_track_types));
                builder.mode = Playlist.Mode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                mPlaylist = builder.build();

                refreshAdapter();
            }
        } else {
            // A load is already running, so this instance waits for its broadcast; a fresh start
            // still works out whether the refresh action is needed.
            if (savedInstanceState == null) {
                mNeedRefresh = mPlaylistExpandable = Playlist.isExpandable(this);
            }

            if (Audio573892_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the tint from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when mShareMenuShown is true, and removed
        // otherwise.
        if (mShareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh makes sense, and a progress request made
        // before the menu existed is applied now.
        if (mNeedRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mProgressActive) {
                showRefreshProgress();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        boolean ok = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            // Saves the list state first so the refreshed list can scroll back to the same row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                ok = true;
                break;
            // Repeat entries are handled only when a playlist exists; otherwise the base class
            // gets the item.
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // With a ready service, share text comes from its now-playing text, unless that is
                // "no track", plus the current uri when the item allows sharing it; otherwise from
                // the playlist's current item.
                if (mAudioService != null && mAudioService.isReady()) {
                    String titleText = mAudioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                // Empty share text falls back to the activity title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, mActivityIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                ok = true;
                break;
            }
            // Shuffle entries apply the mode but leave ok false, so the base class also receives
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                ok = true;
                break;
            default:
                break;
        }

        if (!ok) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list state on every pause, including before configuration changes.
        savePlaylistState();
        mConfigChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called during a configuration change, marking that the activity is being recreated.
        mConfigChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is in flight, so onCreate knows to restart
        // it.
        if (mGettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", mLastHtml);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mProgressActive);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);

        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is read from preferences on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindRequested keeps a bind started here or in playTrack from being repeated before the
        // connection arrives.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent audioIntent = new Intent("com.welbelio.songs.lasthits.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.welbelio.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, mAudioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!mAudioCacheServiceBound) {
            Intent cacheIntent = new Intent("com.welbelio.songs.lasthits.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, mAudioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.broadcast.STATE_CHANGED");
            filter.addAction("com.welbelio.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welbelio.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.welbelio.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.welbelio.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbelio.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Shows the current state immediately; the connection callback refreshes again once the
        // service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
        // status a reload with a one-day age limit.
        if (mPlaylistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio573892_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is busy with another operation.
        if (mPlaylistExpandable && !Audio573892_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads
        // mAudioCacheService from the background thread.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        if (mServiceBound) {
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mAudioCacheServiceBound) {
            unbindService(mAudioCacheServiceConnection);
            mAudioCacheServiceBound = false;
            mAudioCacheService = null;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping the view fields stops the progress loop, which does nothing without a seek bar,
        // and makes the next start look the views up again.
        mTrackTitleText = null;
        mSeekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not post into a finished
        // activity.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfoItem = null;

        mAudioService = null;

        super.onDestroy();
    }

    // ================================================================================
    // Broadcast receivers
    // ================================================================================

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            // PLAYLIST_LOADED: attach is worked out against the old mPlaylist; it is true when the
            // service exists and either has no playlist or one that is sameAs the old one.
            String action = intent.getAction();
            if ("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean attach = !(mAudioService == null
                        || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().sameAs(mPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist takes the stored modes, is reconciled with the service,
                // shown, redrawn and saved back before the service may receive it.
                Playlist newPlaylist = Audio573892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    attachPlaylistToService(mPlaylist);
                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();
                    if (attach) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Resumes the paused blink if the service is paused on this playlist.
                    if (mAudioService != null && isPlaybackActive()
                            && mAudioService.getState() == AudioService.State.Paused) {
                        startStatusBlink();
                    }
                }

            } else if ("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is rebuilt from resources through the manager.
                expandPlaylist();

            } else if ("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // PLAYLIST_EXPANDED: same handling as a load, except the playlist is not saved
                // here, since expandPlaylist already asks the manager to save after expanding.
                boolean attach = !(mAudioService == null
                        || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().sameAs(mPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio573892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    attachPlaylistToService(mPlaylist);
                    refreshAdapter();
                    updateIndicators();
                    if (attach) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshProgress();

            } else if ("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welbelio.songs.lasthits.Audio573892.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING changes the UI, by
                // ending the refresh progress.
                String statusString = intent.getStringExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.welbelio.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.welbelio.songs.lasthits.extra.STATE");
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows the new title and the Pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and shows Play; a real title is blanked, while
                    // "no track" stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused shows Play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so row highlights follow the service.
                RecyclerView.Adapter a = mRecyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.welbelio.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // Position updates move the bar and label; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.welbelio.songs.lasthits.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.welbelio.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows "no track"; while the service is stopped, a new
                // text replaces a real title with an empty one.
                String titleText = intent.getStringExtra("com.welbelio.songs.lasthits.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (mAudioService != null && mAudioService.getState() == AudioService.State.Stopped
                        && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);

            } else if ("com.welbelio.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welbelio.songs.lasthits.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.welbelio.songs.lasthits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // ================================================================================
    // Cache
    // ================================================================================

    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Audio573892 activity;

        @Override
        protected Boolean doInBackground(Void... args)
        {
            boolean changed = false;

            if (activity.mPlaylist != null && activity.mAudioCacheService != null) {
                // Read-only storage counts as mounted for existence checks; when storage is not
                // mounted every cached file counts as missing.
                boolean sdCardMounted = false;
                String status = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                    sdCardMounted = true;
                }

                boolean cacheEnabled = CacheSettings.isEnabled();

                if (activity.mAudioService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise an empty item is used.
                    boolean audioServicePlaying = activity.mPlaylist.sameAs(activity.mAudioService.getPlaylist());
                    AudioItem currentItem = audioServicePlaying ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.mPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean currentTrack = false;
                            // The current track is matched by file name, ignoring case, so
                            // "Song.mp3" matches "song.MP3".
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                String itemFilename = AudioItem.getFileName(item.uri);
                                String currentItemFilename = AudioItem.getFileName(currentItem.uri);
                                currentTrack = itemFilename.equalsIgnoreCase(currentItemFilename);
                            }

                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                // An entry marked cached whose file is missing is marked
                                // unavailable.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (sdCardMounted && activity.mAudioCacheService != null) {
                                        exists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists) {
                                        activity.mAudioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean exists = false;
                                    if (sdCardMounted && activity.mAudioCacheService != null) {
                                        exists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (exists) {
                                        activity.mAudioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State itemState = cacheItem.state;
                                // With caching enabled, queued downloads of remote non-live tracks
                                // are started again without overwriting existing copies.
                                if (cacheEnabled && itemState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.downloadWithoutOverwrite(item.uri);
                                    }
                                } else if (itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING) {
                                    if (!audioServicePlaying || !currentTrack) {
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the current track of this playlist gets a live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (!audioServicePlaying || !currentTrack) {
                                continue;
                            }

                            if (activity.mAudioService.isPlaying()) {
                                if (activity.mAudioService.isStreaming()) {
                                    activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.STREAMING);
                                    changed = true;
                                } else {
                                    activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.mAudioService.isPaused()) {
                                activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without an audio service only the file existence checks run, so no playback
                    // marks are changed.
                    int length = activity.mPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (sdCardMounted && activity.mAudioCacheService != null) {
                                        exists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!exists) {
                                        activity.mAudioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean exists = false;

                                    if (sdCardMounted && activity.mAudioCacheService != null) {
                                        exists = cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (exists) {
                                        activity.mAudioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only when the task was not cancelled and an entry changed.
            if (!isCancelled() && result && activity.mRecyclerView != null) {
                RecyclerView.Adapter a = activity.mRecyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
