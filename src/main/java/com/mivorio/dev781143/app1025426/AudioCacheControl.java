/*
 * Operations on the download cache, keyed by a track's source url: starting, cancelling and
 * deleting downloads, querying entries, and setting an entry's progress, status and pinned flag.
 */
package com.mivorio.dev781143.app1025426;

/**
 * What the screens ask of the download cache.
 */
public interface AudioCacheControl {
    boolean downloadFile(String source);

    void cancelDownload(String source);

    boolean deleteFile(String source);

    CacheItem getItem(String source);

    boolean isTracked(String source);

    boolean isCached(String source);

    String getCachePath(String source);

    void setProgress(String source, int progress);

    void setStatus(String source, CacheItem.CacheState status);

    void setPinned(String source, boolean pinned);
}
