package com.Welvotec.myapp;

final class TrackInfoLoadListener
    implements TrackInfoCallback
{

    final Audio596391 outer;
    final AudioItem i;

    TrackInfoLoadListener(Audio596391 audio596391, AudioItem audioitem)
    {
        outer = audio596391;
        i = audioitem;
    }

    /**
     * Dialog 3 is replaced by dialog 2. With null trackInfo, artist, album and year are blank,
     * while the title and description still come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio596391.clearTrackInfo(outer);
        outer.trackInfoTitle = i.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = i.description;
        Audio596391.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio596391.updateTrackInfoDisplay(outer);
        outer.showDialog(2);
    }
}
