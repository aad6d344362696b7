/*
 * Supplies the device and network side of the Robolectric tests: a loopback HTTP server, a
 * receiver that records local broadcasts, and helpers that run the main looper, drive context
 * menus and hand the app's service starts and binds to real service objects. Tests call reset
 * first, because process-wide statics would otherwise carry receivers and caches from one test
 * into the next. startServices must run before runStarted, since runStarted passes AudioService
 * and AudioCacheService starts to the two static instances that startServices creates. Every
 * helper that makes the app do work idles the main looper afterwards, so posted broadcasts and
 * callbacks arrive before the test asserts.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part in the tests: a local HTTP server, a recorder of local broadcasts, and the
 * running of the services that the app starts.
 */
final class Host {

    /**
     * Statics outlive a test in Robolectric's sandbox: a new test starts as a new process would,
     * without the last test's broadcast receivers and cache maps.
     */
    static void reset() throws Exception {
        // The ternary picks the static per class: cacheRegistry on AudioCacheService and mInstance
        // on LocalBroadcastManager. Nulling mInstance makes the next getInstance build a new
        // manager that has no receivers.
        for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class}) {
            Field field = type.getDeclaredField(type == AudioCacheService.class ? "cacheRegistry" : "mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        DataSource.reset();
        // After DataSource.reset clears the registered sources, every source the player opens
        // reports a 1000 ms duration and no preparation delay, so playback needs no per-URL setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** An RSS feed of two episodes served by the server itself. */
    static Server feedServer() throws IOException {
        // This binds the fixed port instead of a free one, so a second server on 8765 in the same
        // test would fail to bind.
        Server server = new Server(8765);
        // The cover and enclosure URLs come from url(), so they point back at this server. The
        // second item has no description element.
        String feed = "<rss><channel><title>Stand-in</title><image><url>" + server.url("/cover.png") + "</url></image>"
                + "<item><title>One</title><description>First</description><enclosure url=\"" + server.url("/one.mp3")
                + "\" type=\"audio/mpeg\"/></item><item><title>Two</title><enclosure url=\"" + server.url("/two.mp3")
                + "\" type=\"audio/mpeg\"/></item></channel></rss>";
        // Only /feed.xml is served here. The cover and mp3 paths answer only if a caller adds
        // them, as ScreenTest does for the two mp3s.
        return server.serve("/feed.xml", "application/rss+xml", feed.getBytes());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A server on 127.0.0.1 at a free port; url(path) gives its address. */
    static final class Server {
        /**
         * Started in the constructor and kept until stop. Its handlers run on the server's own
         * dispatcher thread, not on the test thread.
         */
        final HttpServer http;

        Server() throws IOException {
            // Port 0 lets the system choose a free port, which url() then reads back from the
            // bound address.
            this(0);
        }

        /** Port 8765 is where the sample track data looks for the podcast host and the radio. */
        Server(int port) throws IOException {
            // A backlog of 0 means the system default. Binding throws an IOException if the port
            // is already taken.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.start();
        }

        Server serve(String path, final String type, final byte[] body) {
            return handle(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // Headers must be set before sendResponseHeaders. The body length is declared
                    // exactly; a zero-length array would make HttpServer switch to chunked
                    // encoding.
                    exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    // Closing the body stream completes the exchange.
                    out.close();
                }
            });
        }

        Server handle(String path, HttpHandler handler) {
            // Contexts match by path prefix, and registering the same path twice throws
            // IllegalArgumentException. Returning this lets serve calls chain.
            http.createContext(path, handler);
            return this;
        }

        String url(String path) {
            return "http://localhost:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // A zero delay stops at once, without waiting for exchanges still in progress.
            http.stop(0);
        }
    }

    /** Records the local broadcasts whose actions start with one of the prefixes. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Holds every matching broadcast in arrival order and is never cleared, so indexes count
         * from the first broadcast after registration.
         */
        final List<Intent> intents = new ArrayList<>();

        /**
         * The filter matches the given action strings exactly, not by prefix. The receiver is
         * never unregistered; it goes away only when reset drops the LocalBroadcastManager
         * instance.
         */
        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> result = new ArrayList<>();
            for (Intent intent : intents) {
                // Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
                // "PLAYLIST_SAVED".
                result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return result;
        }

        Intent last(String action) {
            // Scans newest first and matches by suffix. Returns null when no recorded action ends
            // with the given text.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(action)) return intents.get(i);
            }
            return null;
        }
    }

    static void idle() {
        // Runs the main-looper tasks that are already due. Broadcasts from LocalBroadcastManager
        // reach the receivers only through this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Sets a ten-second deadline and polls every 10 ms. Each poll idles first, so results
        // posted back to the main thread become visible to the condition.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** The titles of a row's context menu, as a long press shows them. */
    static List<String> contextMenu(View row) {
        row.performLongClick();
        // Relies on the long press having shown an AlertDialog, the latest one Robolectric
        // recorded, whose list items are MenuItems.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and taps the context menu's entry with that title. */
    static void choose(View row, String title) {
        int index = contextMenu(row).indexOf(title);
        assertTrue("no " + title, index >= 0);
        // Clicks by position in the same list that contextMenu read, so the index matches the
        // title.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    /**
     * Set by startServices and reused by runStarted, so within one test the same objects receive
     * both binds and starts.
     */
    static AudioService audioService;
    static AudioCacheService cacheService;

    /**
     * Creates the two bound services, as the system would on the first bind, and lets a screen's
     * binds reach them.
     */
    static void startServices() {
        // Created directly rather than by the system, so startServices must come before any screen
        // binds or any runStarted call.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registers one bind intent per action, START and PLAY. Each is mapped to the binder the
        // running instance returns from onBind, so a bind with a matching intent receives that
        // binder.
        for (String action : new String[] {"START", "PLAY"}) {
            Intent bind = new Intent("com.mivorio.dev781143.app1025426.audio.action." + action, null, app(), AudioService.class);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audioService.onBind(bind));
        }
        Intent bind = new Intent(app(), AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cacheService.onBind(bind));
    }

    /** Hands every service start the app made to its service, until none is left. */
    static void runStarted() throws Exception {
        idle();
        // The idle in the update part runs after each start. Work that a start posts, including
        // further starts, is therefore queued before the next intent is taken. Every start gets
        // flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is built fresh and handled through run.
                run(intent);
            }
        }
    }

    /** Does what the system does with a service the app started: creates it and lets it handle the intent. */
    static Intent runNextStarted() throws Exception {
        // Takes the next queued start, in the order the app made them.
        return run(shadowOf(app()).getNextStartedService());
    }

    static Intent run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        // getDeclaredMethod finds onHandleIntent only when the class itself declares it.
        // setAccessible lets the method run whatever its declared access, synchronously on the
        // test thread.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers the broadcasts the handler posted. The intent is returned so callers can
        // inspect it.
        idle();
        return intent;
    }
}
