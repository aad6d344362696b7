/*
 * Robolectric tests for the Audio586534 screen, driven through the shared ScreenTest helpers
 * (open, row, choose, info) and the Host fixtures that run started services and wait on
 * conditions. They cover the list the playlist manager delivers, playing a tapped row through
 * Host.audioService, track info for an asset and for a stream, a failed status page that is
 * remembered, and a saved playlist that is loaded and then written again on stop. Many actions
 * only queue a service start, so Host.runStarted must run before the assertions that depend on it.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio586534Test extends ScreenTest<Audio586534> {

    @Override
    Class<Audio586534> screen() {
        return Audio586534.class;
    }

    /**
     * Reads the row_title text of the list row at the given position, using ScreenTest's row
     * helper.
     */
    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithTheRowsItsManagerExpandedAndPlaysATappedOne() throws Exception {
        open();
        assertEquals("Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Low tone", title(0));
        assertEquals("Stand-in radio", title(3));
        // An ordinary row's context menu offers exactly one entry, so adding a menu item breaks
        // this equality.
        assertEquals(java.util.Collections.singletonList("Track info"), Host.contextMenu(row(0)));

        row(1).performClick();
        // The tap only queues the service start; runStarted executes it so the audio service is
        // playing before the checks.
        Host.runStarted();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("High tone", Host.audioService.getCurrentItem().title);
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void aListThatArrivesWhileStoppedIsAskedForAgainOnStart() throws Exception {
        // Stops the activity right after setup, so the list delivered by the next runStarted
        // arrives while the screen is stopped; start must then ask for it again, and the second
        // runStarted delivers the rows.
        controller = Robolectric.buildActivity(Audio586534.class).setup().stop();
        activity = controller.get();
        Host.runStarted();
        controller.start();
        Host.runStarted();
        assertEquals("Low tone", title(0));
    }

    @Test
    public void trackInfoOfAnAssetAndOfAStream() throws Exception {
        // Maps every asset file descriptor to the same data source key, so metadata registered
        // once for that key applies to any asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        // Track info loads asynchronously, so await polls until the year field is filled. The
        // artist is null because no artist metadata was registered.
        Host.await(() -> "2026".equals(info(R.id.year_text)));
        assertEquals("Low tone", info(R.id.title_text));
        assertNull(info(R.id.artist_text));

        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> info(R.id.shoutcast_text) != null);
        assertTrue(info(R.id.shoutcast_text).contains("Peak listeners: 9"));
        // For a stream, the title view joins the row title and the current song from the status
        // page with a blank line; the comma checks that the song is not cut at a comma.
        assertEquals("Stand-in radio\n\nSong, with a comma", info(R.id.title_text));
    }

    @Test
    public void aStreamWhosePageFailedShowsOnlyItselfWithoutAskingAgain() throws Exception {
        // A page without status content makes the stream lookup fail, and the activity records the
        // stream URL as a bad page.
        statusPage = "<html><body>gone</body></html>";
        open();
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> "The local live stream".equals(info(R.id.description_text)));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("http://localhost:8765/stream", activity.lastBadPage);
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> activity.showingTrackInfo);
        // The second request reuses the recorded failure, so the status page was fetched only
        // once.
        assertEquals(1, statusRequests.get());
        assertEquals("Stand-in radio", activity.trackInfoTitle);
    }

    @Test
    public void theSavedPlaylistIsLoadedAndSavedAgainOnStop() throws Exception {
        // The builder id matches this screen's playlist, so the file saved below is the one the
        // screen's manager loads; the second entry is one whose track info fails, as asserted
        // later.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio586534/playlist_1025426_781143_586534", null);
        Audio586534_PlaylistManager.setCurrentPlaylist(builder.setEntries(new String[] {"low_tone.wav", "gone.wav"},
                new String[] {"Low tone", "Gone"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        Host.run(PlaylistTest.request(Audio586534_PlaylistManager.class, "SAVE")
                .putExtra(PlaylistTest.E + "FILENAME", "Audio586534_playlist.json"));
        File saved = Host.app().getFileStreamPath("Audio586534_playlist.json");
        open();
        assertEquals("Gone", title(1));
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);

        // Deleting the file first proves that the file found afterwards comes from the save run on
        // stop, not from the earlier SAVE request.
        assertTrue(saved.delete());
        controller.stop();
        Host.runStarted();
        assertTrue(saved.exists());
    }
}
