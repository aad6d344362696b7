/*
 * Runs the app under Robolectric and prints what its launcher screens show. It asks the package
 * manager for every activity of this package that answers the launcher intent. For each one it
 * starts the services, builds the activity through setup, runs the work that was started, then
 * prints the title and each playlist row as number, title and description.
 */
package com.mivorio.dev781143.app1025426;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's example (README): Robolectric is the host. It starts each launcher screen
 * of the manifest, runs the services the screen starts, and prints the screen's
 * title and rows. Start stubs/StandInServer.java first to see the podcast's episodes too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Host.startServices();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Host.runStarted();
            System.out.println(activity.getTitle());
            RecyclerView.Adapter<?> rows = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // A screen whose recycler has no adapter prints only its title.
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                // Any adapter other than a PlaylistAdapter throws ClassCastException at this cast.
                AudioItem item = (AudioItem) ((PlaylistAdapter) rows).getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
            }
        }
    }
}
