/*
 * Sets up process-wide static state when the process starts, before any screen runs. It gives
 * NetworkState its Context and points AudioCacheMap.cacheDir at an audio folder inside the app's
 * cache dir.
 */
package com.mivorio.dev781143.app1025426;

import android.app.Application;

import java.io.File;

/**
 * The app's start: sets up the static state that the cache reads without a Context.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
