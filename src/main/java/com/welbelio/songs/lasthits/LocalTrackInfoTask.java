/*
 * Background step of a track-info task: it opens the first given path with MediaMetadataRetriever,
 * and the base class's fromTags turns the tags into StreamMetadata.
 */
package com.welbelio.songs.lasthits;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file by its path.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {
    public LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... paths) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(paths[0]);
            return fromTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
    }
}
