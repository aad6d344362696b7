/*
 * Deletes the given paths on an AsyncTask background thread. It then hands a single boolean to the
 * callback on the main thread, and that boolean is true when no file is left behind.
 */
package com.mivorio.dev781143.app1025426;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done if delete succeeds or the file was already absent, so a
            // missing path keeps the result true. Once any file remains, &= keeps the result
            // false. With no paths at all the result stays true.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
