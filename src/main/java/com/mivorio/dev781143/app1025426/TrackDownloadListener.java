package com.mivorio.dev781143.app1025426;

/**
 * Forwards a downloaded track to the owner's item; on failure codes -3 and -1 the page's url is
 * kept in owner.lastBadHtml, and other codes are ignored.
 */
final class TrackDownloadListener implements TrackDownloader.DownloadListener {

    final AudioItem item;
    final Audio586917 owner;

    TrackDownloadListener(final Audio586917 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final Track track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onDownloadFailed(final String url, final int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
