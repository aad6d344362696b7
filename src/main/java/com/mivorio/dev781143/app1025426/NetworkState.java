/*
 * Answers connectivity questions through static methods backed by a ConnectivityManager that init
 * sets once. Until init runs, active returns null and every check reports no connection.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network as the cache sees it. MivorioApplication gives it its Context at start.
 */
public final class NetworkState {

    private static ConnectivityManager connectivity;

    private NetworkState() {
    }

    static void init(Context context) {
        // Takes the application Context, so the static field holds no screen.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo active() {
        return connectivity == null ? null : connectivity.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    /** Cached files are kept while on Wi-Fi. */
    public static boolean isCacheAllowed() {
        NetworkInfo info = active();
        // Only a connected Wi-Fi network counts here; a connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads start whenever there is a connection. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
