package com.mivorio.dev781143.app1025426;

/**
 * Stand-in for the ad network's content ads, which are not rebuilt here: the screens call it
 * where the real one would load an ad into their contentAdLayout, and it shows no ad.
 */
public final class ContentAds {

    private ContentAds() {
    }

    public static void load() {
    }

    public static void reload() {
    }
}
