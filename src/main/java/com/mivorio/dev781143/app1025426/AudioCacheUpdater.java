/*
 * Changes the registered map when one exists. Otherwise it changes the map read from the file, or
 * a new empty one, and that map is written but never registered. The entry for KEY is created if
 * missing. Any read or write failure reports ERROR, and the broadcast is sent in every case.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for another cache file (AUDIO_CACHE_FILENAME): KEY is
 * pinned at PATH and DOWNLOADED in that file's map, which is written back. Broadcasts SAVED or
 * ERROR with all the request's extras, so AUTOPLAY and AUTOPLAY_INTENT reach the cache service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // Reading an existing file first keeps its other entries, since write replaces the
                // whole file.
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.PATH"));
            cache.setPinned(key, true);
            // The state is set last, so a status listener sees the path and the pinned flag
            // already in place.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast." + result, intent);
    }
}
