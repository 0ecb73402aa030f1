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

/**
 * PlaylistManager objects handle the loading, saving and expanding of playlists.
 * Because they are threaded, they can continue to run in the background and notify
 * a target activity when done.
 */
public class Audio596391_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	// local broadcast manager so we can see our own events
	private LocalBroadcastManager broadcastManager;
	
	// true to stop operation
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is static so the playlist is kept across service instances and between LOAD, EXPAND and
	 * SAVE intents.
	 */
	static private Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
	
	/**
	 * Every action and broadcast name is built from this prefix, so receivers must register with
	 * the same value.
	 */
	public static String getPrefix() {return "com.example.myapp.Audio596391.PlaylistManager.";}

	public Audio596391_PlaylistManager()
	{
		super("Audio596391_PlaylistManager");
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
      
		// setup for broadcasts to activities
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// stop loading as long as we are not in the last portion of save
		if ((status != PlaylistStatus.SAVING))
		{		
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
			{
				loader.stopMode = Playlist.Loader.StopMode.CANCEL;
			}
		}

		// stop building
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();		
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent runs queued intents one at
	 * a time on a worker thread. A cancel queued there would only run after the current work had
	 * finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// check to see if called from a cancel call
		if ((intent != null) && (CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.stopMode = Playlist.Loader.StopMode.CANCEL;
			}

			if (expander != null)
			{
				expander.cancel();
			}
			
			// leave now 
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * the actual work called by super
	 * 
	 * the resulting status is:
	 * 
	 * LOAD: FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING
	 * 
	 * EXPAND: EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING
	 * 
	 * SAVE: SAVED or ERROR_SAVING
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
				// The default maximum age is 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + 
					MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
						
				if ((fileName == null) || ("".equals(fileName)))
				{
					// failed!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist p = loadPlaylist(fileName, maxAgeMilliseconds);
					
					// Cancellation is checked before the result so that a cancelled load reports
					// CANCELLED_LOADING rather than success or not-loaded.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (p != null)
					{
						// notify of success
						Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(Audio596391_PlaylistManager.this.getPrefix() + BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The static playlist is stored before the broadcast is sent, so a
					    // receiver that calls getCurrentPlaylist sees the new one.
					    Audio596391_PlaylistManager.this.currentPlaylist = p;
					    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);
					    broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, p.id);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// file not found or similar, don't give error message
						Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(Audio596391_PlaylistManager.this.getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status tells receivers why there is no playlist, for example STALE
					    // or NOT_FOUND as set by loadPlaylist.
					    broadcastIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
					    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// get the current playlist
				Playlist p = null; 
				Playlist currentPlaylist = this.currentPlaylist;
				
				if (currentPlaylist != null)
				{
					// save id in case we are cancelled
					String currentPlaylistId = currentPlaylist.id;
					
					// info needed to expand the playlist
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID, 0);
					
					String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
					// An empty file name turns saving off even when SAVE_AFTER_EXPANDING is set. A
					// null name is passed on, and savePlaylist reports it as ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + 
						SAVE_AFTER_EXPANDING, false);
							
					// data to be read
					String[] fileUrls;
					String[] titles;
					String[] descriptions; 
					String[] trackTypes;
					
					// expand it into a playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						p = null;
					}
					else if (currentPlaylist != null)
					{	
						Resources r = getResources();
		
						if (r != null)
						{
							expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
							
							if (expander != null)
							{
								// get the data to fill in the playlist
								fileUrls = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.version = currentPlaylist.version;
								
								expander.imageUrl = currentPlaylist.imageUrl;
								
								// construct the playlist
								p = expander
										.addTracks(fileUrls, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The builder's cancel flag takes priority over whatever build() returned.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (p != null)
					{
		        		// put it in the cache
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
	    		        
		        		// notify of success
		        		if (p != null)
		        		{
							Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(Audio596391_PlaylistManager.this.getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The static playlist is set before broadcasting, so receivers read
						    // the expanded playlist.
						    Audio596391_PlaylistManager.this.currentPlaylist = p;
						    broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, p.id);
						    broadcastManager.sendBroadcast(broadcastIntent);	        			
		        		}

		        		if (saveAfterExpanding)
		        		{
		        			// Saving starts only after the EXPANDED broadcast, so the status then
		        			// moves on to SAVING and then SAVED or ERROR_SAVING.
		        			savePlaylist(p, fileName);
		        		}
		        		else
		        		{
		        			// we are done
		        		}							
					}
					else
					{
						// failed!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// failed!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// get the data to be saved
				Playlist p = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
				
				savePlaylist(p, fileName);
			}
			else if (CANCEL.equals(action))
			{
				// handled in onStartCommand; the queued CANCEL is ignored here
			}
        }			
	}
	
	/**
	 * Loads the playlist from the specified file
	 * @param fileName
	 * @param maxAgeMilliseconds how old the loaded playlist can be, 0 or less accepts any age
	 * @return the playlist or null if not found, stale, failure or the load was cancelled
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		Playlist p = null;
		
		loader = new Playlist.Loader();
		
		if (loader != null)
		{
			try 
			{
				// The time is read before loading, so the time spent loading is not counted as
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (loader.isCancelled() || loader.hasError())
				{
					// cancelled or error; a cancel is reported by the caller
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					
					// A maximum age of 0 or less turns the check off. A negative age means
					// timestamp is later than now and is treated as stale. For example, with a
					// maximum of 86,400,000 and an age of 90,000,000, the status is STALE and null
					// is returned.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	/**
	 * Saves the playlist to the specified file
	 * @param fileName
	 */
	private void savePlaylist(Playlist p, String fileName)
	{
		if ((p != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The field is replaced with the saving loader so that onStartCommand and onDestroy
			// act on the save in progress.
			loader = new Playlist.Loader(p);

			if (loader == null)
			{
				return;
			}
			else
			{
				try 
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);		        		
					broadcastSaved(fileName);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					
					// failed!
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else
		{
			// failed!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The status is also persisted so other components can read it through getStatus without a
	 * reference to this service.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		
		putStatus(STATUS, s);
	}

	private void putStatus(String preference, PlaylistStatus s)
	{
		// This file name must match the one read in getStatus.
		SharedPreferences sp = 
			getSharedPreferences("com.example.myapp.Audio596391.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString(preference, s.name());
				// commit() writes synchronously and runs on the worker thread here.
				editor.commit();
			}
		}		
	}
	
	/**
	 * @return the current status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;				
		
		SharedPreferences sp = 
			context.getSharedPreferences("com.example.myapp.Audio596391.PlaylistManager", MODE_PRIVATE);			

		if ((sp != null) && (sp.contains(STATUS)))
		{
			// valueOf throws IllegalArgumentException for any stored string that is not a
			// PlaylistStatus name. Only putStatus writes this key, and it always writes such a
			// name.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}
	
	/**
	 * @return true iff the PlaylistManager has its status set to expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true iff the PlaylistManager has its status set to loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true iff the PlaylistManager has its status set to saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an intent used to load the master playlist
	 * @param context
	 * @param fileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(LOAD, null, context, Audio596391_PlaylistManager.class);
		
		result.putExtra(EXTRA_PREFIX + FILENAME, fileName);
		
		// load either way
		result.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(Audio596391_PlaylistManager.this.getPrefix() + BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);
	    broadcastManager.sendBroadcast(broadcastIntent);	        
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(Audio596391_PlaylistManager.this.getPrefix() + BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The current status is sent along, so callers must call setStatus before broadcastError.
	    broadcastIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
	    // Null arguments are left out, so receivers must allow either extra to be absent.
	    if (fileName != null)
	    {
		    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);	    	
	    }
	    if (playlistId != null)
	    {
		    broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);	    	
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);	        
	}

	// prefix of the intent extras
	private static final String EXTRA_PREFIX = 
		"com.example.myapp.PlaylistManager.extra.";
	private static final String FILENAME = 
		"FILENAME";
	private static final String STATUS = 
		"STATUS";
	private static final String MAX_AGE_MILLISECS = 
		"MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = 
		"SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = 
		"FILES_RES_ID";
	private static final String TITLES_RES_ID = 
		"TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = 
		"DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = 
		"TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID = 
		"PLAYLIST_ID";	
	/**
	 * These initializers call a static method rather than reading another field, so their results
	 * do not depend on the order of field declarations.
	 */
	public static final String LOAD =
		getPrefix() + "action.LOAD";
	public static final String SAVE =
		getPrefix() + "action.SAVE";
	public static final String EXPAND =
		getPrefix() + "action.EXPAND";
	public static final String CANCEL =
		getPrefix() + "action.CANCEL";

	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "broadcast.ERROR";	
}
