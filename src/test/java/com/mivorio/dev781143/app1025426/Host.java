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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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
        for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class}) {
            Field field = type.getDeclaredField(type == AudioCacheService.class ? "cacheRegistry" : "mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** An RSS feed of two episodes served by the server itself. */
    static Server feedServer() throws IOException {
        Server server = new Server(8765);
        String feed = "<rss><channel><title>Stand-in</title><image><url>" + server.url("/cover.png") + "</url></image>"
                + "<item><title>One</title><description>First</description><enclosure url=\"" + server.url("/one.mp3")
                + "\" type=\"audio/mpeg\"/></item><item><title>Two</title><enclosure url=\"" + server.url("/two.mp3")
                + "\" type=\"audio/mpeg\"/></item></channel></rss>";
        return server.serve("/feed.xml", "application/rss+xml", feed.getBytes());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A server on 127.0.0.1 at a free port; url(path) gives its address. */
    static final class Server {
        final HttpServer http;

        Server() throws IOException {
            this(0);
        }

        /** Port 8765 is where the sample track data looks for the podcast host and the radio. */
        Server(int port) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.start();
        }

        Server serve(String path, final String type, final byte[] body) {
            return handle(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
        }

        Server handle(String path, HttpHandler handler) {
            http.createContext(path, handler);
            return this;
        }

        String url(String path) {
            return "http://localhost:" + http.getAddress().getPort() + path;
        }

        void stop() {
            http.stop(0);
        }
    }

    /** Records the local broadcasts whose actions start with one of the prefixes. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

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
                result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return result;
        }

        Intent last(String action) {
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().endsWith(action)) return intents.get(i);
            }
            return null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Does what the system does with a service the app started: creates it and lets it handle the intent. */
    static Intent runNextStarted() throws Exception {
        return run(shadowOf(app()).getNextStartedService());
    }

    static Intent run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
        return intent;
    }
}
