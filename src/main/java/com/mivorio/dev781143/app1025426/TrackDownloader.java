/*
 * Works in two steps. doInBackground fetches and parses the page, recording the url and a failure
 * code in fields, and onPostExecute reads those fields to call the listener. A failure yields
 * Track.empty(), which onTrackLoaded still receives after onDownloadFailed.
 */
package com.mivorio.dev781143.app1025426;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's Shoutcast v1 page, /7.html:
 * {@code <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>}.
 */
public class TrackDownloader extends InfoFetchTask<String, Track> {

    public interface DownloadListener {
        void onTrackLoaded(Track track);

        /** reason: -1 the page could not be read, -3 it is not a status page. */
        void onDownloadFailed(String url, int reason);
    }

    private final DownloadListener listener;
    private String streamUrl;
    /**
     * Stays 0 while the fetch and the parse succeed; otherwise it holds the reason code passed to
     * onDownloadFailed.
     */
    private int failure;

    public TrackDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            // Resolving an absolute path against the stream url keeps the scheme, host and port
            // and replaces the path. For example, a stream under /live on port 8000 gives /7.html
            // on the same host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Shoutcast servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = -1;
            return Track.empty();
        }
        // Stripping the tags leaves the comma list, and the limit of 7 keeps later commas in the
        // title. For example, "3,1,4,100,5,128,Song, with a comma" gives the title "Song, with a
        // comma".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            Track track = new Track();
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            track.songTitle = fields[6].trim();
            return track;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            failure = -3;
            return Track.empty();
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        // The failure is reported first and the track second, so listeners get onTrackLoaded
        // either way.
        if (failure != 0) {
            listener.onDownloadFailed(streamUrl, failure);
        }
        listener.onTrackLoaded(track);
    }
}
