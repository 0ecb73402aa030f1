/*
 * A Runnable that closes the progress dialog and shows the track-info dialog with only the item's
 * title and description, leaving the artist, album, year and shoutcast fields empty.
 */
package com.Welvotec.myapp;

final class Audio596387ShowTrackInfoTask implements Runnable {
    Audio596387ShowTrackInfoTask(Audio596387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio596387.DIALOG_GETTING_TRACK_INFO);
        owner.cleanTrackInfo();
        // Unlike the ID3 callback, this refreshes the art view before the fields are filled.
        owner.setArtView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio596387.DIALOG_TRACK_INFO);
    }

    private final Audio596387 owner;
    private final AudioItem item;
}
