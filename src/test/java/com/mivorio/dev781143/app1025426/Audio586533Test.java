/*
 * Robolectric tests of the Audio586533 screen, built on ScreenTest. Each test opens the activity
 * and drives rows, buttons, menu options and context-menu entries. It then checks views, toasts,
 * started activities and services, the cache map and the audio service's state. Some tests start
 * from a saved playlist that holds a live stream; its track info depends on the status page that
 * statusPage and statusAnswer shape. The last two tests hand a row index to shared checks.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Audio586533Test extends ScreenTest<Audio586533> {
    /**
     * The unique id given to the playlist that openSaved builds and saves.
     */
    static final String ID = "Audio586533/playlist_1025426_781143_586533";

    @Override
    Class<Audio586533> screen() {
        return Audio586533.class;
    }

    /** Opens the screen on a saved playlist that holds a live stream (the Audio586917 arrays). */
    private void openSaved() throws Exception {
        // The playlist is made current and saved under Audio586533_playlist.json through a SAVE
        // request before the screen opens.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.uniqueId = ID;
        Audio586533_PlaylistManager.setCurrentPlaylist(builder.withTracks(Host.app(), R.array.Audio586917_track_files,
                R.array.Audio586917_track_titles, R.array.Audio586917_track_descriptions, R.array.Audio586917_track_types).build());
        Host.run(PlaylistTest.request(Audio586533_PlaylistManager.class, "SAVE")
                .putExtra(PlaylistTest.E + "FILENAME", "Audio586533_playlist.json"));
        open();
    }

    @Test
    public void opensWithItsRowsAndRefreshExpandsThroughItsManager() throws Exception {
        // A fresh screen shows the play button and no track, lists the feed's rows from "One" to
        // "High tone", and has written Audio586533_playlist.json.
        open();
        assertEquals("Podcast", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("One", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("First", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("High tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(Host.app().getFileStreamPath("Audio586533_playlist.json").exists());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Refresh puts an action view on its item until the started work has run, and the
        // expansion leaves four rows.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh));
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        Host.runStarted();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        // Tapping row 2 starts "Low tone". Its row state reads "Playing", and the total time shows
        // its one second as "0:01".
        row(2).performClick();
        Host.runStarted();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", ((TextView) row(2).findViewById(R.id.row_state)).getText().toString());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user seek to 500 ms moves the player there. The current-time label still shows "0:00",
        // because TimeFormatter floors 500 ms to zero seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertTrue(Host.audioService.getCurrentPosition() >= 500);
        assertEquals("0:00", text(R.id.time_current));

        pauseThenPlayNextPreviousAndStop();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusShareAndStop() throws Exception {
        open();
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // The screen stores its modes as enum names in the preferences named P + "AudioActivity",
        // and the test reads them back from there.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Each press moves repeat on by one state: one track with the repeat-one icon, then all
        // tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The options menu sets the same preferences as the buttons.
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // With nothing playing, go-to-current only shows a toast. Sharing the screen sends plain
        // text, and sharing row 0 adds its title and url.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(0, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to One " + server.url("/one.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop in the options menu ends a track started by tapping row 3.
        row(3).performClick();
        Host.runStarted();
        option(R.id.stop);
        assertTrue(Host.audioService.isStopped());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // The metadata shadow keys its tags by data source, so every asset descriptor is mapped to
        // "asset", which is given an artist tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        open();
        choose(2, R.string.audio_context_menu_track_info);
        // The tags load in the background, so the test waits for the artist before reading the
        // other fields; the album, never set, reads as null.
        Host.await(() -> "Generator".equals(info(R.id.artist_text)));
        assertEquals("Low tone", info(R.id.title_text));
        assertEquals("A short 440 Hz tone", info(R.id.description_text));
        assertNull(info(R.id.album_text));

        // After recreation, the activity still holds the artist and the flag for the open dialog,
        // and no track is playing.
        controller.recreate();
        activity = controller.get();
        Host.runStarted();
        assertEquals("Generator", activity.trackInfoArtist);
        assertTrue(activity.showingTrackInfo);
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAndAFailingPageOnlyOnce() throws Exception {
        // Row 3 is the live stream. Its status page reports listeners and a title that contains a
        // comma, which must survive TrackDownloader's seven-field split.
        openSaved();
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> info(R.id.shoutcast_text) != null);
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
        assertTrue(info(R.id.title_text).endsWith("Song, with a comma"));
        ShadowDialog.getLatestDialog().dismiss();

        // A page without the status list makes the parse fail, so only the stream's own title
        // remains and the status text is "".
        statusPage = "<html><body>Not here</body></html>";
        // Robolectric prepares a managed dialog only when it creates it, so the fields are read
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> "Stand-in radio".equals(activity.trackInfoTitle));
        assertEquals("", activity.trackInfoShoutcast);
        // A third request for the same stream leaves the request count at 2, so the failing page
        // is fetched only once, and the screen stays open.
        choose(3, R.string.audio_context_menu_track_info);
        Host.idle();
        assertEquals(2, statusRequests.get());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheProgressDialogEndsTheFetch() throws Exception {
        openSaved();
        // The latch holds the status answer back, so the progress dialog is still showing when it
        // is cancelled.
        statusAnswer = new CountDownLatch(1);
        choose(3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        progress.cancel();
        Host.idle();
        // The answer is released after the cancel, and the sleep lets the fetch finish. No new
        // dialog replaces the cancelled one, and the info flag stays off.
        statusAnswer.countDown();
        Thread.sleep(200);
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void soundsAreSetThroughTheirPermissions() throws Exception {
        // The sounds need mounted storage and a phone that can ring, so the GSM type is set first;
        // with PHONE_TYPE_NONE the ringtone entry disappears, as the last check shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        openSaved();

        // With writing settings refused, confirming the dialog opens the system settings screen.
        // On return with the mode allowed, the screen asks for external storage and, once that is
        // granted, starts SetRingtoneService.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // In the saved playlist, row 0 is "Low tone"; the folder is the screen's name and the type
        // is ringtone.
        assertEquals("Low tone", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio586533", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        // With both permissions now held, the notification and alarm entries of row 1 start the
        // service at once, each with its own type.
        choose(1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(Host.app()).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM,
                shadowOf(Host.app()).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        // A live stream can't become a sound, so choosing it only shows a toast.
        choose(3, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Host.contextMenu(row(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
    }

    /** Opens the screen and downloads the feed's first episode through its context menu. */
    private String openAndDownloadTheFirstEpisode() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_download);
        Host.runStarted();
        return server.url("/one.mp3");
    }

    @Test
    public void cacheAndPlaybackEntriesOfTheContextMenu() throws Exception {
        String one = openAndDownloadTheFirstEpisode();
        // The cache map behind "audio_cache.dat" holds the episode. Deleting the download unpins
        // the entry and removes its file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(cache.isCached(one));
        String path = cache.getPath(one);
        choose(0, R.string.audio_context_menu_delete_download);
        Host.await(() -> !cache.getItem(one).pinned);
        assertFalse(new File(path).exists());

        // Download-and-play on row 1 plays "Two" from its downloaded copy rather than as a stream.
        choose(1, R.string.audio_context_menu_download_and_play);
        Host.runStarted();
        assertTrue(Host.audioService.isPlaying());
        assertEquals("Two", Host.audioService.getCurrentItem().title);
        assertFalse(Host.audioService.isStreaming());

        // A download started by hand puts row 0 in progress, so its menu offers cancel, which
        // sends the downloader's CANCEL action.
        Host.cacheService.download(one, false, false, null);
        shadowOf(Host.app()).clearStartedServices();
        choose(0, R.string.audio_context_menu_cancel_download);
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(Host.app()).getNextStartedService().getAction());

        // Row 3's play, pause and play entries walk through groups 14, 16 and 15 of addActions as
        // the row becomes current, then paused.
        choose(3, R.string.audio_context_menu_play);
        Host.runStarted();
        assertEquals("High tone", Host.audioService.getCurrentItem().title);
        choose(3, R.string.audio_context_menu_pause);
        Host.runStarted();
        assertTrue(Host.audioService.isPaused());
        choose(3, R.string.audio_context_menu_play);
        Host.runStarted();
        assertTrue(Host.audioService.isPlaying());
        // After 400 ms of playback, rewind puts the position back under 100 ms; stop then ends
        // playback.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        choose(3, R.string.audio_context_menu_rewind);
        assertTrue(Host.audioService.getCurrentPosition() < 100);
        choose(3, R.string.audio_context_menu_stop);
        Host.runStarted();
        assertTrue(Host.audioService.isStopped());
    }

    /**
     * Makes the shadow ConnectivityManager report a connected network of the given type.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void theCacheTaskKeepsDownloadsPinnedOnWifiOnly() throws Exception {
        String one = openAndDownloadTheFirstEpisode();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A finished download is pinned. Restarting the screen on mobile data unpins it, and on
        // Wi-Fi pins it again with the state still DOWNLOADED.
        assertTrue(cache.getItem(one).pinned);

        network(ConnectivityManager.TYPE_MOBILE);
        controller.stop().start();
        Host.await(() -> !cache.getItem(one).pinned);
        network(ConnectivityManager.TYPE_WIFI);
        controller.stop().start();
        Host.await(() -> cache.getItem(one).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(one).state);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        goToCurrentTrackScrollsTo(3);
    }

    @Test
    public void aRowFollowsItsDownloadAndItsDeletion() throws Exception {
        rowFollowsItsDownloadAndDeletion(0);
    }
}
