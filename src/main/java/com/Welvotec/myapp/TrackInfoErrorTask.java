package com.Welvotec.myapp;

import android.widget.Toast;

/**
 * Runnable that dismisses track-info dialog and shows an error toast.
 */
final class TrackInfoErrorTask implements Runnable
{
   private final Audio596391 outer;

   TrackInfoErrorTask(Audio596391 context)
   {
      this.outer = context;
   }

   /**
    * Closes dialog 3 and shows a long toast instead of opening dialog 2.
    */
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
