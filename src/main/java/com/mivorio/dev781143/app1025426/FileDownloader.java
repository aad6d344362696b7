/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * and reports each stage through local broadcasts that carry the request's extras. onStartCommand
 * runs on the main thread and handles cancel intents at once, instead of waiting behind the
 * download in the queue. It matches a cancel against the fromUri and timestamp of the running
 * request and sets the shared volatile cancelled flags. Progress flows from UrlDownloader into
 * ProgressTracker, whose onProgress return value passes cancellation back into the download.
 * broadcastManager must be set in onCreate before any broadcast is sent.
 */
package com.mivorio.dev781143.app1025426;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written by the worker thread for the request being handled and read on the main thread to
     * match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * the CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; setting its cancelled flag is how a cancel reaches the running
     * transfer.
     */
    volatile ProgressTracker progressTracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists and overwrite is false. Returns
     * null for null arguments or after an IOException, which has already been reported as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // For a directory target the file name comes from the URL; a URL ending in /report.pdf
        // saved to /sdcard/Download usually gives /sdcard/Download/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }

        // An existing file is returned untouched, so the caller still sends DOWNLOADED but no
        // DOWNLOADING or PROGRESS is sent.
        if ((!overwrite) && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            // keep the Wi-Fi radio awake while the download runs
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock no
                // matter how acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }

            String toPathString = toFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            // Put after the copied extras so the URI and resolved absolute path override any
            // values of the same name.
            downloadingIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", toPathString);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field before the transfer starts, so a cancel arriving meanwhile can
            // flag this tracker.
            progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));

            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on every exit from the try, including runtime exceptions thrown by the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Copies every extra of the given intent, then sets FROM_URI to the URI being cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev781143.app1025426.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread sees these flags at its next progress
        // report, and onHandleIntent then broadcasts CANCELLED.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued behind the download, it is no request.
        if ("com.mivorio.dev781143.app1025426.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
        // A TIMESTAMP of 0 means the request has none, which makes any cancel timestamp match it;
        // OVERWRITE defaults to true.
        timestamp = intent.getLongExtra("com.mivorio.dev781143.app1025426.extra.TIMESTAMP", 0l);
        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev781143.app1025426.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.OVERWRITE", true);

        // A request missing either value gets an ERROR broadcast and no download.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the null result, so a cancelled request reports CANCELLED even after an
        // ERROR or a completed file. A request cancelled in onStartCommand gets a second CANCELLED
        // here.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result here means ERROR was already broadcast.
        if (f == null) {
            return;
        }

        Intent downloadedIntent = new Intent();

        String path = f.getAbsolutePath();
        downloadedIntent.setAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be blocked in a download, so a cancel
        // takes effect without queuing.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev781143.app1025426.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
                long newTimestamp = intent.getLongExtra("com.mivorio.dev781143.app1025426.extra.TIMESTAMP", 0l);
                // a cancel request older than the running download is ignored
                boolean useThis = (newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp);

                // A null URI cancels whatever is running; an empty one cancels nothing. Otherwise
                // it must equal the current URI and pass the timestamp test. With a running
                // timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or 0 cancels.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && useThis)) {
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }

            }
        }

        // Cancel intents still enter the work queue, where onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns UrlDownloader progress callbacks into PROGRESS broadcasts and answers each with the
     * current cancel state.
     */
    private final class ProgressTracker implements UrlDownloader.ProgressListener {

        private String fromUri;
        private Intent intent;

        /**
         * Stays 0 until setContentLength is called, so early reports carry a total of 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long bytesProcessed) {
            // Once cancelled, no more PROGRESS broadcasts are sent, but true keeps being returned.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PROGRESS_BYTES", bytesProcessed);
                progressIntent.putExtra("com.mivorio.dev781143.app1025426.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setContentLength(long contentLength) {
            totalBytes = contentLength;
        }

        // report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // For 100 MB, 5% is 5,242,880 bytes, which beats the 2,097,152 floor. For 10 MB, 5% is
            // 524,288, so the floor applies. An unknown total of 0 also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

}
