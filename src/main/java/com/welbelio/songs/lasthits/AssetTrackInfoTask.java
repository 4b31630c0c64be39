/*
 * Runs in the background on one asset descriptor. It points a MediaMetadataRetriever at the
 * asset's byte range and turns the tags into StreamMetadata through fromTags.
 */
package com.welbelio.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            // The descriptor is closed whatever happened.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
