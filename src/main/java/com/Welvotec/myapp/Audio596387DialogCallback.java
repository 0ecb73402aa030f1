/*
 * Callback for an ID3 lookup that fills the owning screen's track-info fields and then opens its
 * track-info dialog. The title and description always come from the audio item.
 */
package com.Welvotec.myapp;

final class Audio596387DialogCallback implements Id3TagListener {
    Audio596387DialogCallback(Audio596387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(Id3Tag id3) {
        // The progress dialog is dismissed before the track info dialog is shown.
        owner.removeDialog(Audio596387.DIALOG_GETTING_TRACK_INFO);

        owner.cleanTrackInfo();

        owner.trackInfoTitle = item.title;

        // With no tag, artist, album and year are set to empty strings; the shoutcast field is
        // always cleared.
        if (id3 != null) {
            owner.trackInfoArtist = id3.artist;
            owner.trackInfoAlbum = id3.album;
            owner.trackInfoYear = id3.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The art view is refreshed only after every field has been set.
        owner.setArtView();
        owner.showDialog(Audio596387.DIALOG_TRACK_INFO);
    }

    private final Audio596387 owner;
    private final AudioItem item;
}
