/*
 * Static helpers that read colours and resource ids from a Context's theme, plus a wrapper that
 * lays another theme over a context. An attribute that doesn't resolve gives 0.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, directly or through a colour resource; 0 when unset. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so value ends up holding either
        // an inline colour in data or a colour resource in resourceId.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // The resource may be a colour state list; its default colour is the one used when no
        // state is set.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : value.data;
    }

    /** The resource a theme attribute refers to, such as a theme; 0 when unset. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to false, resolution stops at the first reference, so data holds
        // the referenced id, such as a style, rather than its contents.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context with the theme laid over its own. */
    public static Context obtainTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    public static int getActiveColor(Context theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour when it has none. */
    public static int getInactiveColor(Context theme, int activeColor) {
        int color = getColor(theme, android.R.attr.textColorSecondary);
        // 0 means the theme gives no secondary colour, so the active colour stands in.
        return color != 0 ? color : activeColor;
    }
}
