/*
 * Base for the Robolectric screen tests; each subclass names its activity through screen(). setUp
 * resets shared state, serves the feed, its two episodes, a wav file and a status page on port
 * 8765, then creates the bound services before any screen opens, and tearDown frees the port. open
 * builds and resumes the activity and hands on every service start it made; click and option do
 * the same after a user action, while choose only idles. The scenario helpers open the screen
 * themselves, except pauseThenPlayNextPreviousAndStop, which expects playback to be running
 * already.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screen tests share: a local podcast host and radio station on port 8765, the bound
 * services, and a user's taps, long presses and menu choices.
 */
abstract class ScreenTest<A extends MivorioActivity> {
    static final String P = "com.mivorio.dev781143.app1025426.";

    Host.Server server;
    /**
     * Volatile because the server's thread reads it while a test may replace it.
     */
    volatile String statusPage = "<html><body>3,1,9,32,5,128,Song, with a comma</body></html>";
    /**
     * Counts requests to /7.html, including ones still waiting on statusAnswer.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * A count of 0 lets the handler answer at once. A test can swap in a latch with a count to
     * hold replies until it counts down.
     */
    CountDownLatch statusAnswer = new CountDownLatch(0);
    ActivityController<A> controller;
    A activity;

    abstract Class<A> screen();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // All four paths share the one server on 8765, and each audio body is 4096 zero bytes.
        server = Host.feedServer().serve("/one.mp3", "audio/mpeg", new byte[4096]).serve("/two.mp3", "audio/mpeg", new byte[4096])
                .serve("/audio/low_tone.wav", "audio/x-wav", new byte[4096]);
        server.handle("/7.html", (HttpExchange exchange) -> {
            statusRequests.incrementAndGet();
            try {
                statusAnswer.await();
            } catch (InterruptedException e) {
                // An interrupted wait returns without sending any headers.
                return;
            }
            byte[] page = statusPage.getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // The services are created after the server and before open, since a screen's binds need
        // them mapped.
        Host.startServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void open() throws Exception {
        // setup drives create, start, resume and visible; runStarted then hands over the starts
        // made during them.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        Host.runStarted();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Lays the list out at 480 by 1600 px so its rows get bound. A position outside that
        // height has no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runStarted();
    }

    void option(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Host.runStarted();
    }

    /** Taps a row's context entry; the services it starts run with runStarted. */
    void choose(int position, int title) throws Exception {
        // This only idles; the services the choice starts wait for a later runStarted.
        Host.choose(row(position), activity.getString(title));
        Host.idle();
    }

    /** The track-info dialog's text of the given view, or null while it is hidden. */
    String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null unless the view exists, the dialog is showing and the view is visible.
        return view != null && dialog.isShowing() && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The controls under a playing "Low tone" followed by "High tone": the service and the buttons follow. */
    void pauseThenPlayNextPreviousAndStop() throws Exception {
        // Each click runs the service starts it caused, so the service state can be checked right
        // away.
        click(R.id.pause);
        assertTrue(Host.audioService.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(Host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(Host.audioService.isStopped());
        assertTrue(shown(R.id.play));
    }

    /** Plays the row, then "Go to current track" shows it in a list too low for two rows. */
    void goToCurrentTrackScrollsTo(int position) throws Exception {
        open();
        row(position).performClick();
        Host.runStarted();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A 10 px height fits less than two rows, so the first visible position equals the target
        // only if the list scrolled to it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10);
        assertEquals(position, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // No toast is expected when the current track is found.
        assertNull(ShadowToast.getLatestToast());
    }

    /** The remote row's state follows its download and its deletion without another redraw. */
    void rowFollowsItsDownloadAndDeletion(int remote) throws Exception {
        open();
        choose(remote, R.string.audio_context_menu_download);
        // choose leaves the download start queued, and runStarted runs it.
        Host.runStarted();
        assertEquals("DOWNLOADED", ((TextView) row(remote).findViewById(R.id.row_state)).getText().toString());
        choose(remote, R.string.audio_context_menu_delete_download);
        // Deletion finishes off the main thread, so the row state is polled until it reads READY.
        Host.await(() -> "READY".equals(((TextView) row(remote).findViewById(R.id.row_state)).getText().toString()));
    }

    static void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the shadow app-op mode for WRITE_SETTINGS for this process's uid and package, for
        // example AppOpsManager.MODE_ALLOWED or MODE_IGNORED.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), mode);
    }
}
