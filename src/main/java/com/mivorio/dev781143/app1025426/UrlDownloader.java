/*
 * download runs on the calling thread. It opens the connection and rejects HTTP errors and listed
 * MIME types before creating any file. It then copies the body into dest while the listener counts
 * bytes and may stop the copy. The connection is always disconnected, and dest is deleted when the
 * copy is stopped or fails.
 */
package com.mivorio.dev781143.app1025426;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url into a file over HttpURLConnection, reporting progress as it goes.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean onProgress(long bytesProcessed);

        void setContentLength(long contentLength);

        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * A stopped or failed download leaves no file behind. Throws IOException for an HTTP error,
     * an unacceptable MIME type or a broken transfer.
     */
    public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above throw before dest is opened, so an existing file stays
            // untouched.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters such as charset are dropped and the type is lower-cased before the
                // lookup. For example, "Audio/MPEG; charset=x" matches "audio/mpeg", so the
                // collection must hold lower-case entries.
                String mime = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime);
                }
            }
            // getContentLength returns -1 when the server sends no length.
            listener.setContentLength(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // A report comes once the total passes each mark. With an interval of 65536, the
                // first report comes on the read that reaches 65536 bytes, and the next mark is
                // that total plus 65536.
                long nextReport = listener.getProgressInterval();
                int n;
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        // A true answer ends the loop before the next read, and finally then
                        // deletes the partial file.
                        stopped = listener.onProgress(total);
                        nextReport = total + listener.getProgressInterval();
                    }
                }
            } catch (IOException e) {
                // Marking the failure as stopped makes finally delete the partial file before the
                // exception goes on.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
