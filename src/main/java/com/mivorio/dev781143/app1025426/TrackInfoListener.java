/*
 * Callback that receives a track's tags as one TrackInfo.
 */
package com.mivorio.dev781143.app1025426;

/**
 * Receives a track's tags on the main thread; never null, a missing tag is empty.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
