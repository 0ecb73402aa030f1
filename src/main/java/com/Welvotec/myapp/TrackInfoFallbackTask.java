package com.Welvotec.myapp;

/**
 * Runnable that displays track info using the audio item's own fields.
 */
final class TrackInfoFallbackTask implements Runnable
{
   private final Audio596391 outer;
   private final AudioItem item;

   TrackInfoFallbackTask(Audio596391 context, AudioItem item)
   {
      this.outer = context;
      this.item = item;
   }

   /**
    * Fills the same fields as TrackInfoLoadListener with null info, but updateTrackInfoDisplay
    * runs before they are set.
    */
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Audio596391.clearTrackInfo(outer);
      Audio596391.updateTrackInfoDisplay(outer);
      // fill in track info pane from the audio item's own fields
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio596391.refreshTrackInfoViews(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
