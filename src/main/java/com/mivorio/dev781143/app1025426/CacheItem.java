/*
 * Holds one track's cache record as public fields that callers change in place. A new item starts
 * in state NONE, unpinned, with no file and position 0.
 */
package com.mivorio.dev781143.app1025426;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy.
 */
public final class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the cached file is kept for offline use. */
    public boolean pinned;
    /** Full path of the cached file, empty when there is none. */
    public String fileName = "";
    /** Saved playback position in milliseconds. */
    public int progress;

    /**
     * Returns a fresh item on each call, so callers never share one default instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
