/*
 * Download service in two halves. onStartCommand records cancel intents in cancelTimes on the main
 * thread as they arrive. Download intents wait in the IntentService queue, and onHandleIntent runs
 * them one by one on its worker. Each download reports through local broadcasts whose action is
 * BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Bytes go to a .part file
 * beside the target, renamed into place only once the whole body has arrived.
 */
package com.welbelio.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries back the request's
 * extras. A CANCEL for a uri stops its download if it is running and skips it if it is queued:
 * any request of that uri made before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.welbelio.songs.lasthits.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Used for both the connect and each read, so a stalled server ends the download with an
     * IOException after 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * PROGRESS is sent at most once per 64 KiB written; with full 8192-byte reads that is every
     * eighth read, at 65536, 131072 bytes and so on.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** Cancel times by uri; set on the main thread, read on the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel time is in place
        // while the worker is still busy with a download. The cancel intent still goes on to
        // super, and onHandleIntent later drops it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without TIMESTAMP is stamped now, so it covers every earlier request of
                // that uri. Each cancel overwrites the uri's previous time, and entries are never
                // removed while the service lives.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any cancel for its uri covers it. Example: a
        // cancel at 1000 covers requests stamped 900 or 1000 but not one stamped 1100.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void send(String name, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first and the extras argument second, so on a shared key the
        // argument's value wins.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send("ERROR", request, new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA_FROM_URI);
        String to = request.getStringExtra(EXTRA_TO_PATH);
        if (from == null || to == null) {
            sendError(request, "Nothing to download");
            return;
        }
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        File target = new File(to);
        // The body is written here first, so a partly written download never sits at the target
        // path.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(from).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code, including 206 or 304, ends with an ERROR
            // naming the code and the uri.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type lowercased before lookup, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg"; list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(java.util.Locale.US))) {
                sendError(request, "Unacceptable content type " + type + " " + from);
                return;
            }
            // -1 when the server sends no length; it goes into PROGRESS as is.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped once a cancel has come in.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP_BYTES) {
                        reported = bytes;
                        sendProgress(request, bytes, total);
                    }
                }
            }
            // By now try-with-resources has closed the .part stream, so the delete works on a
            // closed file.
            if (cancelled) {
                part.delete();
                send("CANCELLED", request, null);
                return;
            }
            // A final PROGRESS always follows a complete body, so receivers see the full count
            // even when the last step was under 64 KiB.
            sendProgress(request, bytes, total);
            // A failed rename goes through the catch below, which deletes the .part file and sends
            // ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            send("DOWNLOADED", request, null);
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure at any stage, mid-body included, leaves no .part file; the message
            // passed on may be null.
            part.delete();
            sendError(request, e.getMessage());
        } finally {
            // Runs on every path, including the early returns after a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long bytes, long total) {
        send("PROGRESS", request, new Intent()
                .putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }
}
