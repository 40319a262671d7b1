/*
 * Wraps one File.delete in an AsyncTask, so the disk work runs on a worker thread and the callback
 * gets the boolean result on the main thread.
 */
package com.privomex.Wisin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result to the callback on the main
 * thread, after execute has returned.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        /**
         * @param deleted true if the file was deleted, false if it could not be deleted or did
         *                not exist
         */
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; with no argument this throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback would fail here.
        callback.onDeleted(deleted);
    }
}
