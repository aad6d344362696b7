/*
 * Robolectric tests that drive AudioService directly through onStartCommand with its own action
 * strings and read the broadcasts it sends through a Host.Recorder. ShadowMediaPlayer's create
 * listener collects each player the service makes, so a player's data source can be inspected.
 * Idling the main looper for some milliseconds advances playback by that amount. The tests cover
 * the controls, the end of a track under each repeat mode, streams, resuming a cached track, time
 * formatting, player errors, and autoplay that first waits for a playlist load.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix on which the service's action, extra and broadcast names are built.
     */
    static final String P = "com.mivorio.dev781143.app1025426.";

    AudioService service;
    Host.Recorder recorder;
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player the
     * service made.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Must be set before the service is created, or players made during creation would be
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Collects the four broadcast kinds that states() and recorder.last read back.
        recorder = new Host.Recorder(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
    }

    /**
     * Every command carries a track index; Host.idle then runs the posted player work and
     * broadcasts.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        Host.idle();
    }

    /**
     * Joins STATE_CHANGED values in order, for example "Preparing Playing", then clears the
     * recorder so that the next call sees only newer broadcasts; the tests rely on this clearing.
     */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent i : recorder.intents) {
            if (i.getAction().endsWith("STATE_CHANGED")) s.append(i.getStringExtra(P + "extra.STATE")).append(' ');
        }
        recorder.intents.clear();
        return s.toString().trim();
    }

    /**
     * Under the shadow player, idling the main looper advances playback by this many milliseconds,
     * so 300 ms gives position 300.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetAndFollowsTheControls() {
        service.setPlaylist(PlaylistTest.assets("Audio586917/list"));
        send(service.getPlayAction(), 1);
        assertEquals("High tone", recorder.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Preparing Playing", states());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        playFor(300);
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(600);
        Host.idle();
        assertEquals(600, service.getCurrentPosition());
        assertEquals(600, recorder.last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Resuming after a pause goes straight to Playing without Preparing, and the position
        // stays at 600.
        assertEquals("Paused Playing", states());
        assertEquals(600, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        send(service.getPrevAction(), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("High tone", service.getCurrentItem().title);
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        Playlist playlist = PlaylistTest.assets("Audio586917/list");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        // 1100 ms passes the 1000 ms end once; under ONE_TRACK the same index restarts, which
        // gives two Preparing and Playing pairs.
        playFor(1100);
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("Preparing Playing Preparing Playing", states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the end of index 3 wraps to index 0 and playback continues.
        playFor(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        playFor(1100);
        assertTrue(service.isStopped());
        // With repeat off, the end of the track stops playback and clears the index to -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aStreamPlaysFromTheNetwork() throws Exception {
        service.setPlaylist(PlaylistTest.assets("Audio586917/list"));
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        // A stream entry's URL is handed to the player as its data source.
        assertEquals(DataSource.toDataSource("http://localhost:8765/stream"), players.get(0).getDataSource());
    }

    @Test
    public void aCachedTrackResumesWhereItWasPausedUnlessAutoResumeIsOff() throws Exception {
        Playlist playlist = PlaylistTest.assets("Audio586917/list");
        String remote = playlist.get(2).file;
        File cached = new File(Host.app().getCacheDir(), "remote.wav");
        new FileOutputStream(cached).close();
        // Builds the map in memory and registers it under the file name the service looks up.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(remote, cached.getPath());
        // Because the item is pinned with a path, the service plays the local file and records
        // progress on the item.
        cache.setPinned(remote, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        playFor(400);
        send(service.getPauseAction(), 0);
        // Pausing stores the 400 ms position as the item's progress.
        assertEquals(400, cache.getItem(remote).progress);

        // Playing index 0 and then index 2 switches away and back, so the 400 ms resume comes from
        // the stored progress rather than from a paused player.
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 2);
        assertEquals(400, service.getCurrentPosition());
        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 2);
        assertEquals(0, service.getCurrentPosition());
        // With auto resume off, playing past the end leaves the stored progress at 0.
        playFor(1100);
        assertEquals(0, cache.getItem(remote).progress);
    }

    @Test
    public void timesShowMinutesAndFromAnHourHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // Milliseconds are cut down to whole seconds: 65999 ms is 65 s, shown as 1:05; 3665000 ms
        // is 1 h 1 min 5 s; -1 gives 0:00.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    @Test
    public void aPlayerErrorIsBroadcast() {
        // Every player gets 1000 ms of media with an error scheduled at 100 ms, with codes 1 and
        // -1004, which appear in the broadcast message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        service.setPlaylist(PlaylistTest.assets("Audio586917/list"));
        send(service.getPlayAction(), 0);
        playFor(200);
        assertTrue(service.isStopped());
        assertEquals("Playback error (1, -1004)", recorder.last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void autoplayWaitsForTheManagerToLoadThePlaylist() throws Exception {
        // Saves a playlist through the manager so that the load intent below has a file to read.
        Audio586533_PlaylistManager.setCurrentPlaylist(PlaylistTest.assets("Audio586917/list"));
        Host.run(PlaylistTest.request(Audio586533_PlaylistManager.class, "SAVE")
                .putExtra(PlaylistTest.E + "FILENAME", "Audio586533_playlist.json"));
        Intent load = Audio586533_PlaylistManager.createLoadIntent(Host.app(), "Audio586533_playlist.json");
        // The play command names a playlist id the service does not hold and carries a
        // PendingIntent that loads it; the service stays stopped until that load runs.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio586917/list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(service.isStopped());
        // Running the started load delivers the playlist, and the waiting play then starts at
        // index 1.
        Intent started = Host.runNextStarted();
        assertEquals(load.getAction(), started.getAction());
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Audio586917/list", service.getPlaylist().id);
    }
}
