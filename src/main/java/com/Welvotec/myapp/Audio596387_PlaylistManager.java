/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread.
 * Each stage is recorded in SharedPreferences, and each outcome is announced by local broadcast.
 * LOAD reads a file through Playlist.Loader and rejects files older than a maximum age. EXPAND
 * builds a new playlist from the current one plus four string-array resources through
 * Playlist.Expander, and can save the result afterwards. The static current playlist is shared
 * with the rest of the app and is replaced whenever a loaded or expanded playlist is broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, which is why the loader, expander,
 * status and cancel flag are volatile.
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

public class Audio596387_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives service instances. EXPAND and SAVE read it, and the two success
	 * broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced by every load and save. onDestroy and CANCEL use it to reach whatever operation is
	 * running.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared. Every later LOAD or EXPAND handled by this
	 * instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate. Every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio596387_PlaylistManager() {
		super("Audio596387_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Any other running load or save is told to cancel
		// when the service is torn down.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.stopMode = Playlist.Loader.StopMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent may be busy. Handling
			// CANCEL here lets it reach the running loader or expander instead of waiting in the
			// queue. The intent is still queued by super, and onHandleIntent ignores it.
			if ("com.example.myapp.Audio596387.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.stopMode = Playlist.Loader.StopMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.myapp.Audio596387.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// passes 0, which switches the age check off.
				long maxAge = intent.getLongExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Checked even when a playlist came back, so a cancel that lands during loading
				// wins over the result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means the file was stale, missing or unreadable. loadPlaylist has
				// already stored which one in status, and the not-loaded broadcast carries it.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if ("com.example.myapp.Audio596387.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source halfway through expansion.
				Playlist playlist = null, copyOfCurrentPlaylist = currentPlaylist;
				if (copyOfCurrentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = (copyOfCurrentPlaylist != null) ? copyOfCurrentPlaylist.id : null;
				// Callers must supply all four IDs. A missing one defaults to 0, and
				// getStringArray then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME");
				// An empty filename forces save off. A null filename with save requested still
				// reaches savePlaylist, which rejects it with ERROR_SAVING.
				boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (copyOfCurrentPlaylist != null) ? copyOfCurrentPlaylist.id : null);
				} else if (copyOfCurrentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field rather than a local so that CANCEL and onDestroy can
						// cancel it while addTracks and build run.
						expander = new Playlist.Expander(copyOfCurrentPlaylist.id, copyOfCurrentPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.Expander currentExpander = expander;
							currentExpander.description = copyOfCurrentPlaylist.description;
							currentExpander.category = copyOfCurrentPlaylist.category;
							currentExpander.author = copyOfCurrentPlaylist.author;
							currentExpander.created = copyOfCurrentPlaylist.created;
							// Metadata is copied from the source before the four resource arrays
							// are added in this order and the new playlist is built.
							playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Order on success: AudioService is notified first, then the broadcast makes this
				// the current playlist, then the optional save runs. The save moves the status
				// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.example.myapp.Audio596387.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is at this moment. When none is set,
				// the request ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.myapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.myapp.Audio596387.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when loading was neither cancelled nor failed and the file is fresh
	 * enough. Every other path returns null, with status telling why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before load so that loading time does not add to the age.
				// Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
				// 90000000, so the file is STALE and null is returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// If a maximum age in milliseconds has been specified and the playlist file's age is negative or above it,
					// the playlist is considered stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see isSaving and, because status is SAVING,
		// leave the save running.
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts. The stored copy lets other components poll
	 * the stage through readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.example.myapp.Audio596387.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				prefs.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored value is never reset here or in
	 * onDestroy, so it reports the last stage reached even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.example.myapp.Audio596387.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 means a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.example.myapp.Audio596387.PlaylistManager.action.LOAD", null, context, Audio596387_PlaylistManager.class);
		loadIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * The current playlist changes only here and in broadcastPlaylistExpanded, just before
	 * receivers are told.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio596387_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status name so receivers can tell cancellation apart from failure. Filename and
	 * playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.myapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio596387_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.example.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.myapp.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the start of every action string this service sends and accepts.
	 */
	public static String getActionPrefix() {
		return "com.example.myapp.Audio596387.PlaylistManager.";
	}

}
