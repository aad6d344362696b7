/*
 * Writes one registered cache map per request on the IntentService worker thread, and reports
 * ERROR without writing when no map is registered under the name. Two helpers here are shared with
 * the other cache services: startForeground posts the download notification, and broadcast sends a
 * local broadcast that carries a request's extras. Both AudioCacheSaver and AudioCacheUpdater call
 * startForeground from onCreate.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files dir, then
 * broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so the service shows the download notification. */
    static void startForeground(Service service) {
        // All cache services use the same notification id, so they show a single notification.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    /** Sends action with the given intent's extras. */
    static void broadcast(Service service, String action, Intent extras) {
        Intent intent = new Intent(action);
        // Receivers whose filters list CATEGORY_DEFAULT need it on the intent to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras returns FILENAME and every other request extra to the receiver.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A name with no registered map gives ERROR and leaves the file untouched.
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast." + result, intent);
    }
}
