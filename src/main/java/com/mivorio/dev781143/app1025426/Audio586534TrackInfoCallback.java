/*
 * Fills the outer screen's track-info fields when a metadata lookup finishes, then shows dialog 2
 * after removing dialog 3. Title and description always come from the item, and shoutcast is
 * always blank.
 */
package com.mivorio.dev781143.app1025426;

final class Audio586534TrackInfoCallback implements TrackInfoListener {

    final Audio586534 outer;

    final AudioItem item;

    Audio586534TrackInfoCallback(Audio586534 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.hideLoading();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoViews();
        outer.showDialog(2);
    }
}
