package com.mivorio.dev781143.app1025426;

/**
 * Shows only the item's title and description; artist, album, year and shoutcast are always
 * blanked. The fields are set before showDialog(2).
 */
final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio586917 owner;

    ShowTrackInfoRunnable(final Audio586917 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.showTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAudioItems();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
