/*
 * Closes the progress dialog, fills the owner's track info fields from the item alone with artist,
 * album, year and shoutcast left blank, and shows the track info dialog.
 */
package com.mivorio.dev781143.app1025426;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio586917 owner;

    ShowTrackInfoRunnable(final Audio586917 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio586917.DIALOG_GETTING_TRACK_INFO);
        owner.hideLoading();
        // Views are reset before the fields are set.
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio586917.DIALOG_TRACK_INFO);
    }
}
