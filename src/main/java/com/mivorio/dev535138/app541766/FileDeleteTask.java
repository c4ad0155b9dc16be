/*
 * Deletes each given path on a worker thread and reports one combined result to an optional
 * callback on the main thread; one failed delete makes the result false without stopping the
 * others.
 */
package com.mivorio.dev535138.app541766;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteComplete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A path that does not exist counts as gone, so no paths at all, or only missing ones,
        // give true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteComplete(deleted);
        }
    }
}
