/*
 * Robolectric tests for AudioCacheService and the services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. A local Host.Server serves the test
 * bytes, and a Recorder collects the cache and downloader broadcasts. The cache service hands its
 * work to another service by starting it. Each test therefore runs that started intent with
 * Host.runNextStarted or Host.run, then checks the broadcasts, the item state, the pin flag and
 * the files on disk. The tests cover downloading with autoplay, refused and failed downloads,
 * cancelling, deletion, saving, loading and merging the map file, and a download that finishes
 * after the current file has changed.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.mivorio.dev781143.app1025426.";
    /**
     * A buffer of just over 3 MiB, large enough that a PROGRESS broadcast is expected. The slow
     * handler also sends it twice.
     */
    static final byte[] AUDIO = new byte[3 * 1024 * 1024 + 100];

    Host.Server server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;
    Host.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The HTML page exists to be refused by its content type.
        server = new Host.Server().serve("/track.mp3", "audio/mpeg", AUDIO)
                .serve("/page.html", "text/html", "<html></html>".getBytes());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        recorder = new Host.Recorder(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Queues a download without autoplay, runs the FileDownloader intent that this started, and
     * returns the path the cache keeps for the url.
     */
    private String download(String url) throws Exception {
        assertTrue(cache.download(url, false, false, null));
        Host.runNextStarted();
        return cache.getCachePath(url);
    }

    /**
     * A Host.await condition that holds once the recorder has a broadcast with the given action.
     */
    private Callable<Boolean> received(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recorder.last(action) != null;
            }
        };
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String url = server.url("/track.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        Intent started = Host.runNextStarted();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());

        StringBuilder states = new StringBuilder();
        for (Intent i : recorder.intents) {
            if (i.getAction().endsWith("STATUS_CHANGE")) states.append(i.getStringExtra(P + "extra.STATUS")).append(' ');
        }
        // The statuses in order; the trailing space comes from the append in the loop.
        assertEquals("QUEUED DOWNLOADING DOWNLOADED ", states.toString());
        assertTrue(recorder.actions().contains("PROGRESS"));
        String path = recorder.last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getCachePath(url), path);
        assertTrue(path.startsWith(Host.app().getCacheDir().getPath()));
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(cache.getItem(url).pinned);
        assertTrue(cache.isCached(url));
        // The autoplay PendingIntent fires once the download is done, as the first broadcast seen.
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached url answers ALREADY_IN_CACHE with the same path, starts no
        // downloader and stops the foreground state.
        assertTrue(cache.download(url, false, false, null));
        Host.idle();
        assertEquals(path, recorder.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // tracked while no cache file was current, kept when one becomes current
        cache.setCurrentFile("later.json");
        // Runs the service started for the new file; the url is still cached afterwards.
        Host.runNextStarted();
        assertTrue(cache.isCached(url));
    }

    @Test
    public void refusedTypeUnreachableHostAndNoNetworkFail() throws Exception {
        String page = server.url("/page.html");
        download(page);
        // The error message names the refused content type, and no file is left at the cache path.
        assertTrue(recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getCachePath(page)).exists());

        recorder.intents.clear();
        // Port 1 on loopback, where the connection is expected to fail.
        String unreachable = "http://127.0.0.1:1/track.mp3";
        download(unreachable);
        assertTrue(recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(unreachable).state);

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once, returns false and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/track.mp3"), false, false, null));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        // Declares twice AUDIO's length, sends one copy, then blocks until resume, so the transfer
        // is still running when the cancel arrives.
        server.handle("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 2 * AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                out.write(AUDIO);
                out.flush();
                paused.countDown();
                try {
                    resume.await();
                    out.write(AUDIO);
                    out.close();
                } catch (Exception e) {
                    // the client has gone
                }
            }
        });
        String url = server.url("/slow.mp3");
        assertTrue(cache.download(url, false, false, null));
        Intent request = shadowOf(Host.app()).getNextStartedService();
        // Builds the downloader from the started request so that the test controls when each of
        // its commands runs.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.startCommand(0, 1);
        paused.await();

        cache.cancelDownload(url);
        // Delivers the cancel to the same running downloader instance, then destroys it before the
        // handler is released.
        downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        resume.countDown();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds only once two CANCELLED broadcasts exist, because lastIndexOf exceeds
                // indexOf only then.
                return recorder.actions().lastIndexOf("CANCELLED") > recorder.actions().indexOf("CANCELLED");
            }
        });
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getCachePath(url)).exists());

        recorder.intents.clear(); // a cancel of whatever runs, with no extras at all
        Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        Host.idle();
        // Exactly one CANCELLED broadcast and nothing else.
        assertEquals("[CANCELLED]", recorder.actions().toString());

        // a cancel that no running download takes waits in the queue, where it is no download
        String queued = server.url("/track.mp3");
        assertTrue(cache.download(queued, false, false, null));
        // Takes the downloader request without running it, so the download stays queued; the
        // cancel then runs, finds no download, and the item remains QUEUED.
        shadowOf(Host.app()).getNextStartedService();
        cache.cancelDownload(queued);
        Host.runNextStarted();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(queued).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = server.url("/track.mp3");
        String path = download(url);
        assertTrue(new File(path).exists());
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        Host.await(received("DELETED"));
        assertEquals(path, recorder.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // After deletion the item is back to READY and no longer pinned.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertFalse(cache.getItem(url).pinned);
    }

    @Test
    public void theMapIsSavedLoadedAndMergedOnce() throws Exception {
        cache.setCurrentFile("saved.json");
        Host.runNextStarted(); // the loader finds no file yet
        String url = server.url("/track.mp3");
        String path = download(url);
        // Saving is done by a separate AudioCacheSaver service that this command starts.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), Host.runNextStarted().getComponent().getClassName());
        assertTrue(recorder.actions().contains("SAVED"));
        assertTrue(Host.app().getFileStreamPath("saved.json").exists());

        // a new process: nothing registered, a new service instance
        controller.destroy();
        // Clears the registered map for this name, so the fresh service has to load it from the
        // file.
        AudioCacheService.registerCache("saved.json", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("saved.json");
        assertEquals(AudioCacheLoader.class.getName(), Host.runNextStarted().getComponent().getClassName());
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getCachePath(url));

        String other = "http://127.0.0.1:1/other.mp3";
        AudioCacheMap otherMap = new AudioCacheMap(null);
        otherMap.setPath(other, "/x/other.mp3");
        otherMap.setPinned(other, true);
        final File otherFile = Host.app().getFileStreamPath("other.json");
        // Writes a second map file to merge; the file's deletion is awaited below as the sign that
        // the merge finished.
        otherMap.write(otherFile);
        fresh.loadAndMerge("other.json");
        Host.runNextStarted();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !otherFile.exists();
            }
        });
        assertTrue(fresh.isCached(other));
        assertTrue(fresh.isCached(url));
        // Merging the same name again starts no service.
        fresh.loadAndMerge("other.json");
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        cache.setCurrentFile("first.json");
        Host.runNextStarted();
        String url = server.url("/track.mp3");
        assertTrue(cache.download(url, false, false, null));
        Intent request = shadowOf(Host.app()).getNextStartedService();
        // Switching files while the download is queued first saves first.json and then loads
        // second.json, in that order.
        cache.setCurrentFile("second.json");
        Host.runNextStarted(); // saver of first.json
        Host.runNextStarted(); // loader of second.json
        Host.run(request); // the download, finished after the switch
        // A download that finishes for a url tracked by the previous file starts an
        // AudioCacheUpdater SET_DOWNLOADED request. The url ends up recorded in first.json and not
        // tracked in the current map.
        Intent update = Host.runNextStarted();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(url, recorder.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isTracked(url));
        assertTrue(AudioCacheMap.read(Host.app().getFileStreamPath("first.json")).isCached(url));
    }
}
