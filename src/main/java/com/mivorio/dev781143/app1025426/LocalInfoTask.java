/*
 * Reads one track's tags in the background and hands the resulting TrackInfo to the listener on
 * the main thread. Only the first argument is used.
 */
package com.mivorio.dev781143.app1025426;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its file path or its URL.
 */
public class LocalInfoTask extends InfoFetchTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source starting with http uses the overload that takes request headers, here with
            // none. Any other source is opened as a file path.
            if (files[0].startsWith("http")) {
                retriever.setDataSource(files[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(files[0]);
            }
        } catch (RuntimeException e) {
            // A source that cannot be opened yields an empty TrackInfo instead of failing the
            // task.
            return new TrackInfo();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
