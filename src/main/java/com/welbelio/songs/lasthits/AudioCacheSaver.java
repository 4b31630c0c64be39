/*
 * Handles each save request in turn on the worker thread. It looks up the in-memory map registered
 * under the file name, writes it out, and announces the result by the last word of the broadcast
 * action, along with the file name. Each start call puts the service in the foreground with the
 * quiet cache notification before the request is queued. onDestroy takes it out of the foreground
 * and removes the notification.
 */
package com.welbelio.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED or ERROR. It is started in the foreground and goes there at once.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.welbelio.songs.lasthits.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's file work, on the cache's channel.
     */
    static Notification workNotification(Context context) {
        // Shared with AudioCacheUpdater, and both start the foreground under the same notification
        // id, so their notice is one and the same.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every request, before super queues the intent for the worker thread, so the
        // service is in the foreground before any work starts.
        startForeground(R.id.audio_download_notification, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name, in which case nothing is written.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.welbelio.songs.lasthits.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file, and the stream is closed even
        // when map.write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
