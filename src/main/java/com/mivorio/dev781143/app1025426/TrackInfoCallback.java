/*
 * Closes the progress dialog and shows the track info dialog with the item's title and
 * description, taking artist, album and year from the TrackInfo.
 */
package com.mivorio.dev781143.app1025426;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio586917 owner;

    TrackInfoCallback(final Audio586917 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(Audio586917.DIALOG_GETTING_TRACK_INFO);
        owner.hideLoading();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoViews();
        owner.showDialog(Audio586917.DIALOG_TRACK_INFO);
    }
}
