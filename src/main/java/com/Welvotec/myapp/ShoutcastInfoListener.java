package com.Welvotec.myapp;

final class ShoutcastInfoListener implements ShoutcastInfoTask.Callback
{
   final Audio596391 outer;
   final AudioItem i;

   ShoutcastInfoListener(Audio596391 audio596391, AudioItem audioitem)
   {
      outer = audio596391;
      i = audioitem;
   }

   @Override
   public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
   {
      Audio596391.fetchTrackInfo(outer, i, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int j)
   {
      // Only error codes -3 and -1 store the text s as lastBadHtml.
      if (j == -3 || j == -1)
         outer.lastBadHtml = s;
   }
}
