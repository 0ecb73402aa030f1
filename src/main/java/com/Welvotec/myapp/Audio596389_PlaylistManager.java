/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * selected by the intent's action, and reports each outcome to the app through local broadcasts
 * that share the action prefix. LOAD fills a static cached playlist, EXPAND rebuilds that cached
 * playlist with tracks from four string-array resources and replaces it, and SAVE writes the
 * cached playlist to a file, so LOAD has to come before the other two. Each step records a status
 * both in a field and in shared preferences, which the static readers use from other components. A
 * CANCEL intent is acted on right away on the main thread through flags and the current loader or
 * builder, which the worker checks between steps.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596389_PlaylistManager extends IntentService
{
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
    * while onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;
   private volatile Playlist.Loader loader;
   private volatile Playlist.Expander builder;
   /**
    * Static so the playlist outlives a single service instance, which is destroyed once its queue
    * is empty; later EXPAND and SAVE intents and other classes read it through the accessors
    * below.
    */
   private static Playlist cachedPlaylist;

   public Audio596389_PlaylistManager()
   {
      super("Audio596389_PlaylistManager");
   }

   static void setCachedPlaylist(Playlist playlist)
   {
      cachedPlaylist = playlist;
   }
   static Playlist getCachedPlaylist()
   {
      return cachedPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; a load or save that is still running is told to
      // stop, and a pending or running expansion is cancelled.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
         if (loader.isLoading() || loader.isSaving())
            loader.stopMode = Playlist.Loader.StopMode.CANCEL;
      }
      if (builder != null)
      {
         if (builder.isPending() || builder.isRunning())
            builder.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         // CANCEL is handled here on the main thread because onHandleIntent would only reach it
         // after the current job ends; the flag and stop requests let the running job notice it
         // between steps.
         if ((getActionPrefix() + "action.CANCEL").equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.stopMode = Playlist.Loader.StopMode.CANCEL;
            if (builder != null)
               builder.cancel();
            stopSelf();
         }
      }
      // The CANCEL intent is still queued to the worker, where its branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         final String prefix = getActionPrefix();
         if ((prefix + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String loadFilename = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
            // The default age limit is 86400000 ms, that is 24 hours; createLoadIntent sends 0,
            // which turns off the staleness check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (loadFilename != null && !("").equals(loadFilename))
            {
               Playlist playlist = loadPlaylist(loadFilename, maxAgeMillis);
               // Cancellation wins over any result, so a playlist loaded just before a cancel is
               // dropped and is not cached.
               if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(loadFilename, null);
                  return;
               }
               if (playlist != null)
               {
                  Intent i = new Intent();
                  i.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  setCachedPlaylist(playlist);
                  i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", loadFilename);
                  i.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  localBroadcastManager.sendBroadcast(i);
               }
               else
               {
                  Intent i = new Intent();
                  i.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  i.putExtra("com.example.myapp.PlaylistManager.extra.STATUS", status.name());
                  i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", loadFilename);
                  localBroadcastManager.sendBroadcast(i);
               }
            }
            else
            {
               // A null or empty filename is reported as a load error without touching the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(loadFilename, null);
            }
         }
         else if ((prefix + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist cachedPlaylist = getCachedPlaylist();
            if (cachedPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // The id is taken before expansion so error broadcasts still carry the id of the
            // playlist that was being expanded.
            final String playlistId = cachedPlaylist.id;
            // All four resource ids default to 0, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must supply
            // every one.
            final int filesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int track_typesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expandFilename = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off, but a missing (null) filename with the flag set
            // still calls savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !("").equals(expandFilename) && intent.getBooleanExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, cachedPlaylist.id);
            }
            else
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // The builder starts from the cached playlist's id and name and copies its
                  // description, image, category and metadata, so only the tracks differ in the
                  // result.
                  builder = new Playlist.Expander(cachedPlaylist.id, cachedPlaylist.name);
                  if (builder != null)
                  {
                     final String[] fileUrls = resources.getStringArray(filesResId);
                     final String[] titles = resources.getStringArray(titlesResId);
                     final String[] descriptions = resources.getStringArray(descriptionsResId);
                     final String[] track_types = resources.getStringArray(track_typesResId);
                     builder.description = cachedPlaylist.description;
                     builder.imageUrl = cachedPlaylist.imageUrl;
                     builder.category = cachedPlaylist.category;
                     builder.metadata = cachedPlaylist.metadata;
                     playlist = builder.addTracks(fileUrls, titles, descriptions, track_types).build();
                  }
               }
            }
            // Checked after building so a cancel that arrives during addTracks or build discards
            // the result instead of caching it.
            if (builder != null && builder.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            if (playlist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null)
               {
                  Intent i = new Intent();
                  i.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the cached one, so a later SAVE intent writes
                  // the expanded form.
                  setCachedPlaylist(playlist);
                  i.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  localBroadcastManager.sendBroadcast(i);
               }
               // Saving happens after the EXPANDED broadcast, so receivers get that event before
               // any save result.
               if (saveAfterExpanding)
                  savePlaylist(playlist, expandFilename);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if ((prefix + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever LOAD or EXPAND last cached; if nothing is cached, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = getCachedPlaylist();
            final String saveFilename = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, saveFilename);
         }
         else if ((prefix + "action.CANCEL").equals(action))
         {
         }
      }
   }

   /**
    * Returns the playlist only when the load succeeds and the file is fresh; otherwise returns
    * null and leaves the reason in the status.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      Playlist playlist = null;
      loader = new Playlist.Loader();
      if (loader != null)
      {
         try
         {
            // The time is taken before loading, so a slow read does not make the file look older.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasError())
            {
               final long fileAgeMillis = currentTimeMillis - loader.timestamp;
               // A timestamp in the future gives a negative age and also counts as stale. Example:
               // with the 86400000 ms limit, a file stamped 90000000 ms before the load started
               // has an age above the limit and is marked STALE.
               if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // The audio service is told on this worker thread before PLAYLIST_LOADED is
                  // broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (loader.hasError())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            // file simply doesn't exist
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reports either SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
    * broadcast.
    */
   private void savePlaylist(Playlist playlist, final String filename)
   {
      if (playlist == null || filename == null || ("").equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field lets onDestroy and CANCEL reach the save in progress.
      loader = new Playlist.Loader(playlist);
      if (loader == null)
         return;
      try
      {
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Each change is both kept in the field, for broadcasts, and written to preferences, for the
    * static readers.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      persistStatus("STATUS", status);
   }
   private void persistStatus(String key, PlaylistStatus status)
   {
      // The preferences file is named by the action prefix without its final dot, so the same name
      // is rebuilt in readStatus.
      SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so a reader that runs right after setStatus sees the
            // new value.
            editor.commit();
         }
      }
   }
   /**
    * Returns UNKNOWN when no status has been stored yet; a stored value must be one of the
    * PlaylistStatus constant names, or valueOf throws IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
      if (settings != null)
      {
         if (settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /**
    * These checks read the persisted status, so they reflect the last step recorded even when no
    * service instance is running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds a LOAD intent with a max age of 0, which loads the file whatever its age.
    */
   static Intent createLoadIntent(Context context, final String filename)
   {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio596389_PlaylistManager.class);
      intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
      return intent;
   }

   private void broadcastSaved(final String filename)
   {
      Intent i = new Intent();
      i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(i);
   }
   /**
    * STATUS carries the current status name so receivers can tell load, expand, save and cancel
    * errors apart; filename and playlist id are added only when known.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      Intent i = new Intent();
      i.setAction(getActionPrefix() + "broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.example.myapp.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         i.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      localBroadcastManager.sendBroadcast(i);
   }

   // prefix shared by this service's actions, broadcasts and preferences name
   public static String getActionPrefix()
   {
      return "com.example.myapp.Audio596389.PlaylistManager.";
   }
}
