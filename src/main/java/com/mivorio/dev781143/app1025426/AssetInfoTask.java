/*
 * Reads an asset track's metadata off the UI thread. doInBackground gives the first descriptor to
 * a MediaMetadataRetriever and passes the retriever to readTags, and onPostExecute, on the UI
 * thread, hands the result to the listener. A source that can't be opened gives an empty TrackInfo
 * instead of an error, so the listener is called in either case.
 */
package com.mivorio.dev781143.app1025426;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor afd = descriptors[0];
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closed only after setDataSource has returned, because the retriever no longer needs
            // the caller's descriptor by then.
            afd.close();
        } catch (RuntimeException | IOException e) {
            return new TrackInfo();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
