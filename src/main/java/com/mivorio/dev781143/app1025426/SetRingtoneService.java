/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound type from extras named under PREFIX. It opens the source with open,
 * writes it into the public folder for that type with copy, registers it in MediaStore and makes
 * it the system default. Any IOException or RuntimeException falls through to an ERROR broadcast,
 * and success sends RINGTONE_SET; both are sent locally with the default category.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset, a
 * local file or the cached copy of a remote one) to the public folder for that sound, adds it to
 * MediaStore and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys and the broadcast actions, so senders and receivers must build
     * them the same way.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1025426.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm also lands
        // in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The name is whatever follows the last slash, or the whole string when there is none;
            // for example, "a/b.mp3" gives "b.mp3".
            String name = item.file.substring(item.file.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The MIME type comes from the name's extension through MimeTypeMap, and is null when
            // the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Only the flag that matches the type is true, so MediaStore lists the file under that
            // one kind of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            // the source opens first, so that a track that can't be read leaves no MediaStore row
            InputStream in = open(item, folder);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public folder and hands out its stream
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Older releases take a real file path. The copy is written first, and its path
                // goes into DATA before the insert; an existing file of the same name is
                // overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // The MediaStore uri, not the file path, becomes the default. The call needs
            // permission to write system settings; without it the call throws, and the catch below
            // turns that into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The action is PREFIX followed by the result word, for example PREFIX + "ERROR", so a
        // receiver registers for both actions.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from folder + "/" + file; the test passes the screen's name,
        // "Audio586533", as the folder.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.file);
        }
        // a remote track's cached copy, or a local file
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        // A track the cache holds is read from its cached path; anything else is opened as a local
        // file path.
        return new FileInputStream(cache != null && cache.isCached(item.file) ? cache.getPath(item.file) : item.file);
    }

    /**
     * copy closes both streams even when a read or write fails, so callers hand it ownership of
     * each.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream; a zero-byte read simply loops again.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
