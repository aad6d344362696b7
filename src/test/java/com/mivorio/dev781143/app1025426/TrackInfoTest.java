/*
 * Checks the app's background work under Robolectric. AssetInfoTask and LocalInfoTask read tags
 * through a shadowed MediaMetadataRetriever and pass a TrackInfo to their listener, even when
 * reading fails. TrackDownloader reports a failure and then an empty track. SetRingtoneService
 * copies an asset into the media store and makes it the default sound for a given type, or
 * broadcasts an error. Each test calls Host.reset() first, and every asynchronous result is
 * awaited through Host.await before it is asserted.
 */
package com.mivorio.dev781143.app1025426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Extras and broadcast actions of SetRingtoneService are named by appending a word to this
     * prefix, for example P + "AUDIO_ITEM".
     */
    static final String P = "com.mivorio.dev781143.app1025426.SetRingtoneService.";

    /**
     * Every TrackInfo delivered so far, in the order the listeners got them, so a result's index
     * identifies its task.
     */
    final List<TrackInfo> infos = new ArrayList<>();
    /**
     * Holds Track objects from onTrackLoaded and "url reason" strings from onDownloadFailed, so
     * one list keeps the order of both callbacks.
     */
    final List<Object> downloads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * The shadow keys metadata by DataSource, so a task gets these tags only if it opens the same
     * descriptor, offset and length, or the same path.
     */
    private void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void tagsOfAssetsAndLocalFilesReachTheListener() throws Exception {
        AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio586917/low_tone.wav");
        tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        new AssetInfoTask(infos::add).execute(afd);
        Host.await(() -> infos.size() == 1);
        assertEquals("Generator", infos.get(0).artist);
        // No album was registered, so a missing tag must reach the listener as "" rather than
        // null.
        assertEquals("", infos.get(0).album);
        assertEquals("2026", infos.get(0).year);

        // The file need not exist, because the shadow answers by path alone.
        String path = new File(Host.app().getCacheDir(), "tone.wav").getPath();
        tags(DataSource.toDataSource(path));
        new LocalInfoTask(infos::add).execute(path);
        Host.await(() -> infos.size() == 2);
        assertEquals("Generator", infos.get(1).artist);

        AssetFileDescriptor broken = Host.app().getAssets().openFd("Audio586917/high_tone.wav");
        // Reading this source throws, yet the task must still call the listener, with empty
        // fields.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
                new IllegalArgumentException("unreadable"));
        new AssetInfoTask(infos::add).execute(broken);
        Host.await(() -> infos.size() == 3);
        assertEquals("", infos.get(2).artist);
    }

    private TrackDownloader.DownloadListener recording() {
        return new TrackDownloader.DownloadListener() {
            @Override
            public void onTrackLoaded(Track track) {
                downloads.add(track);
            }

            @Override
            public void onDownloadFailed(String url, int reason) {
                downloads.add(url + " " + reason);
            }
        };
    }

    @Test
    public void aPageThatIsNoStatusAndAnUnreachableHostFail() throws Exception {
        Host.Server server = new Host.Server().serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes());
        // The server has only /7.html, so /stream cannot be loaded: onDownloadFailed comes first
        // with reason -3, then onTrackLoaded with the shared Track.empty() instance, which is
        // compared by identity.
        new TrackDownloader(recording()).execute(server.url("/stream"));
        Host.await(() -> downloads.size() == 2);
        assertEquals(server.url("/stream") + " -3", downloads.get(0));
        assertTrue(downloads.get(1) == Track.empty());
        server.stop();

        // Port 1 on the loopback address is not listening, which gives reason -1, again followed
        // by the empty track.
        new TrackDownloader(recording()).execute("http://127.0.0.1:1/stream");
        Host.await(() -> downloads.size() == 4);
        assertEquals("http://127.0.0.1:1/stream -1", downloads.get(2));
        assertTrue(downloads.get(3) == Track.empty());
    }

    private Intent setRingtone(String file, int type) {
        AudioItem item = new AudioItem("Low tone", "", file, AudioItem.TrackType.ASSET);
        // AUDIO_FOLDER names the asset folder the file is read from, and RINGTONE_TYPE is a
        // RingtoneManager type.
        return new Intent(Host.app(), SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio586917").putExtra(P + "RINGTONE_TYPE", type);
    }

    @Test
    public void assetsBecomeRingtoneNotificationAndAlarmSounds() throws Exception {
        // actions() gives the recorded actions without the P prefix, in the order they arrived, so
        // index i is the broadcast from the i-th run.
        Host.Recorder recorder = new Host.Recorder(P + "RINGTONE_SET", P + "ERROR");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays are parallel: index i pairs a ringtone type with the folder and flag
        // column its row must get.
        for (int i = 0; i < 3; i++) {
            Host.run(setRingtone("low_tone.wav", types[i]));
            assertEquals("RINGTONE_SET", recorder.actions().get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[i]);
            Cursor row = Host.app().getContentResolver().query(uri, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The file behind DATA must have the full expected length, 4044 bytes.
            assertEquals(4044, new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length());
            // Only the flag of the chosen type is 1, so each run inserts its own row instead of
            // changing the previous one.
            for (int f = 0; f < 3; f++) {
                assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
        }
        // A missing asset must give an ERROR broadcast as the fourth action and leave no media row
        // with that name.
        Host.run(setRingtone("missing.wav", RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", recorder.actions().get(3));
        Cursor rows = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"missing.wav"}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
