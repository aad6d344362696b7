/*
 * Checks the playlist manager services and Playlist itself against a loopback feed server on port
 * 8765. Each manager test follows one shared path: it saves a playlist built from asset arrays to
 * a file, clears the current playlist and loads it back, then expands the feed entry of another
 * track set into its episodes and saves again, comparing the broadcast sequence a Recorder
 * captured. Requests go through Host.run, which calls onHandleIntent synchronously and idles, so
 * the broadcasts are recorded before each assertion. The remaining tests cover NOT_FOUND and STALE
 * loads, cancellation, next and previous under the repeat modes, shuffling, and playlist identity.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String P = "com.mivorio.dev781143.app1025426.";
    /**
     * All three managers share the PlaylistManager extra prefix, as in E + "FILENAME".
     */
    static final String E = P + "PlaylistManager.extra.";

    /**
     * Started fresh in setUp and stopped in tearDown, since the feed binds the fixed port 8765.
     */
    Host.Server feed;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // reset runs first, so no receiver or cache from the previous test sees this test's
        // broadcasts.
        feed = Host.feedServer();
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /** The Audio586917 arrays: two assets, a remote file and a stream. */
    static Playlist assets(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        // The id alone decides isSamePlaylist. The fourth entry, index 3, is the stream the main
        // path checks.
        builder.uniqueId = id;
        return builder.withTracks(Host.app(), R.array.Audio586917_track_files, R.array.Audio586917_track_titles,
                R.array.Audio586917_track_descriptions, R.array.Audio586917_track_types).build();
    }

    static Intent request(Class<? extends Service> manager, String action) {
        // The action is the class's simple name with '_' turned into a dot; for example,
        // Audio586533_PlaylistManager with SAVE gives P +
        // "Audio586533.PlaylistManager.action.SAVE".
        return new Intent(P + manager.getSimpleName().replace('_', '.') + ".action." + action, null, Host.app(), manager);
    }

    private Host.Recorder recorder(Class<? extends Service> manager) {
        // Uses the same naming as request. Only these five broadcasts are captured, so indexes
        // into actions() count only them.
        String prefix = P + manager.getSimpleName().replace('_', '.') + ".broadcast.";
        return new Host.Recorder(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_SAVED",
                prefix + "PLAYLIST_EXPANDED", prefix + "ERROR");
    }

    /** SAVE writes the current playlist, LOAD reads it back, EXPAND turns the feed into episodes and saves. */
    private void mainPath(Class<? extends Service> manager, java.util.function.Consumer<Playlist> setCurrent,
                          Supplier<Playlist> current) throws Exception {
        Host.Recorder recorder = recorder(manager);
        // The file is named after the class, for example Audio586533_PlaylistManager.json.
        String file = manager.getSimpleName() + ".json";
        setCurrent.accept(assets("Screen/list"));
        Host.run(request(manager, "SAVE").putExtra(E + "FILENAME", file));
        assertEquals("PLAYLIST_SAVED", recorder.actions().get(0));

        // Clearing the current playlist first proves that whatever LOAD leaves behind came from
        // the file.
        setCurrent.accept(null);
        // A zero maximum age is expected to load the file just saved, unlike the 10 ms limit in
        // staleOrMissingFilesAreNotLoaded.
        Host.run(request(manager, "LOAD").putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", recorder.actions().get(1));
        assertEquals("Screen/list", current.get().id);
        assertEquals("http://localhost:8765/stream", current.get().get(3).file);
        assertTrue(current.get().get(3).type.isLiveStream());

        // EXPAND reads the Audio586533 arrays, not the saved playlist, and saves to the same file
        // after expanding.
        Host.run(request(manager, "EXPAND").putExtra(E + "FILENAME", file).putExtra(E + "SAVE_AFTER_EXPANDING", true)
                .putExtra(E + "FILES_RES_ID", R.array.Audio586533_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio586533_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio586533_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio586533_track_types));
        // The first two entries come from SAVE and LOAD; EXPANDED is then followed by the save
        // that EXPAND itself makes.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", recorder.actions().toString());
        Playlist expanded = current.get();
        // The feed's two episodes come first, one.mp3 then two.mp3, followed by the arrays' other
        // tracks, so low_tone.wav lands at index 2.
        assertEquals(4, expanded.size());
        assertEquals("One", expanded.get(0).title);
        assertEquals(feed.url("/two.mp3"), expanded.get(1).file);
        assertTrue(expanded.get(1).isCacheable());
        assertEquals("low_tone.wav", expanded.get(2).file);
        // getFileStreamPath resolves the name in the app's private files directory. A non-zero
        // length shows that the save wrote data.
        assertTrue(Host.app().getFileStreamPath(file).length() > 0);
    }

    @Test
    public void audio586533ManagerSavesLoadsAndExpands() throws Exception {
        mainPath(Audio586533_PlaylistManager.class, Audio586533_PlaylistManager::setCurrentPlaylist,
                Audio586533_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio586534ManagerSavesLoadsAndExpands() throws Exception {
        mainPath(Audio586534_PlaylistManager.class, Audio586534_PlaylistManager::setCurrentPlaylist,
                Audio586534_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio586917ManagerSavesLoadsAndExpands() throws Exception {
        mainPath(Audio586917_PlaylistManager.class, Audio586917_PlaylistManager::setCurrentPlaylist,
                Audio586917_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        Host.Recorder recorder = recorder(Audio586533_PlaylistManager.class);
        // No MAX_AGE_MILLISECS is given; the file does not exist, so the status is NOT_FOUND.
        Host.run(request(Audio586533_PlaylistManager.class, "LOAD").putExtra(E + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

        Audio586533_PlaylistManager.setCurrentPlaylist(assets("Screen/list"));
        Host.run(request(Audio586533_PlaylistManager.class, "SAVE").putExtra(E + "FILENAME", "old.json"));
        // Sleeping 20 ms makes the file older than the 10 ms limit used next, so that load reports
        // STALE.
        Thread.sleep(20);
        Host.run(request(Audio586533_PlaylistManager.class, "LOAD").putExtra(E + "FILENAME", "old.json")
                .putExtra(E + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", recorder.last("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
    }

    @Test
    public void cancelEndsLoadingAndExpanding() throws Exception {
        Host.Recorder recorder = recorder(Audio586533_PlaylistManager.class);
        Audio586533_PlaylistManager.setCurrentPlaylist(assets("Screen/list"));
        Host.run(request(Audio586533_PlaylistManager.class, "SAVE").putExtra(E + "FILENAME", "list.json"));

        // Built and driven directly instead of through Host.run, so CANCEL, LOAD and EXPAND all
        // reach one instance in this order.
        Audio586533_PlaylistManager manager = Robolectric.buildService(Audio586533_PlaylistManager.class).create().get();
        // CANCEL arrives through onStartCommand before the handled work, and it is expected to end
        // both of the following requests.
        manager.onStartCommand(request(Audio586533_PlaylistManager.class, "CANCEL"), 0, 1);
        manager.onHandleIntent(request(Audio586533_PlaylistManager.class, "LOAD").putExtra(E + "FILENAME", "list.json"));
        manager.onHandleIntent(request(Audio586533_PlaylistManager.class, "EXPAND")
                .putExtra(E + "FILES_RES_ID", R.array.Audio586533_track_files));
        // Broadcasts are delivered only here. Index 0 is the earlier PLAYLIST_SAVED, so the
        // cancelled load and expand sit at 1 and 2.
        Host.idle();
        assertEquals("CANCELLED_LOADING", recorder.intents.get(1).getStringExtra(E + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", recorder.intents.get(2).getStringExtra(E + "STATUS"));
    }

    private static Playlist numbered(int size) {
        String[] files = new String[size];
        // The names f0, f1 and so on are reused as titles and descriptions, and every type is
        // "asset".
        for (int i = 0; i < size; i++) files[i] = "f" + i;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen/n", "n");
        String[] types = new String[size];
        java.util.Arrays.fill(types, "asset");
        return builder.setEntries(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // The list has three tracks, indexes 0 to 2. Each step starts from the index the previous
        // one left, so the order of calls matters.
        Playlist p = numbered(3);
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());           // off: stops after the last

        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());            // a manual next wraps
        p.previous();
        assertEquals(2, p.getCurrentIndex());            // previous wraps to the last

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());            // one track replays
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        // setCurrentIndex moves back to the last track, because the previous step left index 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());            // all tracks wraps
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        // With twenty tracks and current index 7, shuffle must keep 7 as current, and the next 19
        // COMPLETED advances must reach every other index once.
        Playlist p = numbered(20);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 19; i++) {
            p.next(Playlist.AdvanceReason.COMPLETED);
            seen.add(p.getCurrentIndex());
            order.append(p.getCurrentIndex()).append(',');
        }
        // Nineteen distinct indexes, none of them 7, means each other track was visited exactly
        // once.
        assertEquals(19, seen.size());
        assertFalse(seen.contains(7));
        // Rejects only the plain ascending order 8 to 19; any other order passes.
        assertFalse(order.toString().startsWith("8,9,10,11,12,13,14,15,16,17,18,19,"));   // not the sequential order
        // A twentieth COMPLETED advance, with repeat off, ends the playlist at -1.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void theIdMakesTheSamePlaylistAndAFeedAnExpandableOne() {
        Playlist a = assets("Screen/list");
        // Two playlists built separately with the same id count as the same; a different id or
        // null does not.
        assertTrue(a.isSamePlaylist(assets("Screen/list")));
        assertFalse(a.isSamePlaylist(assets("Other/list")));
        assertFalse(a.isSamePlaylist(null));
        // The Audio586533 arrays hold the feed that EXPAND turned into episodes, so they are
        // expandable; the Audio586917 arrays are not.
        assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio586533_track_types, R.array.Audio586533_track_files));
        assertFalse(Playlist.isExpandable(Host.app(), R.array.Audio586917_track_types, R.array.Audio586917_track_files));
    }
}
