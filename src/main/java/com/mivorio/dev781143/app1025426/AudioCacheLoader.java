/*
 * Handles one request at a time on the IntentService worker thread. A missing file gives
 * FILE_NOT_FOUND without touching the registry. A read or parse failure reports ERROR and leaves
 * any map already registered under that name in place. The result is broadcast through
 * AudioCacheSaver.broadcast, which copies all of the request's extras.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME from the app's files dir and registers it under that name
 * before it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. FILENAME and MERGE_AND_DELETE
 * are echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast." + result, intent);
    }
}
