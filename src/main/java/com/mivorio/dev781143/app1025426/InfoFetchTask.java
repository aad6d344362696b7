/*
 * Base class for background tasks that read a track's tags. A subclass sets a
 * MediaMetadataRetriever's data source and passes the retriever to readTags. readTags fills a new
 * TrackInfo with the artist, album and year, then releases the retriever.
 */
package com.mivorio.dev781143.app1025426;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch that a screen keeps while it runs and cancels when it goes; a cancelled
 * fetch calls back nothing.
 */
public abstract class InfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The retriever's artist, album and year; it is released afterwards. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        try {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The release comes after all three reads. If a read throws, the catch skips the
            // release and returns the info filled so far.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the source lacks becomes an empty string rather than null.
        return value == null ? "" : value;
    }
}
