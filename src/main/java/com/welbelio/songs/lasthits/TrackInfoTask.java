/*
 * Subclasses supply doInBackground for their parameter type P and return a StreamMetadata, which
 * onPostExecute passes to the callback on the main thread. fromTags builds such a result from a
 * MediaMetadataRetriever that already has its data source.
 */
package com.welbelio.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets a track's metadata off the main thread and hands it to the callback; a task that finds
 * nothing hands on StreamMetadata.empty(). A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Callback {
        void onTrackInfo(StreamMetadata metadata);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onTrackInfo(metadata);
    }

    /**
     * The tags of the retriever's data source: "Artist - Title (Album, Year)" as the stream title,
     * with the bitrate, or empty() when the file has no such tags.
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        // The finally block releases the retriever on every path, including the empty result and a
        // failed bitrate parse. A release error is only logged, so it cannot replace the result or
        // the original exception.
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            List<String> names = new ArrayList<>();
            // Artist comes before title, and missing or empty tags are left out rather than joined
            // as gaps.
            for (String s : new String[]{artist, title}) {
                if (!TextUtils.isEmpty(s)) {
                    names.add(s);
                }
            }
            List<String> details = new ArrayList<>();
            for (String s : new String[]{album, year}) {
                if (!TextUtils.isEmpty(s)) {
                    details.add(s);
                }
            }
            if (names.isEmpty() && details.isEmpty()) {
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.status = 1;
            // Example: artist Band, title Song, no album and year 2001 give "Band - Song (2001)";
            // a title alone gives just that title.
            metadata.streamTitle = TextUtils.join(" - ", names) + (details.isEmpty() ? "" : " (" + TextUtils.join(", ", details) + ")");
            // The bitrate tag is in bits per second, so "128000" becomes 128; a non-numeric tag
            // throws NumberFormatException after the release.
            metadata.bitrate = TextUtils.isEmpty(bitrate) ? 0 : Integer.parseInt(bitrate) / 1000;
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
