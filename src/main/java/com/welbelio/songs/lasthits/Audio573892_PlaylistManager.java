/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * which the static isLoading, isExpanding and isBusy helpers read. Each step reports its outcome
 * as a local broadcast. The static currentPlaylist links the actions: LOAD sets it, EXPAND builds
 * a new playlist with added tracks and replaces it, and SAVE writes it to a file. A CANCEL intent
 * is handled in onStartCommand, which marks the active FileStore and Expander cancelled so the
 * worker can see it.
 */
package com.welbelio.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573892_PlaylistManager extends IntentService {
    private static final String PREFIX = getActionPrefix();
    private static final String PREFERENCES_NAME = "com.welbelio.songs.lasthits.Audio573892.PlaylistManager";
    private static final String ACTION_LOAD = (PREFIX + "action.LOAD");
    private static final String ACTION_EXPAND = (PREFIX + "action.EXPAND");
    private static final String ACTION_SAVE = (PREFIX + "action.SAVE");
    private static final String ACTION_CANCEL = (PREFIX + "action.CANCEL");
    private static final String BROADCAST_ERROR = (PREFIX + "broadcast.ERROR");
    private static final String BROADCAST_PLAYLIST_LOADED = (PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = (PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = (PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_PLAYLIST_SAVED = (PREFIX + "broadcast.PLAYLIST_SAVED");
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * fileStore, status and expander are shared between the threads the same way.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.FileStore fileStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Expander expander;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and other
     * components can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio573892_PlaylistManager() {
        super("Audio573892_PlaylistManager");
    }

    /**
     * createLoadIntent writes the FILENAME and MAX_AGE_MILLISECS extras with the same literal
     * strings, so these keys must stay identical to those.
     */
    private String FILENAME() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.FILENAME";
    }

    private String MAX_AGE_MILLISECS() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    private String FILES_RES_ID() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
    }

    private String TITLES_RES_ID() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
    }

    private String DESCRIPTIONS_RES_ID() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }

    private String TRACK_TYPES_RES_ID() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }

    private String SAVE_AFTER_EXPANDING() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    private String PLAYLIST_ID() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
    }

    private String STATUS() {
        return "com.welbelio.songs.lasthits.PlaylistManager.extra.STATUS";
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS(), this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME(), filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID(), playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads into a new FileStore kept in the field so onStartCommand and onDestroy can cancel it.
     * On cancel or FAILED it returns null without changing the status the caller set. A too-old
     * file gives null with STALE, and a missing file NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        this.fileStore = new Playlist.FileStore();
        if (this.fileStore == null) {
            return null;
        }
        try {
            long millis = System.currentTimeMillis();
            this.fileStore.load(this, filename);
            if (this.fileStore.isCancelled()) {
                return null;
            }
            if (this.fileStore.state == Playlist.FileStore.State.FAILED) {
                return null;
            }
            // Age is measured from the time taken just before loading. Example: maxAgeMillis
            // 86400000 (24 hours) and a file timestamp 25 hours old gives STALE; a timestamp in
            // the future, giving a negative age, is also STALE, and maxAgeMillis 0 skips the check
            // entirely.
            long age = millis - this.fileStore.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.fileStore, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573892_PlaylistManager.class);
        intent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; a LOAD intent built
        // without this extra gets the 24-hour default in onHandleIntent instead.
        intent.putExtra("com.welbelio.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, so components outside the service can query it
     * without binding; UNKNOWN if no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String statusName;
            if (preferences.contains("STATUS")) {
                statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.welbelio.songs.lasthits.Audio573892.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist goes to a private app file through a FileStore whose state
     * moves from RUNNING to FINISHED or FAILED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.FileStore(playlist);
        if (this.fileStore != null) {
            try {
                this.fileStore.state = Playlist.FileStore.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    this.fileStore.write(dataOutputStream);
                    this.fileStore.state = Playlist.FileStore.State.FINISHED;
                } catch (IOException e) {
                    this.fileStore.state = Playlist.FileStore.State.FAILED;
                    throw e;
                } finally {
                    // The nested finally makes close run even if flush throws; an IOException from
                    // flush or close also reaches the outer catch and ends in ERROR_SAVING.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only when writing, flushing and closing all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME(), fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the persisted status is already stored before any broadcast
     * sent after this call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An expand counts as loading here, while isBusy groups saving with expanding instead.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the file store cancelled only when it exists, is pending or running, and the
        // status is not SAVING, so a save in progress is not marked cancelled when the service is
        // destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.fileStore == null || !(this.fileStore.state == Playlist.FileStore.State.PENDING || this.fileStore.state == Playlist.FileStore.State.RUNNING))) {
            this.fileStore.state = Playlist.FileStore.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // Status stays LOADING throughout the load, so isLoading reports true while it
                // runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME());
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS(), 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel request wins over any result, even a successfully loaded playlist; the
                // expander check also covers an expander left over from an earlier EXPAND in this
                // service instance.
                if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(FILENAME(), filename);
                        broadcast.putExtra(PLAYLIST_ID(), playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, for example STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcast.putExtra(STATUS(), this.status.name());
                    broadcast.putExtra(FILENAME(), filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // EXPAND works on the static current playlist; without one it drops to
                // ERROR_EXPANDING with no playlist id in the error broadcast.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID(), 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID(), 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID(), 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID(), 0);
                    String filename = intent.getStringExtra(FILENAME());
                    // A missing filename gives null, which does not equal the empty string, so a
                    // save can still be requested; savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING(), false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Expander(current.id, current.name);
                            if (this.expander != null) {
                                // The four string arrays are handed together to addTracks, and the
                                // built playlist keeps the current playlist's id, name, source,
                                // comment, genre and extras.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.source = current.source;
                                this.expander.comment = current.comment;
                                this.expander.genre = current.genre;
                                this.expander.extras = current.extras;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building reports CANCELLED_EXPANDING even when a playlist
                    // was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        // Order: status, then AudioService notification, then current-playlist
                        // replacement and broadcast, then the optional save, which switches status
                        // to SAVING and sends its own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID(), expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; savePlaylist reports ERROR_SAVING if none
                // is loaded.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME()));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
        // is still busy with an earlier intent. The cancel intent is still passed to super and
        // queued, where onHandleIntent matches no action for it.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.FileStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
