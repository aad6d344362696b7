/*
 * Base class for the app's screens. onCreate sets the subclass's layout and, when the toolbar is
 * enabled, installs it as the action bar with Up shown as isParentReachable says. onPostCreate
 * takes the theme's primary colour and the toolbar theme's active colour and passes both to
 * onToolbarSwatchReady. onStart schedules onDelayedAdLoad one second later and onStop cancels it,
 * so a screen left within that second never loads ads. A press on Up goes to the parent that
 * ParentChecker finds.
 */
package com.mivorio.dev781143.app1025426;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: the content view, the toolbar as action bar (with Up when a parent screen
 * is reachable), the toolbar's colours, and a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The gap between onStart and the ad load callback.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Finds the parent screen: the first class named in the activity's parent class names that
     * is another activity of this app.
     */
    public static class ParentChecker {
        /** flavor names the look of the Up arrow; this app has the material one only. */
        public boolean isReachable(Activity activity, String flavor) {
            return parentOf(activity) != null;
        }

        /**
         * Walks the names in order and returns the first that differs from the calling class and
         * resolves to an activity this package declares. It returns null when none does, as with
         * an empty array.
         */
        static ComponentName parentOf(Activity activity) {
            // The cast requires the activity to be a MivorioActivity; any other class throws
            // ClassCastException here.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    if (!name.equals(activity.getClass().getName())) {
                        // getActivityInfo throws NameNotFoundException for a component the package
                        // manager does not know, and the catch then moves on to the next name.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of this app's activities
                }
            }
            return null;
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread, so
     * onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    /** Called with the toolbar's background colour and its text colour once both are known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called a moment after the screen starts, so that ads load after the screen's own content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The layout must contain R.id.toolbar. Without it the action bar passed here is null
            // and this call fails.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text colour comes from the theme named by the toolbar_theme attribute, while the
        // background is this screen's colorPrimary.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
                ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on every start, so coming back to the screen schedules a fresh ad load.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, so a pending load never fires while the screen is stopped.
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int title) {
        setTitle(title);
    }

    /** withAppItems would add app-wide items to the screen's own; this app has none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item looks up a parent. Other items, and a home press with no parent, fall
        // through to the default handling.
        ComponentName parent = item.getItemId() == android.R.id.home ? ParentChecker.parentOf(this) : null;
        if (parent != null) {
            // CLEAR_TOP brings back a parent already in the task by closing the screens above it,
            // and finish closes this screen as well.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
