/*
 * Notified with a url and the CacheItem state that url has moved to.
 */
package com.mivorio.dev781143.app1025426;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState status);
}
