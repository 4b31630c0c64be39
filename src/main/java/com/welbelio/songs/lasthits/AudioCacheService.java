/*
 * Runs the audio cache as an Android service: it holds the in-memory cache map for the current
 * cache file, starts downloads, loads, saves and deletes through other services, and turns their
 * local broadcasts into its own broadcasts and state changes. Maps are also kept in a static table
 * by file name, so they outlive a single service instance. Each started download raises a counter
 * and puts the service in the foreground; each download result lowers the counter, and at zero the
 * service saves any unsaved changes and leaves the foreground. A load or save is tracked by file
 * name so that a repeated request for the same file is dropped while one is running. Unsaved
 * changes are found by comparing the time of the last status change with the start time of the
 * last completed save.
 */
package com.welbelio.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the AudioCache interface both through a binder and through start intents; all shared
 * state is touched from receivers, callbacks and service entry points.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * Static, so it survives onDestroy; stays null until the first putCache, and every reader
	 * checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // Cache maps kept in memory, keyed by file name
	/**
	 * lastActivityTime is stamped on each status change and after loads; lastSaveTime takes
	 * saveStartTime when a save finishes. hasUnsavedChanges compares the two.
	 */
	private long lastActivityTime, lastSaveTime, saveStartTime;
	/**
	 * Keys whose download this instance is waiting on; set to null again whenever it becomes
	 * empty, so every use checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Names of the load and save now running, with "" meaning none; result broadcasts for other
	 * names are ignored. Both are null until onCreate registers the receivers.
	 */
	@Nullable private String loadingFile, savingFile;
	// How many files are being actively downloaded, used to determine when to leave the foreground.
	private int activeDownloads;
	/**
	 * Name of the cache file whose map is in cacheMap, "" when none; sent with each download so
	 * its results can be matched back to this file.
	 */
	String currentFile = "";
	/**
	 * A load to run once the running save reports back; every save result runs it when non-empty
	 * and then resets it to "".
	 */
	private @Nullable String queuedLoadFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The map all item accessors use; it is swapped by setCurrentFile and by a merging load, and
	 * is null after onDestroy, when the accessors fall back to empty results.
	 */
	AudioCacheMap cacheMap;
	LocalBroadcastManager localBroadcastManager;
	@Nullable private AudioCache.StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Given to each AudioCacheMap; turns its delete result into a DELETED broadcast or an ERROR
	 * broadcast with the message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		public final void onDeleteResult(String key, String filename, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, filename);

				return;
			}

			broadcastError(key, getString(R.string.unable_to_delete_file, filename));
		}
	};
	/**
	 * Given to each AudioCacheMap so that every item status change reaches broadcast receivers and
	 * the optional listener.
	 */
	private AudioCache.StatusListener statusCallback = new AudioCache.StatusListener()
	{
		public final void onStatusChanged(String item, CacheItem.State status)
		{
			// This stamp is what makes hasUnsavedChanges true, so every status change leads to a
			// later save.
			lastActivityTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.welbelio.songs.lasthits.extra.STATUS", status.name());
			intent.putExtra("com.welbelio.songs.lasthits.extra.FILE", item);
			localBroadcastManager.sendBroadcast(intent);

			// Also notify the listener, if any
			if (listener != null)
				listener.onStatusChanged(item, status);
		}
	};

	/**
	 * Registers a map under a cache file name, or removes the entry when cache is null; a null or
	 * empty key does nothing. Creates the table on first use.
	 */
	public static void putCache(String key, AudioCacheMap cache)
	{
		if (key == null || key.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null)
		{
			if (cache != null)
				cacheMaps.put(key, cache);
			else
				cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for a null or empty key, before any map was stored, or when no map is stored
	 * under the key.
	 */
	@Nullable public static AudioCacheMap getCacheMap(String key)
	{
		if (key != null && key.length() > 0 && cacheMaps != null)
			return cacheMaps.get(key);

		return null;
	}

	/**
	 * Reads the "notfound_" flag for the key from the private preferences named after this class;
	 * an empty key, or a key never marked, gives false. The key must not be null.
	 */
	static boolean isMarkedNotFound(Context context, String key)
	{
		if (key.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

			if (prefs != null)
				return prefs.getBoolean("notfound_" + key, false);
		}

		return false;
	}

	// Mark the given cache file as not found
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putBoolean("notfound_" + key, true);
		editor.apply();
	}

	/**
	 * Example: a save starts at 1000, a status change comes at 1005, and SAVED arrives later;
	 * lastSaveTime becomes 1000, which is below 1005, so the map still counts as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFile; startSaver does nothing when currentFile is empty,
	 * the map is null, or a save of that name is running.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
			startSaver(currentFile, cacheMap);
	}

	/**
	 * Built once and reused, so the foreground notification and the progress updates edit one
	 * notification on the "audio_cache" channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Creates the set lazily, because the download handlers null it when it empties.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null; the other item accessors
	 * below fall back the same way to false, "" or no-op.
	 */
	public final CacheItem getItem(@NonNull String key)
	{
		if (cacheMap != null)
			return cacheMap.getItem(key);

		return CacheItem.empty();
	}

	public final void setItemStatus(@NonNull String key, CacheItem.State status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	public final void setItemAvailable(String key, boolean available)
	{
		if (cacheMap != null)
			cacheMap.setAvailable(key, available);
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public final boolean hasItem(@NonNull String key)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(key);

		return false;
	}

	public final boolean isCached(@NonNull String key)
	{
		if (cacheMap != null)
			return cacheMap.isCached(key);

		return false;
	}

	@NonNull public final String getFilePath(@NonNull String key)
	{
		if (cacheMap != null)
			return cacheMap.getFilePath(key);

		return "";
	}

	/**
	 * The path of a file in the cache folder.
	 */
	public final String getCacheFilePath(@NonNull String fileName)
	{
		return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
	}

	final void broadcastCancelled(@NonNull String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE extra, unlike broadcastError.
	 */
	final void broadcastGenericError()
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(@NonNull String filename, @NonNull String errorMessage)
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(@NonNull String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses FROM_URI for the item key and TO_PATH for the local file path, the same extras as the
	 * DOWNLOADED and ALREADY_IN_CACHE broadcasts.
	 */
	final void broadcastDeleted(@NonNull String key, @NonNull String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", key);
		intent.putExtra("com.welbelio.songs.lasthits.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(@NonNull String key, @NonNull String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", key);
		intent.putExtra("com.welbelio.songs.lasthits.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Order matters: the broadcast manager must exist before any callback can broadcast, the
	 * channel must exist before the first foreground notification, and the map must carry the
	 * status callback before use. Each receiver is registered once, guarded by its null check.
	 */
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on; this one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the shared EMPTY placeholder, so writes never land in that shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);

		cacheMap.statusCallback = statusCallback;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.welbelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.welbelio.songs.lasthits.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welbelio.songs.lasthits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welbelio.songs.lasthits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);

				// Marks that no save is running, now that a SAVED, CANCELLED or ERROR result can
				// be received.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);

				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Nullable public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCache>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Receivers go first, so no result can act on state that is being torn down. Resetting
	 * savingFile before saveIfChanged means a stale name cannot block this last save, though its
	 * result is no longer received here.
	 */
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay in the static table after this service is gone, so its callbacks into
		// this instance are cut.
		if (cacheMap != null)
		{
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every start intent must have an action; START_NOT_STICKY means the system does not recreate
	 * the service after killing it unless new start intents are waiting.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// START and SET_ITEM only make sure the service is created and running.
		if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

			// A missing or empty FILENAME extra falls back to currentFile; when both are empty,
			// saveFile ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			// With ONLY_IF_CHANGED false the save always runs; with true it runs only when a
			// status change came after the start of the last finished save.
			if (!intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveFile(filename);
		}
		else if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			loadFile(filename);
		}
		else if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.DOWNLOAD"))
		{
			// The key is the remote address; OVERWRITE and AUTOPLAY default to false when absent.
			String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY_INTENT");

			download(key, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals("com.welbelio.songs.lasthits.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

			deleteItem(key);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returns true when the key is already pending, when it is cached and its file exists (the
	 * item is set READY and ALREADY_IN_CACHE is broadcast), or when a download was started.
	 * Returns false for a null map, an empty key, or unavailable storage.
	 */
	public final boolean download(@NonNull final String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// Checked before the null map test, which works because isPending accepts a null key.
		if (isPending(key))
			return true;

		if (cacheMap == null || key == null || key.length() <= 0)
			return false;

		// A key the map calls cached whose file is gone from disk falls through and is downloaded
		// again.
		if (!overwrite && cacheMap.isCached(key))
		{
			String filename = cacheMap.getFilePath(key);

			if (new File(filename).exists())
			{
				cacheMap.setStatus(key, CacheItem.State.READY);

				Intent intent = new Intent();

				intent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", key);
				intent.putExtra("com.welbelio.songs.lasthits.extra.TO_PATH", filename);
				localBroadcastManager.sendBroadcast(intent);

				return true;
			}
		}

		if (!StorageChecker.isAvailable())
			return false;

		// The empty text clears any file name left by an earlier progress update.
		Notification notification = getNotificationBuilder().setContentText("").build();

		// Raised once per started download; a later DOWNLOADED, CANCELLED or ERROR result, or an
		// updater result, lowers it once.
		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);

		cacheMap.setStatus(key, CacheItem.State.QUEUED);

		File folder = new File(cacheMap.getDirectory());

		folder.mkdirs();

		// The generated path is stored in the map first, so TO_PATH below is read back from the
		// map entry.
		final String filename = cacheMap.generatePath(key);

		cacheMap.setPath(key, filename);

		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

		intent.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", key);
		intent.putExtra("com.welbelio.songs.lasthits.extra.TO_PATH", cacheMap.getFilePath(key));
		intent.putExtra("com.welbelio.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", autoPlay);
		// The current cache file name travels with the download, and the receiver compares it with
		// currentFile to decide which map owns the result.
		intent.putExtra("com.welbelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.welbelio.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoPlayIntent != null)
			intent.putExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);

		intent.putExtra("com.welbelio.songs.lasthits.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

		// A text/html reply is listed as unacceptable for an audio download.
		unacceptableMimeTypes.add("text/html");

		intent.putStringArrayListExtra("com.welbelio.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// Added only after the downloader is started; the DOWNLOADING broadcast adds the key
		// again.
		addPendingDownload(key);

		return true;
	}

	public final boolean downloadWithoutOverwrite(@NonNull final String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Safe to call with a null key or before any download, when the set is null.
	 */
	final boolean isPending(@NonNull final String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Returns true whenever storage is available and the key is cached, even when the path is
	 * empty or the file is already gone; false otherwise. An existing file is deleted by a
	 * FileDeleteTask, and its result marks the item unavailable and READY and broadcasts.
	 */
	public final boolean deleteItem(@NonNull final String key)
	{
		if (cacheMap != null && key != null && key.length() > 0 && StorageChecker.isAvailable() && cacheMap.isCached(key))
		{
			final String filename = cacheMap.getFilePath(key);

			if (filename != null && filename.length() > 0)
			{
				if (new File(filename).exists())
				{
					new FileDeleteTask(new FileDeleteTask.Callback()
					{
						public void onResult(boolean success)
						{
							if (success)
							{
								cacheMap.setAvailable(key, false);
								cacheMap.setStatus(key, CacheItem.State.READY);
								broadcastDeleted(key, filename);
							}
							else
								broadcastError(key, getString(R.string.unable_to_delete_file, filename));
						}
					}).execute(filename);

					return true;
				}
				else
				{
					// The file is already missing, so the entry is updated at once and nothing is
					// broadcast.
					cacheMap.setAvailable(key, false);
					cacheMap.setStatus(key, CacheItem.State.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * With no map in memory for the name, an empty map becomes current, is registered, and a load
	 * is started; the LOADED handler later calls this again for the same name. With a map present,
	 * it is reused and, if asked, the current map is merged into it.
	 */
	final void setCurrentFile(@NonNull String filename, boolean mergeWithCurrent)
	{
		AudioCacheMap cache = getCacheMap(filename);

		if (cache == null)
		{
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusCallback = statusCallback;

			putCache(filename, cacheMap);
			loadFile(filename);
		}
		else
		{
			cache.deleteCallback = deleteCallback;
			cache.statusCallback = statusCallback;

			// Merging is skipped when the stored map is already the current one, so a map is never
			// merged into itself.
			if (mergeWithCurrent && cacheMap != null && cache != cacheMap)
				cache.mergeFrom(cacheMap);

			cacheMap = cache;
		}

		// Set last, so a LOADED result for this name matches currentFile when it arrives.
		currentFile = filename;
	}

	/**
	 * A null or empty name, or the name of the load already running, is ignored; loadingFile is
	 * set before the loader starts so a second call is dropped.
	 */
	final void loadFile(@NonNull String filename)
	{
		if (filename == null || filename.length() <= 0)
			return;

		if (filename.equals(loadingFile))
			return;

		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

		intent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);

		// A direct load of the queued name makes the queued entry redundant.
		if (filename.equals(queuedLoadFile))
			queuedLoadFile = "";
	}

	final void saveFile(@NonNull String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Skips an empty name, a null map, or a name already being saved. The map is registered under
	 * the name first, so it is reachable through getCacheMap; the start time feeds
	 * hasUnsavedChanges. ContextCompat starts it as a foreground service on Android O and later.
	 */
	private void startSaver(@NonNull String filename, @NonNull AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			putCache(filename, cache);

			intent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Handles downloader results. A download started for the current file is always handled; one
	 * started for another cache file is handled only when the current map also holds its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
			// A missing cache file name makes the download count as one for another file.
			boolean currentFileDownload = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

			if ("com.welbelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;

				if (!currentFileDownload && !cacheMap.hasItem(key))
					return;

				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.TO_PATH");

				cacheMap.setStatus(key, CacheItem.State.DOWNLOADING);
				// Re-adding lets a download first seen here be matched and counted down when it
				// ends.
				addPendingDownload(key);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.welbelio.songs.lasthits.extra.FROM_URI", key);
				broadcastIntent.putExtra("com.welbelio.songs.lasthits.extra.TO_PATH", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			if ("com.welbelio.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;

				// Whether this result ends a download counted in activeDownloads.
				boolean markDownloaded = true;

				if (currentFileDownload || cacheMap.hasItem(key))
				{
					String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.TO_PATH");

					cacheMap.setAvailable(key, true);
					cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);

					// The autoplay PendingIntent is fired only for a handled download; a cancelled
					// PendingIntent is ignored.
					if (intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException exception)
							{

							}
						}
					}

					// A download for another file that is not pending here was never counted by
					// this instance, so the counter is left alone.
					if (!currentFileDownload)
					{
						if (!isPending(key))
						{
							markDownloaded = false;
						}
					}

					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, filename);

					if (markDownloaded)
					{
						activeDownloads--;

						// At zero the counter is clamped, any unsaved changes are saved, and the
						// foreground notification is removed.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// A download for another cache file is also recorded in that file by
				// AudioCacheUpdater, which gets the original extras plus the file name, key and
				// path; it is skipped when any of these is empty. If the current map did not hold
				// the key, the updater receiver ends the counted download instead.
				if (!currentFileDownload)
				{
					String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.TO_PATH");

					if (audioCacheFilename == null || audioCacheFilename.isEmpty() || key == null || key.isEmpty() || filename == null || filename.isEmpty())
						return;

					// Record the download in the audio cache file it belongs to
					Intent updaterIntent = new Intent("com.welbelio.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

					if (intent != null)
						updaterIntent.putExtras(intent.getExtras());

					updaterIntent.putExtra("com.welbelio.songs.lasthits.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
					updaterIntent.putExtra("com.welbelio.songs.lasthits.extra.KEY", key);
					updaterIntent.putExtra("com.welbelio.songs.lasthits.extra.PATH", filename);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}
			else if ("com.welbelio.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;

				if (!currentFileDownload && !cacheMap.hasItem(key))
					return;

				// Missing extras read as 0.
				long bytes = intent.getLongExtra("com.welbelio.songs.lasthits.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.welbelio.songs.lasthits.extra.TOTAL_BYTES", 0);
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.TO_PATH");

				if (filename == null)
					filename = "";
				else
				{
					// Shows only the last path part, for example "/music/cache/a.mp3" becomes
					// "a.mp3"; a backslash is tried only when there is no slash.
					int index = filename.lastIndexOf('/');

					if (index < 0)
						index = filename.lastIndexOf('\\');

					if (index >= 0)
						filename = filename.substring(index + 1);
				}

				Notification notification = getNotificationBuilder()
					.setContentText(filename)
					.setProgress((int)totalBytes, (int)bytes, false)
					.build();

				// Uses the same id as startForeground, so the foreground notification itself is
				// updated.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.welbelio.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;

				if (!currentFileDownload && !cacheMap.hasItem(key))
					return;

				// Counted the same way as DOWNLOADED: a download for another file that is not
				// pending here does not lower the counter.
				boolean needsDecrement = true;

				cacheMap.setStatus(key, CacheItem.State.CANCELLED);

				if (!currentFileDownload)
				{
					if (!isPending(key))
					{
						needsDecrement = false;
					}
				}

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);

					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (needsDecrement)
				{
					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.welbelio.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;

				if (!currentFileDownload && !cacheMap.hasItem(key))
					return;

				boolean needsDecrement = true;

				cacheMap.setStatus(key, CacheItem.State.ERROR);

				String errorMessage = intent.getStringExtra("com.welbelio.songs.lasthits.extra.ERROR_MESSAGE");

				// A non-empty message is sent with the key as FILE; otherwise the generic error
				// without a file is sent.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.ERROR");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.welbelio.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
					broadcastIntent.putExtra("com.welbelio.songs.lasthits.extra.FILE", key);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else
					broadcastGenericError();

				if (!currentFileDownload)
				{
					if (!isPending(key))
					{
						needsDecrement = false;
					}
				}

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(key);

					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (needsDecrement)
				{
					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles save results only for the name in savingFile; results for other names are ignored.
	 * Each of the three outcomes clears savingFile and then runs any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
				{
					// The save holds what was there when it started; a later change stays unsaved.
					lastSaveTime = saveStartTime;

					Intent newIntent = new Intent();

					newIntent.setAction("com.welbelio.songs.lasthits.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.welbelio.songs.lasthits.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(newIntent);

					savingFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				// A cancelled save leaves lastSaveTime unchanged, so the changes still count as
				// unsaved.
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
				{
					broadcastGenericError();
					savingFile = "";

					if (queuedLoadFile != null && queuedLoadFile.length() > 0)
					{
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the current
	 * one; a plain load completes setCurrentFile for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				if (filename == null || filename.length() <= 0)
					return;

				// The loaded file is merged into the current one and then removed: it is skipped
				// when it is the current file or has no map in memory.
				if (intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.MERGE_AND_DELETE", false))
				{
					if (filename == null || filename.length() <= 0)
						return;

					if (filename.equals(currentFile))
						return;

					AudioCacheMap cache = getCacheMap(filename);

					if (cache == null)
						return;

					if (cache != null)
					{
						cache.deleteCallback = deleteCallback;
						cache.statusCallback = statusCallback;

						// The loaded map takes in the current map's entries and then becomes the
						// current map, registered under currentFile.
						if (cache != cacheMap && cacheMap != null)
							cache.mergeFrom(cacheMap);

						cacheMap = cache;

						putCache(currentFile, cacheMap);
					}

					// Looks the old cache file up in the app's private files directory and deletes
					// it if present; the delete result is not used.
					File existingCacheFile = getFileStreamPath(filename);

					if (existingCacheFile.exists())
					{
						new FileDeleteTask(new FileDeleteTask.Callback()
						{
							public void onResult(boolean success)
							{
								// Nothing
							}
						}).execute(existingCacheFile.getAbsolutePath());
					}

					// The old file is marked not found and dropped from memory, and the activity
					// stamp makes the merged map count as unsaved.
					markNotFound(AudioCacheService.this, filename);

					if (filename != null && filename.length() > 0 && cacheMaps != null)
						cacheMaps.remove(filename);

					lastActivityTime = System.currentTimeMillis();
					broadcastLoaded(filename);

					return;
				}
				else
				{
					// A load that finishes after the current file has changed is ignored, but no
					// longer holds back a later load of its file.
					if (filename != null && filename.equals(currentFile))
					{
						// Passing true merges the map that was current while loading into the
						// loaded one.
						setCurrentFile(filename, true);

						if (filename.equals(queuedLoadFile))
							queuedLoadFile = "";

						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
					else if (filename.equals(loadingFile))
						loadingFile = "";
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// For a MERGE_AND_DELETE load a missing file is only marked not found, with no
				// broadcast; otherwise the error is reported only for the load now running.
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				if (intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastGenericError();
						loadingFile = "";
					}
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.FILENAME");

				// A failed MERGE_AND_DELETE load leaves all state as it is.
				if (intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.MERGE_AND_DELETE", false))
				{

				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastGenericError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were recorded in another cache file;
	 * each result with a non-empty key still pending here ends that counted download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String key, filename;

			if ("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.KEY");

				if (key == null || key.length() <= 0)
					return;

				filename = intent.getStringExtra("com.welbelio.songs.lasthits.extra.PATH");

				// The autoplay PendingIntent is fired after the download is recorded, whether or
				// not the key is pending here.
				if (intent.getBooleanExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY", false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.welbelio.songs.lasthits.extra.AUTOPLAY_INTENT");

					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException exception)
						{

						}
					}
				}

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, filename);

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(key, filename);
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled or failed update sends no broadcast; it only removes the pending key
				// and lowers the counter.
				key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.KEY");

				if (key == null || key.length() <= 0)
					return;

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.welbelio.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.welbelio.songs.lasthits.extra.KEY");

				if (key == null || key.length() <= 0)
					return;

				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);

						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
