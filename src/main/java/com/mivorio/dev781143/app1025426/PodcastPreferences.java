/*
 * getPlayerType ignores its context and always returns PlayerType.STREAM; the private constructor
 * keeps the class from being instantiated.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;

/**
 * The player settings: this app plays every track through AudioService.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
