/*
 * Runnable that shows the outer screen's track-info dialog for an item without fetched metadata.
 * It removes dialog 3, hides loading, resets the views, takes title and description from the item,
 * blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev781143.app1025426;

final class Audio586533ShowTrackTask implements Runnable {

    final Audio586533 outer;

    final AudioItem item;

    Audio586533ShowTrackTask(Audio586533 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideLoading();
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.setTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
