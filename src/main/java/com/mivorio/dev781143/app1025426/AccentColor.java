/*
 * Static helpers that read the accent colour from the current theme through ThemeUtils and the
 * app's label through the package manager; the class cannot be instantiated.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;

/**
 * The app's accent colour, and the app's name to share.
 */
public final class AccentColor {

    private AccentColor() {
    }

    public static int get(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /** The app's label, for share texts that have no track to name. */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
