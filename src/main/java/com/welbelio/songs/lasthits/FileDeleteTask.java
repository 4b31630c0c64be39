/*
 * Runs File.delete on a background thread and hands its result to the callback on the main thread.
 */
package com.welbelio.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false means the file could not be deleted or did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
