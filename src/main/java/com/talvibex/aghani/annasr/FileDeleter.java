/*
 * Removes one file on a background thread and hands the outcome to a callback on the main thread.
 */
package com.talvibex.aghani.annasr;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing also counts as deleted, so only a file that still exists
        // after the delete reports false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
