/*
 * Download callback bound to one item: a loaded track is passed with that item to
 * outer.showTrackInfo.
 */
package com.mivorio.dev781143.app1025426;

final class Audio586533TrackDownloadListener implements TrackDownloader.DownloadListener {

    final Audio586533 outer;

    final AudioItem item;

    Audio586533TrackDownloadListener(Audio586533 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        outer.showTrackInfo(item, track);
    }

    @Override
    public final void onDownloadFailed(String url, int reason) {
        // Only reasons -1 and -3 store the failing url in lastBadPage; every other code is
        // ignored.
        switch (reason) {
            case -1:
            case -3:
                outer.lastBadPage = url;
                break;
        }
    }
}
