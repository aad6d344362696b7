/*
 * Robolectric tests for the Audio586917 player screen, which has a list, transport controls, a
 * seek bar, shuffle and repeat indicators and a context menu on each row. Each test opens the
 * screen through ScreenTest and acts on rows or options. It then runs the services the action
 * started, with Host.runStarted, or waits with Host.await. Only after that does it check the audio
 * service, shared preferences, toasts or started intents. The longer scenarios shared with other
 * screens come from ScreenTest helpers such as pauseThenPlayNextPreviousAndStop,
 * goToCurrentTrackScrollsTo and rowFollowsItsDownloadAndDeletion.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio586917Test extends ScreenTest<Audio586917> {

    @Override
    Class<Audio586917> screen() {
        return Audio586917.class;
    }

    @Test
    public void opensWithTheRowsOfItsArraysAndGoesUpToItsParent() throws Exception {
        open();
        assertEquals("Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Stand-in radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Up navigation must be enabled, and selecting home must start Audio586533 as the parent
        // screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Audio586533.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        row(0).performClick();
        Host.runStarted();
        assertEquals("Low tone", text(R.id.track_title));
        // The first asset lasts 1000 ms, so the total time reads 0:01 in minutes and seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar listener as a user drag (fromUser true) to 700. After idling, the
        // position is at least 700, because playback may have moved on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        Host.idle();
        assertTrue(Host.audioService.getCurrentPosition() >= 700);

        pauseThenPlayNextPreviousAndStop();
    }

    @Test
    public void shuffleRepeatAndShare() throws Exception {
        open();
        // The playback modes are kept in the AudioActivity preferences file under the package
        // prefix and are read back after each click or menu option.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The first repeat click switches to repeating the current track, which the repeat-one
        // drawable confirms.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Share needs a current item, so row 2 is played first; the shared text is the title
        // followed by the track's remote URL.
        row(2).performClick();
        Host.runStarted();
        option(R.id.share);
        assertEquals("Listening to Remote tone http://localhost:8765/audio/low_tone.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Share from a row's context menu also starts an ACTION_SEND intent.
        choose(1, R.string.audio_context_menu_share);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesRecreation() throws Exception {
        // As in the Audio586534 test, every asset descriptor maps to one key, so the album
        // metadata applies to row 1.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        open();
        choose(1, R.string.audio_context_menu_track_info);
        Host.await(() -> "Tones".equals(info(R.id.album_text)));
        assertEquals("High tone", info(R.id.title_text));
        assertNull(info(R.id.artist_text));

        // The loaded track info, including whether it is being shown, must carry over into the new
        // activity instance.
        controller.recreate();
        activity = controller.get();
        assertEquals("Tones", activity.trackInfoAlbum);
        assertEquals("A short 660 Hz tone", activity.trackInfoDescription);
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAStreamAndOfAFailingPage() throws Exception {
        open();
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> info(R.id.shoutcast_text) != null);
        assertTrue(info(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // A body that is not a status line makes parsing fail, which leaves the stream text empty
        // and records the URL as bad HTML.
        statusPage = "not a status line";
        choose(3, R.string.audio_context_menu_track_info);
        Host.await(() -> "".equals(activity.trackInfoShoutcast));
        assertEquals("http://localhost:8765/stream", activity.lastBadHtml);
        choose(3, R.string.audio_context_menu_track_info);
        Host.idle();
        // There are three choices but only two requests: after the failed parse, the third choice
        // does not fetch the page again.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void soundsAreSetFromTheContextMenu() throws Exception {
        // Setting a sound needs mounted storage, a GSM phone type, the write-settings app op and
        // storage permission; all are granted so that the service gets started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each entry starts the set-ringtone service with the row's item, this screen's folder
        // name and the matching RingtoneManager type.
        for (int i = 0; i < 3; i++) {
            choose(0, titles[i]);
            Intent started = shadowOf(Host.app()).getNextStartedService();
            assertEquals("Low tone", ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals("Audio586917", started.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        }
        // A live stream row is refused with a toast, and no service is started for it.
        choose(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheAndPlaybackEntriesOfTheContextMenu() throws Exception {
        open();
        String remote = "http://localhost:8765/audio/low_tone.wav";
        // Looks up the cache the screen uses by its file name, so download state can be checked
        // directly.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        choose(2, R.string.audio_context_menu_download);
        Host.runStarted();
        assertTrue(cache.isCached(remote));
        String path = cache.getPath(remote);
        choose(2, R.string.audio_context_menu_delete_download);
        // Deleting unpins the item asynchronously, so the test waits for that before checking that
        // the file is gone.
        Host.await(() -> !cache.getItem(remote).pinned);
        assertFalse(new File(path).exists());

        choose(2, R.string.audio_context_menu_download_and_play);
        Host.runStarted();
        assertEquals("Remote tone", Host.audioService.getCurrentItem().title);
        // Download-and-play plays the cached copy, so the service is not streaming.
        assertFalse(Host.audioService.isStreaming());
        choose(2, R.string.audio_context_menu_pause);
        Host.runStarted();
        assertTrue(Host.audioService.isPaused());
        choose(2, R.string.audio_context_menu_play);
        Host.runStarted();
        // Plays for 400 ms so that the rewind visibly moves the position back below 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        choose(2, R.string.audio_context_menu_rewind);
        assertTrue(Host.audioService.getCurrentPosition() < 100);
        choose(2, R.string.audio_context_menu_stop);
        Host.runStarted();
        assertTrue(Host.audioService.isStopped());

        choose(2, R.string.audio_context_menu_delete_download);
        Host.await(() -> !cache.getItem(remote).pinned);
        choose(2, R.string.audio_context_menu_download);
        // Clears the queued download start so that the next started service read is the cancel
        // request.
        shadowOf(Host.app()).clearStartedServices();
        choose(2, R.string.audio_context_menu_cancel_download);
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(Host.app()).getNextStartedService().getAction());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        // Runs the shared scroll scenario with row 3, the stream row, as its target.
        goToCurrentTrackScrollsTo(3);
    }

    @Test
    public void aRowFollowsItsDownloadAndItsDeletion() throws Exception {
        // Row 2 is the remote, downloadable track in this screen's list.
        rowFollowsItsDownloadAndDeletion(2);
    }
}
