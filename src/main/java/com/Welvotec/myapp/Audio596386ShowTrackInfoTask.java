package com.Welvotec.myapp;

/**
 * Shows the track info dialog from the item alone, with no ID3 or Shoutcast data.
 */
final class Audio596386ShowTrackInfoTask implements Runnable {
    Audio596386ShowTrackInfoTask(Audio596386 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cleanTrackInfo();
        // setArtView runs here before the fields are filled, unlike in the ID3 callback.
        owner.setArtView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.createTrackTitle();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio596386 owner;
    private final AudioItem item;
}
