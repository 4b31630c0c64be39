/*
 * Fetches a live stream's status off the main thread. doInBackground derives the status page
 * address from the stream uri and reads the page into memory. parse then turns its comma-separated
 * status line into StreamMetadata. Network errors, non-200 answers and malformed lines all give
 * StreamMetadata.empty(), so doInBackground never returns null.
 */
package com.welbelio.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's station status page, /7.html at the stream's host and port.
 */
public class OnlineTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public OnlineTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but replaces path and query with /7.html;
            // a uri without a port gives -1, which URL treats as the protocol's default.
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stations answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // A cancelled task stops reading early, and the partial page is still parsed.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status line without its markup: current listeners, status, peak listeners, max
     * listeners, unique listeners, bitrate, stream title (which may hold commas). Anything else
     * gives empty().
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped first, and the split limit of 7 keeps later commas inside the title.
        // Example: "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives 12 current
        // listeners, bitrate 128 and the title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
