/*
 * Runs an audio playlist screen. It builds the playlist from resources, or has a playlist manager
 * service load and expand it, then shows it in a list and mirrors the playback service's state in
 * the transport controls, seek bar and row indicators. Data comes in through local broadcasts
 * (player state, playlist manager results, cache changes) and two service connections, and goes
 * out as intents started on those services. onStart binds both services and registers every
 * receiver, and onStop undoes each step, so callbacks and service references are live only between
 * those two calls. Repeat and shuffle modes persist in shared preferences, and the row context
 * menu uses menu group ids to route ringtone setting (with permission prompts), downloads, player
 * commands and a track info dialog filled by background metadata tasks.
 */
package com.Welvotec.myapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons, and as the playlist
 * adapter's item-click and context-menu callback. A row tap ends in playTrack, and a long press
 * builds the group-id menu that onContextItemSelected decodes.
 */
public class Audio596391 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//region Fields

	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	// Playback type read from the podcast preferences.
	private PlaybackType sourceType = PlaybackType.STREAM;

	// Background color of the music controls.
	private int swatchColor;

	// Activity state.
	private AudioService audioService;
	/**
	 * True from bindService until onServiceConnected or onStop. onStart checks it together with
	 * serviceBound so a restart during a pending connection does not bind twice.
	 */
	private boolean serviceBinding = false;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
	 * only while this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. Several branches
	 * compare it with the no_track string to decide whether a stopped player may blank the title.
	 * It is saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * When true, the first track is played once the service connects or the playlist is refreshed,
	 * and the flag is then cleared. onCreate resets it to false on every creation.
	 */
	private boolean startOnConnect;

	/**
	 * Each receiver is created and registered in onStart only if null, and unregistered and nulled
	 * in onStop. A non-null value therefore means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when the cache service connects and cleared in onStop. cacheService itself is used as
	 * the availability check elsewhere.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;

	/**
	 * Created with the activity, so it posts to the main thread's looper. The metadata listeners
	 * use it to move results from task callbacks onto the UI thread.
	 */
	private final Handler handler = new Handler();

	// Playlist information for the current track.
	private Playlist playlist;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification sound, alarm sound, the same numbers as the context
	 * menu groups) while a permission answer is awaited. It doubles as the permission request
	 * code. -1 means nothing is pending.
	 */
	private int pendingType = -1; // "pending" => user selected item and waiting for user to grant access to external storage
	/**
	 * The playlist row whose sound is pending. It is reset to -1 together with pendingType on
	 * every outcome.
	 */
	private int pendingIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
	 * recreated for a configuration change. Cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * True when the track resources need expanding by the playlist manager. It decides between
	 * loading a saved file and building the playlist from resources, and whether onStop and
	 * onRestart touch the playlist file. It is saved across recreation.
	 */
	private boolean playlistExpandable;

	// Views.
	protected RecyclerView recyclerView;
	/**
	 * Used both to restore and to record the first visible row, so the list reopens at the same
	 * place.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh item, held only while needRefreshAction kept it in the menu.
	 * showRefreshAction and hideRefreshAction swap its action view.
	 */
	private MenuItem refreshItem;

	// Set when the refresh progress was requested before the refresh item existed.
	private boolean startProgressPending;

	// Set when the playlist can be expanded, so the refresh action is shown.
	private boolean needRefreshAction;

	// Track info dialog state, saved across configuration changes.
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
	 * reapplied in onPrepareDialog, and reset to 0 whenever a newly fetched track's info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
	 * can reach its views. It is null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * The texts shown in the track info dialog. setTrackInfo or the success runnable fills them,
	 * and onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3) and cleared when a
	 * result, failure or cancellation arrives. It is parcelled into the saved state, so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata or stream-status task. It is cancelled in onDestroy or when the
	 * progress dialog is cancelled.
	 */
	MetadataTask trackInfoTask;
	/**
	 * The address of the last stream whose status request failed; onPrepareDialog does not query
	 * that address again. It is volatile so a write from a task callback is visible to other
	 * threads.
	 */
	volatile String lastBadHtml;

	int appLabelIndex = -1;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
	 * once, either on service connection or on playlist refresh, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A background of -1 means no swatch was found, so the controls keep their background. The
	 * foreground is always passed on, and applyToolbarColors itself treats -1 as the theme
	 * default.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			this.swatchColor = backgroundColor;

			// A null lookup skips the background change but still recolors the controls below.
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyToolbarColors(foregroundColor);
	}

	/**
	 * Yields "audio_event": the lowercased "Audio", an underscore, and "event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	//endregion

	//region Broadcast receivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is ignored unless this screen's playlist is the one the service holds, so a
		 * second audio screen does not react to another screen's playback.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrent = Audio596391.this.isCurrentPlaylistPlaying();

			if (!isCurrent)
			{
				// Broadcasts about another playlist don't concern this activity.
				return;
			}

			if ("com.example.myapp.broadcast.STATE_CHANGED".equals(action) == true)
			{
				String stateString = intent.getStringExtra("com.example.myapp.extra.STATE");
				intent.getIntExtra("com.example.myapp.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to name an exact PlaybackState constant; an unknown name
				// throws IllegalArgumentException, and a missing extra throws
				// NullPointerException.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// A new track is loading: the title comes from the service, the pause button
					// shows, the time label blinks, and both the seek bar and the elapsed time
					// reset to zero.
					case Preparing:
						String text = "";
						if (audioService != null)
						{
							text = audioService.getNowPlayingText();
							Audio596391.this.setTrackTitle(text);
						}
						Audio596391.this.setPlayControls(true);
						Audio596391.this.startBlink();

						if (Audio596391.this.seekBar != null)
						{
							Audio596391.this.seekBar.setProgress(0);
						}

						Audio596391.this.setCurrentTime("0:00");
						break;

					// The play button returns, the position resets and the elapsed time blinks.
					case Stopped:
						Audio596391.this.resetPosition();

						Audio596391.this.setPlayControls(false);

						Audio596391.this.startBlink();

						// The no_track text is left in place, but any other title is blanked, so a
						// stopped player does not keep showing the last track's name.
						if (Audio596391.this.statusText != null &&
								Audio596391.this.statusText.equals(Audio596391.this.getString(R.string.no_track)) == false)
						{
							Audio596391.this.setTrackTitle("");
						}
						break;

					// updateControls reloads duration and position and schedules the progress
					// updates. Steady display replaces the blink.
					case Playing:
						Audio596391.this.updateControls();
						Audio596391.this.setPlayControls(true);
						Audio596391.this.stopBlink();
						break;

					// Paused keeps the current position but shows the play button and stops the
					// blink.
					case Paused:
						Audio596391.this.setPlayControls(false);
						Audio596391.this.stopBlink();
						break;
				}

				// Rows are redrawn after every state change so each row's playing or paused mark
				// follows the service.
				RecyclerView.Adapter rlAdapter = Audio596391.this.recyclerView.getAdapter();
				if (rlAdapter != null)
				{
					rlAdapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.example.myapp.broadcast.POSITION_CHANGED".equals(action) == true)
			{
				if (Audio596391.this.seekBar != null)
				{
					// The extra is in the same units as the seek bar, whose maximum updateControls
					// sets from the service's duration.
					int newPosition = intent.getIntExtra("com.example.myapp.extra.SEEK_POSITION", 0);
					Audio596391.this.seekBar.setProgress(newPosition);
					Audio596391.this.setCurrentTime(TimeFormat.format(newPosition));
				}
				return;
			}

			if ("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
			{
				String nowPlayingText = intent.getStringExtra("com.example.myapp.extra.NOW_PLAYING_TEXT");
				// A null or empty text from the service turns into the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = Audio596391.this.getString(R.string.no_track);
				}
				else
				{
					if (Audio596391.this.audioService != null)
					{
						// While stopped, only keep the "no track" text.
						AudioService.PlaybackState playerState = Audio596391.this.audioService.getState();
						if (playerState == AudioService.PlaybackState.Stopped &&
								Audio596391.this.statusText != null &&
								Audio596391.this.statusText.equals(Audio596391.this.getString(R.string.no_track)) == false)
						{
							nowPlayingText = "";
						}
					}
				}
				Audio596391.this.setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.example.myapp.broadcast.TRACK_CHANGED".equals(action) == true)
			{
				return;
			}

			// A null message leaves the current title unchanged.
			if ("com.example.myapp.broadcast.ERROR".equals(action) == true)
			{
				String errorMessage = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio596391.this.setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * These flags decide which context menu entries appear and whether their handlers act. They
	 * start true, and no code here changes them afterwards.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.myapp.SetRingtoneService.RINGTONE_SET".equals(action) == false)
			{
				"com.example.myapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's replies. The loaded or expanded playlist is not in the
		 * intent; it is read from Audio596391_PlaylistManager.getCurrentPlaylist().
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one. A service holding no playlist counts as current, and
				// no bound service counts as not current.
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
					{
						isCurrentPlaylist = true;
					}
				}

				// The modes are read first so the new playlist takes the user's saved repeat and
				// shuffle settings rather than whatever the file held.
				Playlist.RepeatMode repeatMode = Audio596391.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio596391.this.getShuffleMode();

				// A null result leaves the old playlist, its list and the service untouched.
				Playlist newPlaylist = Audio596391_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adoptPlaylist hands the new list to the service while keeping its current
					// track, refreshPlaylist rebinds the list rows, and updateIndicators recolors
					// the mode buttons.
					Audio596391.this.adoptPlaylist(playlist);
					Audio596391.this.refreshPlaylist();
					Audio596391.this.updateIndicators();

					// Save the loaded playlist.
					Audio596391.this.savePlaylist();

					// isCurrentPlaylist is only true when audioService was non-null above, so the
					// dereference is guarded.
					if (isCurrentPlaylist == true)
					{
						Audio596391.this.audioService.setPlaylist(playlist);
						Audio596391.this.audioService.startIndex = 0;
					}

					Audio596391.this.updateControls();

					// A paused track of this playlist keeps a steady time label instead of
					// blinking.
					if (Audio596391.this.audioService != null && Audio596391.this.isCurrentPlaylistPlaying() &&
							Audio596391.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Audio596391.this.stopBlink();
					}
				}
				return;
			}

			if ("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
			{
				// No saved playlist so start expanding.
				Audio596391.this.expandPlaylist();
				return;
			}

			// Same handling as PLAYLIST_LOADED, without a save, because the expand request already
			// asked the manager to save afterwards.
			if ("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
			{
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
					{
						isCurrentPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Audio596391.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio596391.this.getShuffleMode();

				Playlist newPlaylist = Audio596391_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio596391.this.adoptPlaylist(playlist);
					Audio596391.this.refreshPlaylist();
					Audio596391.this.updateIndicators();

					if (isCurrentPlaylist == true)
					{
						Audio596391.this.audioService.setPlaylist(playlist);
						Audio596391.this.audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden even when no playlist came back, so it cannot
				// spin forever.
				Audio596391.this.hideRefreshAction();
				return;
			}

			if ("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
			{
				return;
			}

			if ("com.example.myapp.Audio596391.PlaylistManager.broadcast.ERROR".equals(action) == true)
			{
				// The status string must name a PlaylistStatus constant, or valueOf throws. Only
				// an expanding failure changes the screen, by stopping the refresh progress; load
				// and save failures leave it as is.
				String playlistStatusString = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							Audio596391.this.hideRefreshAction();
							break;
					}
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Any of the three registered cache actions restarts the background sync; startCacheSync
		 * cancels a sync already running.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Audio596391.this.startCacheSync();
			// A finished download or a deletion is already right in the cache map, so the sync
			// leaves it; the rows are redrawn here to show it.
			RecyclerView.Adapter recyclerViewAdapter = Audio596391.this.recyclerView.getAdapter();
			if (recyclerViewAdapter != null)
			{
				recyclerViewAdapter.notifyDataSetChanged();
			}
		}
	}

	//endregion

	//region Service connections

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder gives the service through serviceReference. If get() yields null,
			// audioService stays null and every later step here checks for that.
			ServiceBinder binder = (ServiceBinder) service;
			Audio596391.this.audioService = (AudioService) binder.serviceReference.get();
			Audio596391.this.serviceBound = true;
			// Runs before the playlist hand-off, so the controls first show whatever the service
			// is already doing.
			Audio596391.this.updateControls();

			if (Audio596391.this.audioService != null)
			{
				if (Audio596391.this.isCurrentPlaylistPlaying())
				{
					if (Audio596391.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Audio596391.this.stopBlink();
					}
				}
			}

			// There are three cases. A service with an empty playlist gets this one; a service
			// holding the same playlist has its copy adopted here, so the current index and state
			// are shared; a service playing another playlist is left alone until the user plays
			// something here.
			if (Audio596391.this.playlist != null && Audio596391.this.audioService != null)
			{
				Playlist audioServicePlaylist = Audio596391.this.audioService.getPlaylist();
				// A null or zero-size service playlist is treated as none.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					// The service doesn't have a playlist yet, so set it now.
					Audio596391.this.audioService.setPlaylist(Audio596391.this.playlist);
					Audio596391.this.audioService.startIndex = 0;
					Audio596391.this.audioService.setResumeEnabled(false);
				}
				else if (Audio596391.this.playlist.isSameAs(audioServicePlaylist))
				{
					// Use the service's copy of this playlist.
					Audio596391.this.playlist = audioServicePlaylist;

					// Adopting the service's copy also points the list adapter at it, so row marks
					// follow the service's index.
					Audio596391.this.audioService.startIndex = 0;

					Audio596391.this.audioService.setResumeEnabled(false);

					PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) Audio596391.this.recyclerView.getAdapter();
					if (recyclerViewAdapter != null)
					{
						recyclerViewAdapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A launch request to play a given row wins over startOnConnect, and both are
				// cleared after one play so a reconnection does not start playback again.
				if (Audio596391.this.autoPlayTrack >= 0)
				{
					int trackIndex = Audio596391.this.autoPlayTrack;
					Audio596391.this.playTrack(trackIndex);
					Audio596391.this.autoPlayTrack = -1;
					Audio596391.this.startOnConnect = false;
				}
				else if (Audio596391.this.startOnConnect == true)
				{
					// Start playing the first track.
					int trackIndex = 0;
					Audio596391.this.playTrack(trackIndex);
					Audio596391.this.startOnConnect = false;
				}
			}

			Audio596391.this.updateIndicators();
		}

		// The system calls this only when the service's process goes away, not on unbindService,
		// so onStop clears the flags itself.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio596391.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// The same binder pattern as the player: cacheService comes from serviceReference. Here it
		// is used without a null check.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			Audio596391.this.cacheService = (AudioCacheService) binder.serviceReference.get();
			Audio596391.this.cacheBound = true;
			// The shared cache file is selected before this screen's own file is passed to
			// mergeAndDelete, and the sync then runs against the selected data.
			Audio596391.this.cacheService.selectFile("audio_cache.dat");
			Audio596391.this.cacheService.mergeAndDelete("Audio596391_cache.dat");
			Audio596391.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio596391.this.cacheBound = false;
			Audio596391.this.cacheApi = null;
		}
	};

	//endregion

	//region Activity lifecycle

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views, restores saved state, then chooses one of three playlist paths: load the
	 * saved file and maybe refresh it, build the playlist from resources, or wait for a load or
	 * expansion already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained first because every receiver registration in onStart goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596391_activity_title);

		// The stub is swapped for the music controls layout. If inflation yields no view, the stub
		// is hidden so it takes no space.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);

			// We have to set an id in XML so we can find the ViewStub. However, we don't
			// want the inflated layout to have the same id because then we can't find the
			// inflated layout. So we get rid of the id in the inflated layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are looked up once and cached; setPlayControls uses the same cached
		// fields and can look them up itself.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		// Missing buttons are tolerated, so a layout without prev, next or the indicators still
		// works.
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null)
		{
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null)
		{
			repeatIndicatorButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Row content changes never resize the list, so the layout pass can skip measuring it
		// again.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the label as not loaded yet, so it is read once.
		if (this.appLabelIndex == -1)
		{
			this.appLabelIndex = AppInfo.getAppLabelIndex(this);
		}

		// Set when the track info dialog is shown or being prepared.
		boolean restoringTrackInfo;
		// The keys read here match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBadHtml");
			// A saved pending track means a fetch was interrupted, which counts as restoring the
			// dialog even when it was not yet showing.
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			// The title is shown from saved text before the service connects; updateControls may
			// replace it later.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1, the default, means no row was requested.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.startOnConnect = false;

		// While the manager is busy, a second request is not sent; the receiver gets the running
		// job's result.
		if (Audio596391_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// We're not currently loading or expanding the playlist.

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio596391_track_types, R.array.Audio596391_track_files);

			// When expandable, the saved playlist file is loaded and the manager decides from its
			// age whether to expand again.
			if (this.playlistExpandable == true)
			{
				// Animate the Refresh button if we'll be expanding the playlist.
				this.needRefreshAction = true;

				// 0 means use the cached file and refresh in the background at once, chosen when
				// the info dialog is shown or being restored. Otherwise the age limit is 24 * 60 *
				// 60 * 1000 = 86,400,000 ms, one day.
				if (this.showingTrackInfo == true || restoringTrackInfo == true)
				{
					// Use cached playlist but check for updated tracks in the background.
					this.loadPlaylist(0);
				}
				else
				{
					// Use cached playlist but if older than a day then check for updated tracks in the background.
					this.loadPlaylist((long) (24 * 60 * 60 * 1000));
				}
			}
			else
			{
				// Build this playlist from resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same name is used in expandPlaylist for the expandable path.
				builder.name = "Audio596391/playlist_3";
				Playlist.PlaylistBuilder loaded = builder.addTracks(this,
						R.array.Audio596391_track_files,
						R.array.Audio596391_track_titles,
						R.array.Audio596391_track_descriptions,
						R.array.Audio596391_track_types);
				// The built playlist carries the saved modes and this class's name as its owner.
				loaded.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				// refreshPlaylist then creates the adapter for it.
				playlist = loaded.build();

				refreshPlaylist();
			}
		}
		else
		{
			// Playlist is loading or expanding.

			if (savedInstanceState == null)
			{
				// User launched a new instance of this activity.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio596391_track_types, R.array.Audio596391_track_files);
			}

			// Only an expansion, not a plain load, shows the refresh progress.
			if (Audio596391_PlaylistManager.isExpanding(this) == true)
			{
				this.showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this screen is in front, even when nothing
		// plays.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// getDefaultDisplay may return null, which leaves rotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// Sets our default colors.
		this.applyToolbarColors(-1);
	}

	/**
	 * -1 means take the toolbar theme's primary text color; any other value is used as is. The
	 * inactive color is the theme's secondary text color. If the theme attribute is missing,
	 * activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarThemeResId));
			}
		}
		else
		{
			this.activeColor = newColor;
		}

		// Starts equal to the active color, so without a toolbar theme the indicators are not
		// dimmed.
		this.inactiveColor = this.activeColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, toolbarThemeResId), this.activeColor);
		}

		ImageView iv = (ImageView) this.findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) this.findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) this.findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.activeColor);
		}

		tv = (TextView) this.findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.activeColor);
		}

		iv = (ImageView) this.findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) this.findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dimmed here; updateIndicators brightens whichever mode is on.
		iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			// Apply dimmed color.
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// Apply dimmed color.
			iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) this.findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.activeColor);
		}
	}

	/**
	 * Binds both services, registers the four receivers and refreshes the controls; onStop
	 * reverses each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a changed playback preference applies after the user returns.
		this.sourceType = PodcastPreferences.getPlaybackType(this);

		// Skipped when already bound or when a connection is still pending.
		if (this.serviceBound == false && this.serviceBinding == false)
		{
			this.serviceBinding = true;
			Intent startServiceIntent = new Intent("com.example.myapp.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 is also what the play button and the download-and-play intent send.
			startServiceIntent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
			this.bindService(startServiceIntent, Audio596391.this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service serves the row menu's cache actions and the cache sync; onStop unbinds it.
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// The filters add the DEFAULT category, and registration goes through
		// LocalBroadcastManager, so only broadcasts sent inside this process arrive.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.myapp.broadcast.STATE_CHANGED");
			filter.addAction("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.myapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.myapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.myapp.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.myapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.myapp.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.myapp.Audio596391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.myapp.Audio596391.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		if (this.cacheReceiver == null)
		{
			// A loaded cache file, a finished download or a deleted file starts a cache sync.
			IntentFilter filter = new IntentFilter("com.example.myapp.AudioCache.broadcast.LOADED");
			filter.addAction("com.example.myapp.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.example.myapp.AudioCache.broadcast.DELETED");
			filter.addCategory("android.intent.category.DEFAULT");

			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		// Runs with whatever service reference is held, before the new connection arrives;
		// onServiceConnected runs it again.
		this.updateControls();
	}

	/**
	 * Only for expandable playlists, with the ads reset first. An EXPANDED status starts another
	 * expansion, a SAVED status reloads the file with a one-day limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable == true)
		{
			AdHelper.resetAds();
			PlaylistStatus playlistStatus = Audio596391_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The scroll position and playback state are saved on every pause, not only when stopping.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		this.savePlayerState();
		this.configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, stops the cache sync, unbinds both services and unregisters every
	 * receiver, so no callback reaches a stopped screen.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, because an expansion also saves when
		// it finishes.
		if (this.playlistExpandable == true && Audio596391_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			this.savePlaylist();
		}

		// Cancelling stops doInBackground at the next track, since the loop checks isCancelled,
		// and keeps onPostExecute from redrawing.
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// A bound connection or one still connecting is unbound; onStop resets both flags for the
		// next onStart.
		if (this.serviceBound == true || this.serviceBinding == true)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// onStart always binds the cache service, so it is unbound here every time.
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.cacheReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// The title view and seek bar are dropped and looked up again on the next start.
		// progressRunnable stops rescheduling once seekBar is null.
		this.trackTitleView = null;

		this.seekBar = null;
		// Also clears startProgressPending.
		this.hideRefreshAction();
	}

	/**
	 * The metadata task is cancelled so its listener does not post dialogs into a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;

		this.audioService = null;
		// The blinker's handler would otherwise keep running and hold this activity.
		this.blinker.stop();

		super.onDestroy();
	}

	/**
	 * Runs only for configuration changes, so configChanging tells that case apart until the next
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// putParcelable needs AudioItem to be Parcelable; onCreate reads it back with
		// getParcelable.
		if (this.pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBadHtml", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise
		// trackInfoScrollY keeps its last value and is not written.
		if (this.showingTrackInfo == true && this.trackInfoView != null)
		{
			View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				this.trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Written even when null; getString then returns null on restore, which hides those
		// sections.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);

		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	//endregion

	//region Playlist and playback control

	/**
	 * Asks the playlist manager service to expand the playlist and save it afterwards.
	 **/
	private void expandPlaylist()
	{
		// The application context keeps the service intent independent of this activity.
		Intent serviceIntent = new Intent("com.example.myapp.Audio596391.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio596391_PlaylistManager.class);

		// An empty playlist with the name, modes and owner is published as the manager's current
		// playlist, and the manager fills it from the resource arrays whose ids are sent below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio596391/playlist_3";
		builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio596391_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596391_track_files);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596391_track_titles);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596391_track_descriptions);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596391_track_types);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596391_playlist.json");
		// Asks the manager to write the result to the same JSON file that loadPlaylist reads.
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);

		// The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, restores the saved
	 * scroll position, then serves a pending autoplay or start request.
	 */
	private void refreshPlaylist()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		// A missing adapter means this is the first display; the adapter gets this activity as its
		// context and both listeners.
		RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
		if (rlAdapter == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio596391));
		}
		else
		{
			PlaylistAdapter audioItemListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (audioItemListAdapter != null)
			{
				audioItemListAdapter.setPlaylist(playlist);
			}
		}

		// Runs after every rebind, so a reloaded playlist reopens at the saved row.
		this.restoreListPosition();

		if (this.playlist != null && this.audioService != null)
		{
			Playlist currentPlaylist = null;

			if (this.autoPlayTrack >= 0)
			{
				currentPlaylist = this.audioService.getPlaylist();
				boolean isCurrentPlaylist = this.playlist.isSameAs(currentPlaylist);
				// Playback starts only when the service is stopped, or paused on another playlist.
				// For example, a service paused on this very playlist is left paused, yet
				// autoPlayTrack is still reset to -1.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && isCurrentPlaylist == false))
				{
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else if (this.startOnConnect == true)
			{
				currentPlaylist = this.audioService.getPlaylist();
				boolean isCurrentPlaylist = this.playlist.isSameAs(currentPlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && isCurrentPlaylist == false))
				{
					this.playTrack(0);
				}
			}
			else
			{
				// With no request pending, the method returns here and startOnConnect is left as
				// is.
				return;
			}

			this.startOnConnect = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Checked before playTrack so the playlist's index is never set from an invalid position.
		if (position < 0)
		{
			return;
		}
		this.playTrack(position);

		String action = getEventName();
		String category = this.getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index, then has the service play that row. Nothing is sent when
	 * the adapter has no item for the index or no service is held.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			// Track the play position.
			this.playlist.setCurrentIndex(index);
		}

		// The adapter must be a PlaylistAdapter; the cast is unchecked.
		RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
		PlaylistAdapter audioItemListAdapter = (PlaylistAdapter) rlAdapter;

		AudioItem audioItem = null;
		if (audioItemListAdapter != null)
		{
			audioItem = audioItemListAdapter.getItem(index);
		}

		if (audioItem != null && this.audioService != null)
		{
			// The service gets the whole playlist on every play, with startIndex 0 and resume
			// turned off, before the play intent arrives.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setResumeEnabled(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					this, this.audioService.getClass());
			// The row index travels as an extra. startService also keeps the service running apart
			// from the binding.
			intent.putExtra("com.example.myapp.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Forces setTrackTitle to look the view up again next time.
			this.trackTitleView = null;

			// If serviceBound == false, then the service isn't available yet.
			if (this.serviceBound == false)
			{
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateControls();
			}
		}
	}

	//endregion

	//region Repeat and shuffle

	private SharedPreferences getPrefs()
	{
		// Repeat and shuffle modes are stored under this fixed file name.
		return this.getSharedPreferences("com.example.myapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order, then shows the message if one was given.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode call already reads the
				// new mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist, and also the service's playlist unless it matches the local
	 * one, so the same playlist is not shuffled twice. Switching to SEQUENTIAL only changes the
	 * mode field.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (this.audioService != null)
		{
			currentPlaylist = this.audioService.getPlaylist();
		}

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			// Without a local playlist, the service's playlist is always shuffled when turning
			// shuffle on.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(this.playlist != null ? (currentPlaylist.matches(this.playlist) == false) : true))
			{
				currentPlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * The saved preference wins. loadRepeatMode returns null only when no preferences object
	 * exists, so the playlist and service fallbacks apply only then. With nothing stored, the
	 * result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode constant name.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * The shuffle mode is stored under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	//endregion

	//region Save and restore player state

	private void restoreListPosition()
	{
		// Restore the saved scroll position of the list.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// getPreferences is private to this activity class; 0, the top row, is used when
			// nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index.
	 * Only the row is restored here, by restoreListPosition.
	 */
	private void savePlayerState()
	{
		// Save the player state.
		if (this.layoutManager != null)
		{
			// When no row is fully visible this returns NO_POSITION (-1), which is stored as 0.
			int firstVisibleListIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleListIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleListIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleListIndex);
					if (this.playlist != null)
					{
						// The playback state is stored by enum name, so a later read must use
						// valueOf with the same names.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to save the playlist file.
	 **/
	private void savePlaylist()
	{
		// The manager writes the file under the same name that loadPlaylist reads.
		Intent serviceIntent = new Intent("com.example.myapp.Audio596391.PlaylistManager.action.SAVE", null,
				this, Audio596391_PlaylistManager.class);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596391_playlist.json");
		// The manager reads the playlist from this shared slot rather than from the intent, so it
		// is set before the service starts.
		Audio596391_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track.
	 **/
	private void adoptPlaylist(Playlist newPlaylist)
	{
		// With no service or no new playlist, nothing happens. A service without a playlist simply
		// receives the new one.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service's playlist matches the old local one, only the playback state
				// is carried over. Otherwise the service must hold a playlist that isSameAs the
				// new one, or the method returns and the service keeps its own list.
				if (servicePlaylist.matches(this.playlist) == false)
				{
					if (servicePlaylist.isSameAs(newPlaylist) == false)
					{
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item. Example: the service index is 4 and item 4 is playing, so the new
					// playlist also gets index 4. With -1 or a mismatch, the item is searched by
					// identity, then by address.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or one past the new list's end, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the rows show the right paused or playing mark.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// The service always ends up holding the new playlist, starting at index 0.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Both indicators follow the effective modes, preferences first.
	 */
	private void updateIndicators()
	{
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	//endregion

	//region Activity menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, shows or removes the share and refresh items, then lets the base
		// class add its own items with false as its last argument.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon.
		if (this.showShareAction == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; otherwise refreshItem is null and
		// the item is removed.
		if (this.needRefreshAction == true)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// Starts the progress that showRefreshAction could not start before this item existed.
			if (startProgressPending == true)
			{
				this.showRefreshAction();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleSubMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// SEQUENTIAL checks the off item, and any other mode checks the on item.
				int shuffleModeId = Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleModeId);
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatSubMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatModeId);
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that are not handled, or are handled with false, go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();
		// stop asks the service to stop, whatever playlist it holds.
		switch (itemId)
		{
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;

			// Shuffle choices leave handled false, so the base class also receives the item.
			case R.id.shuffle_mode_off:
			{
				this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			// Repeat choices need a playlist; without one, nothing changes and the item goes to
			// the base class.
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			// Always answers with the no_current_track message.
			case R.id.goto_current_track:
			{
				String current = this.getString(R.string.no_current_track);
				Toast.makeText(this, current, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// Save position information before we change the current track.
				this.savePlayerState();

				this.expandPlaylist();

				String action = getEventName();
				String category = this.getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			case R.id.share:
			{
				// The share text tries three sources in order: the service's now-playing title
				// with a web address, the local current item's description, and finally the app's
				// name.
				String playingText = "";

				// Example: a title "Intro" becomes the listening_to text for "Intro", followed by
				// a space and the item's address when it has a web address. The no_track text is
				// never shared.
				if (this.audioService != null && this.audioService.hasTrack() == true)
				{
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(this.getString(R.string.no_track)) == false)
					{
						playingText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUrl() == true)
					{
						if (playingText.length() > 0)
						{
							playingText += " ";
						}
						playingText += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track but the local playlist has a current row.
					AudioItem audioItem = this.playlist.getCurrentItem();
					playingText = this.describeItem(audioItem);
				}

				// An empty text falls back to the app name, looked up with the cached label index.
				if (playingText.length() == 0)
				{
					playingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelIndex));
				}

				// A plain ACTION_SEND with no chooser.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				this.startActivity(sendIntent);

				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//endregion

	//region Context menu

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a playlist that isSameAs this one, whether it is
		// playing, paused or stopped.
		return this.audioService != null && this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index;
	 * onContextItemSelected decodes both. Groups 1 to 4 are the sound and share actions and 6 is
	 * track info.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// Invalid rows get no menu at all.
		if (this.playlist != null && this.playlist.isValidIndex(index) == true)
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone is offered only on phones; notification and alarm sounds are
			// offered everywhere.
			if (this.ringtoneEnabled == true && this.isPhoneDevice() == true)
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled == true)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled == true)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled == true)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			// The cache groups: 11 download then play, 12 download, 13 cancel the download, 19
			// delete the download, each as the track's cache state allows.
			if (item != null && this.cacheService != null && item.isCacheable() == true &&
					item.playbackType.isLiveStream() == false)
			{
				// The cache entry decides which single cache action applies: delete when pinned,
				// cancel when queued or downloading, otherwise download or download-and-play.
				CacheItem cacheItem = this.cacheService.getItem(item.uri);
				if (cacheItem.pinned == true)
				{
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING)
				{
					contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}

			// The player groups: 14 play the track, 15 play the paused current track again, 16 pause,
			// 17 stop, 18 rewind the service's current track of this playlist.
			boolean isCurrentTrack = this.isCurrentPlaylistPlaying() == true && this.playlist.isCurrentIndex(index);
			// isCurrentTrack is true only when audioService is non-null, so the second test cannot
			// dereference null.
			if (isCurrentTrack == false || this.audioService.isStopped() == true)
			{
				contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
			}
			else
			{
				if (this.audioService.isPaused() == true)
				{
					contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
				}
				else
				{
					contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				// Stop and rewind are offered only for the service's current track when it is not
				// stopped.
				contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
			}
		}
	}

	/**
	 * The item id holds the row index from onCreateItemContextMenu, and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		int selectedIndex = item.getItemId();
		// -1 marks items that do not come from the row menu; they go to the base class.
		if (selectedIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		// The sound groups 1 to 3 first need permission to modify system settings (API 23 and up),
		// then storage access, then setRingtone.
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// Set as ringtone.
				if (this.ringtoneEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.saveWithStoragePermission(1, selectedIndex);
					}
					else
					{
						this.requestWriteSettings(1, selectedIndex);
					}
				}
				break;

			case 2:
				// Set as notification sound.
				if (this.notificationSoundEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.saveWithStoragePermission(2, selectedIndex);
					}
					else
					{
						this.requestWriteSettings(2, selectedIndex);
					}
				}
				break;

			case 3:
				// Set as alarm sound.
				if (this.alarmSoundEnabled == true)
				{
					if (this.canWriteSettings() == true)
					{
						this.saveWithStoragePermission(3, selectedIndex);
					}
					else
					{
						this.requestWriteSettings(3, selectedIndex);
					}
				}
				break;

			case 4:
				// Share.
				if (this.shareEnabled == true)
				{
					// Errors are reported as toasts, and the share intent is started only when it
					// was built.
					if (this.playlist != null)
					{
						AudioItem track = this.playlist.getItem(selectedIndex);
						if (track != null)
						{
							String musicInfo = this.describeItem(track);

							// describeItem wraps even an empty description in the listening_to
							// text, and this check replaces an empty result with the app's name.
							if (musicInfo.length() == 0)
							{
								musicInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, musicInfo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						this.startActivity(intent);
					}
				}
				break;

			// Download and play: a play intent for this row is wrapped in a PendingIntent that the
			// cache service fires once the download has finished.
			case 11:
			{
				// Download and play when the download has finished.
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(selectedIndex);
					if (track != null && track.isCacheable() == true &&
							track.playbackType.isLiveStream() == false)
					{
						// Each PendingIntent gets a fresh request code so it does not match an
						// earlier one with the same intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String currentTitle = track.title;

						// The play intent names the row, player type, playlist id and manager
						// prefix, so the service can find the playlist again even if this screen
						// is gone.
						intent = new Intent("com.example.myapp.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.example.myapp.extra.TRACK_INDEX", selectedIndex);
						intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							intent.putExtra("com.example.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.example.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio596391_PlaylistManager.getPrefix());

						if (currentTitle != null && currentTitle.isEmpty() == false)
						{
							intent.putExtra("com.example.myapp.extra.TITLE", currentTitle);
						}

						// The nested load intent lets the service have the manager reload the
						// saved playlist file.
						Intent loadIntent = Audio596391_PlaylistManager.createLoadIntent(this, "Audio596391_playlist.json");
						intent.putExtra("com.example.myapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						// Delayed intent for the cache service to play after the download has finished.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
						// The bound service takes the PendingIntent directly; without it, a
						// DOWNLOAD intent started on the cache service carries the same request as
						// extras.
						if (pendingIntent != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(track.uri, false, true, pendingIntent);
							}
							else
							{
								Intent startIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
								startIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
								startIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(startIntent);
							}

							String action = getEventName();
							String category = this.getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio596391.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case 12:
			{
				// Download without playing.
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(selectedIndex);
					if (track != null && track.isCacheable() == true &&
							track.playbackType.isLiveStream() == false)
					{
						// Same two routes as download-and-play, without autoplay.
						if (this.cacheService != null)
						{
							this.cacheService.download(track.uri);
						}
						else
						{
							Intent startIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
							startIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
							this.startService(startIntent);
						}
					}
				}
			}
			break;

			case 13:
			{
				// Cancel the download.
				if (this.playlist != null && this.cacheService != null)
				{
					// Only a bound cache service can cancel; without one nothing happens.
					AudioItem track = this.playlist.getItem(selectedIndex);
					if (track != null)
					{
						this.cacheService.cancelDownload(track.uri);
					}
				}
			}
			break;

			// Play and play-again both go through playTrack, which restarts the row from its
			// start.
			case 14:
			{
				this.playTrack(selectedIndex);

				String action = getEventName();
				String category = this.getActivityTitleForAnalytics();
			}
			break;

			case 15:
			{
				this.playTrack(selectedIndex);

				String action = getEventName();
				String category = this.getActivityTitleForAnalytics();
			}
			break;

			case 16:
			{
				// Pause the current track.
				if (this.audioService != null && this.playlist != null)
				{
					// Pause, stop and rewind act only when the row is the current track of the
					// service's playlist.
					Playlist currentServicePlaylist = this.audioService.getPlaylist();
					if (this.playlist.isSameAs(currentServicePlaylist) == true && this.playlist.isCurrentIndex(selectedIndex))
					{
						// Resume is disabled before pausing, so the next play starts from
						// startIndex 0.
						this.audioService.startIndex = 0;
						this.audioService.setResumeEnabled(false);

						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
								this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
			}
			break;

			case 17:
			{
				// Stop the current track.
				if (this.audioService != null && this.playlist != null)
				{
					Playlist currentServicePlaylist = this.audioService.getPlaylist();
					if (this.playlist.isSameAs(currentServicePlaylist) == true && this.playlist.isCurrentIndex(selectedIndex))
					{
						this.audioService.startIndex = 0;
						this.audioService.setResumeEnabled(false);

						Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
								this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
			}
			break;

			case 18:
			{
				// Rewind the track.
				if (this.audioService != null && this.playlist != null)
				{
					// Becomes true when anything changed, and only then are the rows redrawn.
					boolean isCurrent = false;
					Playlist currentServicePlaylist = this.audioService.getPlaylist();
					// For the current track the player seeks to 0 and the saved cache progress is
					// reset. For any other row, only the saved progress is reset, and only with a
					// bound cache service.
					if (this.playlist.isSameAs(currentServicePlaylist) == true && this.playlist.isCurrentIndex(selectedIndex))
					{
						this.audioService.startIndex = 0;
						this.audioService.setResumeEnabled(false);
						this.audioService.seekTo(0);

						if (this.cacheService != null)
						{
							this.cacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						}
						isCurrent = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setProgress(this.playlist.getUri(selectedIndex), 0);
						isCurrent = true;
					}

					if (isCurrent == true)
					{
						RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
						if (rlAdapter != null)
						{
							rlAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 6:
			{
				// Track info.
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(selectedIndex);
					if (track != null)
					{
						// Stored first, because onPrepareDialog(3) starts the fetch from
						// pendingTrack.
						this.pendingTrack = track;
						this.showDialog(3);
					}
				}
			}
			break;

			case 19:
			{
				// Delete the downloaded file.
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(selectedIndex);
					if (track != null)
					{
						// Deletes through the bound service, or by starting the cache service with
						// a DELETE intent.
						if (this.cacheService != null)
						{
							this.cacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.example.myapp.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
							this.startService(deleteIntent);
						}
					}
				}
			}
			break;

			// Unknown groups go to the base class.
			default:
				handled = false;
				break;
		}

		return handled || super.onContextItemSelected(item);
	}

	// Sets the ringtone once WRITE_EXTERNAL_STORAGE is granted, asking for it if needed.
	private void saveWithStoragePermission(int type, int selectedIndex)
	{
		// Stored before any prompt so the permission result and the settings return know which row
		// and sound to set.
		this.pendingType = type;
		this.pendingIndex = selectedIndex;

		// WRITE_EXTERNAL_STORAGE is a runtime permission on API 23 and up; older systems report it
		// as granted when it is declared.
		int checkPermissionResult = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission.
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRequestPermissionRationale == true)
			{
				String message = this.getString(R.string.file_save_permission_request);

				// One listener serves both buttons and tells them apart by which; only OK requests
				// the permission, with pendingType as the request code.
				DialogInterface.OnClickListener onClickListener = (new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio596391.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio596391.this.pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								Audio596391.this.pendingType = -1;
								Audio596391.this.pendingIndex = -1;
								break;

							default:
								Audio596391.this.pendingType = -1;
								Audio596391.this.pendingIndex = -1;
								break;
						}
					}
				});

				// Back or a touch outside counts as a refusal and clears the pending choice.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio596391.this.pendingType = -1;
						Audio596391.this.pendingIndex = -1;
					}
				};

				this.showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (type)
			{
				// The group number maps to the matching RingtoneManager type.
				case 1:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending item.
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons get the same listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// See saveWithStoragePermission().
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// The request code is the pending sound type, 1 to 3; any other code goes to the base
		// class. A refusal shows nothing.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending ringtone so they can select another one.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	// Asks the user to allow this app to modify system settings.
	private void requestWriteSettings(int type, int selectedIndex)
	{
		// Kept so onActivityResult can continue with the same row after the settings screen.
		this.pendingType = type;
		this.pendingIndex = selectedIndex;

		String message = this.getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = (new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for this package only, and waits for it under
						// request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + Audio596391.this.getPackageName()));
						Audio596391.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Audio596391.this.pendingType = -1;
						Audio596391.this.pendingIndex = -1;
						break;

					default:
						Audio596391.this.pendingType = -1;
						Audio596391.this.pendingIndex = -1;
						break;
				}
			}
		});

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio596391.this.pendingType = -1;
				Audio596391.this.pendingIndex = -1;
			}
		};

		this.showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Checks if the system allows this app to modify system settings.
	 */
	@TargetApi(23)
	private boolean canWriteSettings()
	{
		// Below API 23 no separate settings permission exists, so the answer is true.
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// The user returned from the system settings screen.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user's choice on the settings screen is known only by asking canWriteSettings again,
		// since that screen returns no result.
		if (requestCode == 50)
		{
			if (this.canWriteSettings() == true)
			{
				if (this.pendingType != -1 && this.pendingIndex != -1)
				{
					// Continues to the storage step, which stores the same pending values again.
					this.saveWithStoragePermission(this.pendingType, this.pendingIndex);
				}
			}
			else
			{
				// Clear the pending ringtone so they can select another one.
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not a phone; a missing telephony service counts as a phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);

		if (telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Checks storage, playlist, row, live stream and phone in turn, with a toast for each failure,
	 * and otherwise starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		// A read-only mount also fails here, because only MEDIA_MOUNTED passes.
		if (isExternalStorageMounted() == false)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					this.typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure we have a playlist item to set as the ringtone.
		if (this.playlist != null)
		{
			AudioItem item = null;
			if (this.playlist.isValidIndex(index) == true)
			{
				item = this.playlist.getItem(index);
			}

			if (item != null)
			{
				if (item.playbackType.isLiveStream() == true)
				{
					// Can't set a live track as any of the sounds.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							this.typeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// A ringtone can only be set on a phone.
					boolean isPhone = this.isPhoneDevice();

					// Notification and alarm sounds may be set on a device without telephony; only
					// the ringtone needs a phone.
					if (isPhone == true || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.example.myapp.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws, so callers must pass one of
	 * them.
	 */
	private String typeLabel(int type)
	{
		String result = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	//endregion

	//region Track info

	private String describeItem(AudioItem item)
	{
		// Example: title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)",
		// then a space and the address when the item has a web address. An untitled item falls
		// back to its address, and the whole text is passed to the listening_to string.
		String trackInfo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses appear only when at least one of artist, album and year is
				// non-empty.
				if (hasArtist == true || hasAlbum == true || hasYear == true)
				{
					title += " (";
					if (hasArtist == true)
					{
						title += artist;

						if (hasAlbum == true)
						{
							title += ", " + album;
						}

						if (hasYear == true)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum == true)
						{
							title += album;
							if (hasYear == true)
							{
								title += ", " + year;
							}
						}
						else if (hasYear == true)
						{
							title += year;
						}
					}

					title += ")";
				}

				trackInfo = title;
				if (item.hasWebUrl() == true)
				{
					if (trackInfo.length() > 0)
					{
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			}
			else
			{
				// Use the item's address instead.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackInfo = item.uri;
				}
			}
		}

		// A null item still yields the listening_to text, with an empty track part.
		return this.getString(R.string.listening_to, trackInfo);
	}

	// Receives the metadata read from a track file.
	final class MetadataResultListener implements Id3TagListener
	{
		private Audio596391 outer;
		private AudioItem item;

		public MetadataResultListener(Audio596391 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		/**
		 * A null tag counts as a failure, so the dialog falls back to the item's own info.
		 */
		public void onResult(Id3Tag metadata)
		{
			// No tags could be read.
			if (metadata == null)
			{
				this.dataObtainFailed(null);
				return;
			}

			// The task state is cleared on every outcome, before the UI work is posted.
			outer.trackInfoTask = null;
			outer.pendingTrack = null;

			// The dialog work is posted to the main-thread handler, because the listener may be
			// called off that thread.
			if (this.outer.handler != null)
			{
				this.outer.handler.post(new TrackInfoSuccessRunnable(outer, metadata, this.item));
			}
		}

		public void dataObtainFailed(Throwable throwable)
		{
			outer.trackInfoTask = null;
			outer.pendingTrack = null;

			if (this.outer.handler != null)
			{
				this.outer.handler.post(new TrackInfoFailureRunnable(outer, this.item));
			}
		}

		/**
		 * A cancelled fetch shows nothing; the progress dialog was already removed by its cancel
		 * handler.
		 */
		public void dataObtainCancelled()
		{
			outer.trackInfoTask = null;
			outer.pendingTrack = null;
		}
	}

	// Run in UI thread. Shows the item's own info when no metadata could be read.
	final class TrackInfoFailureRunnable implements Runnable
	{
		private Audio596391 outer;
		private AudioItem item;

		public TrackInfoFailureRunnable(Audio596391 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public void run()
		{
			// Closes the progress dialog, fills the fields from the item alone, and opens the info
			// dialog with the scroll at the top.
			this.outer.removeDialog(3);
			this.outer.setTrackInfo(this.item, null);
			this.outer.trackInfoScrollY = 0;
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	// Run in UI thread. Shows the metadata that was read.
	final class TrackInfoSuccessRunnable implements Runnable
	{
		private Audio596391 outer;
		private Id3Tag metadata;
		private AudioItem item;

		public TrackInfoSuccessRunnable(Audio596391 outer, Id3Tag metadata, AudioItem item)
		{
			this.outer = outer;
			this.metadata = metadata;
			this.item = item;
		}

		@Override
		public void run()
		{
			this.outer.removeDialog(3);
			// The tag supplies the title, artist, album and year, and the description always comes
			// from the playlist item.
			this.outer.trackInfoTitle = this.metadata.title;
			this.outer.trackInfoArtist = this.metadata.artist;
			this.outer.trackInfoAlbum = this.metadata.album;
			this.outer.trackInfoYear = this.metadata.year;
			// Empty, so the stream section stays hidden for file tracks.
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.trackInfoScrollY = 0;
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	// Receives the status of a live stream.
	final class ShoutcastResultListener implements ShoutcastInfoTask.Listener
	{
		private Audio596391 outer;
		private AudioItem item;

		public ShoutcastResultListener(Audio596391 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Successful status goes straight to showShoutcastInfo, which clears the task and posts
		 * the dialog.
		 */
		public void onInfo(ShoutcastInfo info)
		{
			outer.showShoutcastInfo(this.item, info);
		}

		/**
		 * The failed address is remembered, and the dialog still opens with empty stream info.
		 */
		public void onError(String html, int errorCode)
		{
			// Don't ask this address again.
			outer.lastBadHtml = this.item.uri;
			outer.showShoutcastInfo(this.item, ShoutcastInfo.empty());
		}

		public void dataObtainCancelled()
		{
			outer.trackInfoTask = null;
			outer.pendingTrack = null;
		}
	}

	// Run in UI thread.
	final class TrackInfoNotFoundRunnable implements Runnable
	{
		private Audio596391 outer;

		public TrackInfoNotFoundRunnable(Audio596391 outer)
		{
			this.outer = outer;
		}

		@Override
		public void run()
		{
			// Used when no pending track exists: the progress dialog simply closes.
			this.outer.removeDialog(3);
		}
	}

	/**
	 * Clears the task state on the calling thread, then posts the dialog switch to the main
	 * thread.
	 */
	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
	{
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio596391.this.removeDialog(3);
					Audio596391.this.setTrackInfo(item, info);
					Audio596391.this.trackInfoScrollY = 0;
					Audio596391.this.showingTrackInfo = true;
					Audio596391.this.showDialog(2);
					Audio596391.this.isNewTrackHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// A null info, or one that is the same object as ShoutcastInfo.empty(), gives a title-only
		// entry with no stream section.
		if (info != null && info != ShoutcastInfo.empty())
		{
			// The platform's line separator joins the status lines.
			String lineEnding = System.getProperty("line.separator");

			if (info.getStreamName().length() > 0)
			{
				// Example: title "Live" and stream name "News" give "Live", an empty line, then
				// "News".
				this.trackInfoTitle = item.title + lineEnding + lineEnding + info.getStreamName();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();
			// A non-zero online value shows the online text; zero shows offline.
			sb.append(this.getString(
					info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(lineEnding);
			sb.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(lineEnding);
			sb.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(lineEnding);
			sb.append(this.getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(lineEnding);
			sb.append(this.getString(R.string.metadata_bitrate, info.bitrate));

			this.trackInfoShoutcast = sb.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		// Live streams and the fallback path never show artist, album or year.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private boolean isNewTrackHtml(String html)
	{
		// Example: with lastBadHtml set to some address, the same address gives false and any
		// other non-null one gives true. A null address gives false.
		return (html != null && html.equals(this.lastBadHtml) == false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and 3 shows progress. Managed dialogs are created once and
		// reused by showDialog, with onPrepareDialog filling them each time; removeDialog(3)
		// discards the progress dialog so it is created fresh.
		switch (id)
		{
			case 2:
			{
				// Track info.
				LayoutInflater li = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a closed dialog is not
								// saved as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				return alert.create();
			}

			case 3:
			{
				// Progress while getting the track info.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling with no task running only closes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Dialog 2 fills each section, which shows its heading, divider and text only when its string
	 * is non-empty. Dialog 3 starts the fetch that later replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (this.showingTrackInfo == false || this.trackInfoView == null)
				{
					break;
				}

				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						titleText.setText(this.trackInfoTitle);
					}
					else
					{
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutCastHeading != null)
					{
						shoutCastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutCastLine != null)
					{
						shoutCastLine.setVisibility(View.VISIBLE);
					}
					if (shoutCastText != null)
					{
						shoutCastText.setText(this.trackInfoShoutcast);
						shoutCastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutCastHeading != null)
					{
						shoutCastHeading.setVisibility(View.GONE);
					}
					if (shoutCastLine != null)
					{
						shoutCastLine.setVisibility(View.GONE);
					}
					if (shoutCastText != null)
					{
						shoutCastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after layout, when the view has content to
						// scroll. It is only restored when a description is shown.
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, Audio596391.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				// The fetch path depends on the track: a live stream gets a status request, an
				// asset gets its tags read from the APK, and anything else gets a remote tag read.
				AudioItem item = this.pendingTrack;
				if (item != null)
				{
					// A stream whose address failed before skips the request and opens the dialog
					// with empty stream info at once.
					if (item.playbackType.isLiveStream() == true)
					{
						// Only ask for the stream status if its address didn't fail before.
						if (this.isNewTrackHtml(item.uri) == true)
						{
							this.pendingTrack = item;

							ShoutcastResultListener listener = new ShoutcastResultListener(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						this.showShoutcastInfo(item, ShoutcastInfo.empty());
						return;
					}

					this.pendingTrack = item;

					MetadataResultListener listener = new MetadataResultListener(this, item);
					// Assets are opened through a file descriptor, so the task reads them in
					// place.
					if (item.isAsset() == true)
					{
						// The item is bundled in the APK's assets.
						AssetMetadataTask task = new AssetMetadataTask(listener);
						this.trackInfoTask = task;

						try
						{
							String filename = item.uri;
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder gives "a.mp3".
							String path = folder != null && "".equals(folder) == false ? folder + "/" + filename : filename;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException ioEx)
						{
							// openFd throws when the asset is missing or stored compressed; the
							// failure path then shows the item's own info.
							ioEx.printStackTrace();

							// Failed to get metadata.
							this.trackInfoTask = null;
							this.pendingTrack = null;

							if (this.handler != null)
							{
								this.handler.post(new TrackInfoFailureRunnable(this, item));
							}
							return;
						}
					}

					// The item is a remote file.
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					this.trackInfoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				// With no pending track, for example after a restore that lost it, only the
				// progress dialog closes.
				if (this.handler != null)
				{
					this.handler.post(new TrackInfoNotFoundRunnable(this));
				}
			}
			break;
		}
	}

	//endregion

	//region Music control buttons

	@Override
	public void onClick(View v)
	{
		// Play, pause and stop go to the service. Prev and next go to the service only for this
		// playlist and otherwise just move the local index. The indicators toggle or cycle the
		// modes.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// The playlist is handed over before playing, so play always uses this
					// screen's list and its current index, or 0 without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					Intent onClickIntent = new Intent(this.audioService.getPlayAction(), null,
							this, this.audioService.getClass());
					onClickIntent.putExtra("com.example.myapp.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					onClickIntent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
					this.startService(onClickIntent);

					String action = getEventName();
					String category = this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent onClickIntent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(onClickIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent onClickIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(onClickIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, it moves the track itself; otherwise only
				// the highlighted row moves and nothing plays.
				boolean isCurrent = isCurrentPlaylistPlaying();
				if (isCurrent == true)
				{
					Intent onClickIntent = new Intent(
							this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(onClickIntent);
					return;
				}

				if (this.playlist != null)
				{
					this.playlist.moveToPrevious();
					RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
					if (rlAdapter != null)
					{
						rlAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				boolean isCurrent = isCurrentPlaylistPlaying();
				if (isCurrent == true)
				{
					Intent onClickIntent = new Intent(this.
							audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(onClickIntent);
					return;
				}

				if (this.playlist != null)
				{
					// MANUAL advance is used for user presses, as opposed to advancing at track
					// end.
					this.playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
					if (rlAdapter != null)
					{
						rlAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, getString(R.string.error_no_playlist),
						Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				Playlist.ShuffleMode currentMode = this.getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				Playlist.RepeatMode currentMode = this.getRepeatMode();
				switch (currentMode)
				{
					case OFF:
						this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.applyRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Starts the refresh progress, or remembers to start it once the refresh item exists.
	 **/
	private void showRefreshAction()
	{
		if (this.refreshItem != null)
		{
			// The progress layout replaces the item's icon while refreshing.
			MenuItemCompat.setActionView(this.refreshItem, R.layout.audio_refresh_progress);

			// Clear any pending progress.
			this.startProgressPending = false;
		}
		else
		{
			// onCreateOptionsMenu will start the progress after it assigns the refresh item.
			this.startProgressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (this.refreshItem != null)
		{
			// Removing the action view brings the icon back.
			MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}

		// Clear any pending progress.
		this.startProgressPending = false;
	}

	/**
	 * Looked up again in updateControls and set to null in onStop.
	 */
	private SeekBar seekBar;
	/**
	 * Updates the seek bar and elapsed time once, then reschedules itself every 1000 ms while the
	 * service is playing. The chain ends once playback stops or the seek bar or service is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (Audio596391.this.seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						Audio596391.this.seekBar.setProgress(position);
						String time = TimeFormat.format(position);
						Audio596391.this.setCurrentTime(time);
					}
					else
					{
						// A position of -1 shows as 0:00; SeekBar clamps the negative progress to
						// its minimum.
						Audio596391.this.seekBar.setProgress(position);
						String time = "0:00";
						Audio596391.this.setCurrentTime(time);
					}

					if (audioService.isPlaying() == true)
					{
						Audio596391.this.seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows one of two states. When no service is held or it plays another playlist, the controls
	 * go idle with zero times and the no_track title. Otherwise they follow the service's track,
	 * position and duration, and a seek listener is attached.
	 */
	private void updateControls()
	{
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			boolean isCurrent = false;

			if (this.audioService != null)
			{
				isCurrent = this.isCurrentPlaylistPlaying();
			}

			if (this.audioService == null || isCurrent == false)
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				this.setPlayControls(false);

				String time = "0:00";
				this.setCurrentTime(time);

				this.setTotalTime("0:00");

				// Also sets statusText, which later branches compare against.
				this.setTrackTitle(this.getString(R.string.no_track));

				this.startBlink();

				RecyclerView.Adapter rlAdapter = this.recyclerView.getAdapter();
				if (rlAdapter != null)
				{
					rlAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Enabled only while the service holds this playlist.
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack() == true)
				{
					// The maximum is the duration, so progress, position broadcasts and seeks all
					// use the same units.
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's title replaces the current one only when no title view is
					// cached or the title still reads no_track, so an error message shown earlier
					// survives.
					if (this.trackTitleView == null || this.statusText == null ||
							this.statusText.equals(this.getString(R.string.no_track)))
					{
						String trackTitle = this.audioService.getNowPlayingText();
						this.setTrackTitle(trackTitle);
					}

					int position = this.audioService.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						String time = TimeFormat.format(position);
						this.setCurrentTime(time);
					}
					else
					{
						this.seekBar.setProgress(0);
						String time = "0:00";
						this.setCurrentTime(time);
					}

					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						String time = TimeFormat.format(duration);
						this.setTotalTime(time);
					}
					else
					{
						this.setTotalTime("0:00");
					}

					// Starts the once-a-second progress updates.
					if (this.audioService.isPlaying() == true)
					{
						this.seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// Respond to the user moving the position thumb.
				SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek. Seeking reaches the service only for this
						// playlist, but the label follows the thumb whenever a service exists.
						if (fromUser == true)
						{
							if (Audio596391.this.audioService != null)
							{
								if (Audio596391.this.isCurrentPlaylistPlaying() == true)
								{
									Audio596391.this.audioService.seekTo(progress);
								}
								String time = TimeFormat.format(progress);
								Audio596391.this.setCurrentTime(time);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				};

				this.seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
				// Play and pause visibility follow the service's actual playing state.
				this.setPlayControls(this.audioService.isPlaying());
			}
		}
	}

	private void resetPosition()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Asks the playlist manager service to load the playlist file.
	 *
	 * @param maxAgeMilliSecs May be 0 to load first, ask questions later.
	 **/
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR status.
		Intent serviceIntent = new Intent("com.example.myapp.Audio596391.PlaylistManager.action.LOAD", null, this,
				Audio596391_PlaylistManager.class);
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596391_playlist.json");
		serviceIntent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		this.startService(serviceIntent);
	}

	/**
	 * Looked up lazily by the setters below; trackTitleView is reset in onStop and playTrack.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void setPlayControls(boolean isPlaying)
	{
		// Pause shows only when the service is playing this playlist; in every other case play
		// shows. Example: the service playing another screen's playlist leaves play visible here.
		boolean hidePlay = (isPlaying == false ? false : this.isCurrentPlaylistPlaying());

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (hidePlay == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (hidePlay == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Used until applyToolbarColors sets the theme colors in onCreate.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE keeps the current icon and brightens it; any other mode resets the icon and
			// dims it.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// Apply dimmed color.
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// Use brighter color to indicate state.
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// Apply dimmed color.
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK switches to the repeat-one icon. OFF and unknown modes dim the plain icon,
			// while ALL_TRACKS shows it bright.
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Apply dimmed color.
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// Use brighter color to indicate state.
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Use brighter color to indicate state.
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// Apply dimmed color.
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Toast toast = null;

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is created and reused, so quick repeated toggles replace its text instead
			// of queuing several toasts.
			if (toast == null)
			{
				int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String elapsedTimeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(elapsedTimeText);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when no title view exists, so later comparisons see the
		// newest text.
		this.statusText = trackTitle;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(trackTitle);
		}
	}

	//endregion

	//region Blinking current time indicator

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed time label between visible and invisible. The phase flips only
	 * while the label exists.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio596391.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlink()
	{
		// Does nothing until setCurrentTime has looked up the label. The label starts visible.
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (this.blinker != null)
		{
			this.blinker.stop();
		}
		// The label stays shown whichever phase the blink stopped in.
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//endregion

	//region Periodic cache sync

	private CacheSyncTask cacheTask;

	/**
	 * Only one sync runs at a time: an earlier task is cancelled and replaced. The activity is set
	 * before execute so doInBackground can reach it.
	 */
	private void startCacheSync()
	{
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * Only a non-empty address with a bound service reaches the file check, at the path the cache
	 * service gives for that address.
	 */
	private boolean cachedFileExists(String uri)
	{
		// False when there is no cache service or no track address, so a missing service counts as
		// a missing file.
		return this.cacheService != null && uri != null && uri.length() > 0 &&
				new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Walks the playlist off the main thread and repairs each track's cache entry against the
	 * files on disk and the player's state. It returns true if anything changed, and onPostExecute
	 * then redraws the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio596391 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds.
			Boolean hadChange = (Boolean) result;

			if (this.isCancelled() == false)
			{
				if (hadChange == true && this.activity.recyclerView != null)
				{
					RecyclerView.Adapter recyclerViewAdapter = this.activity.recyclerView.getAdapter();
					if (recyclerViewAdapter != null)
					{
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			// Without a playlist or a cache service, nothing is checked and false is returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Read once per run, so a preference change applies from the next sync.
				final boolean cacheEnabled = CachePrefs.isEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// For another playlist, or none, the current item is AudioItem.empty(), so no
					// track here counts as playing.
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (isCurrent == true)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Checked on each track so a cancel from onStop or a newer sync stops the
						// walk early.
						if (isCancelled() == true)
						{
							break;
						}

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}

						String uri = track.uri;

						boolean isPlaying = track.isSameTrack(currentItem);
						boolean cached = activity.cacheService.isTracked(uri);
						if (cached == true)
						{
							CacheItem cachedItem = activity.cacheService.getItem(uri);
							// A pinned entry keeps its downloaded flag only while caching is
							// enabled and the file exists.
							if (cachedItem.pinned == true)
							{
								// The downloaded flag is cleared when caching is disabled
								// or the file is missing. With caching disabled, every
								// downloaded flag is cleared.
								if ((cacheEnabled && activity.cachedFileExists(uri)) == false)
								{
									// The state is wrong, but fix it quietly.
									activity.cacheService.setDownloaded(uri, false);
									result = true;
								}
							}
							else if (cachedItem.state == CacheItem.State.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(uri))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.State.NONE);
								}
								result = true;
							}

							// Check QUEUED.
							CacheItem.State state = cachedItem.state;
							// With auto download on, queued cacheable non-live tracks start
							// downloading.
							if (autoDownload == true && state == CacheItem.State.QUEUED)
							{
								if (track.isCacheable() == true && track.playbackType.isLiveStream() == false)
								{
									activity.cacheService.download(track.uri);
								}
							}
							else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
									&& (isPlaying == false || isCurrent == false))
							{
								// Wrong state. Set it quietly.
								activity.cacheService.setState(uri, CacheItem.State.STOPPED);
								// A track marked PLAYING or STREAMING that is not the service's
								// current track of this playlist is set to STOPPED.
								result = true;
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live player state; a stopped player leaves its entry unchanged.
						if (isPlaying == true && isCurrent == true)
						{
							if (activity.audioService.isPlaying() == true)
							{
								if (activity.audioService.isStreaming() == true)
								{
									activity.cacheService.setState(uri, CacheItem.State.STREAMING);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.State.PLAYING);
								}
								result = true;
							}
							else if (activity.audioService.isPaused() == true)
							{
								activity.cacheService.setState(uri, CacheItem.State.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the download flags are repaired; play states are left
					// as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled() == true)
						{
							break;
						}

						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
						{
							continue;
						}

						String uri = track.uri;

						boolean cached = activity.cacheService.isTracked(uri);
						if (cached == true)
						{
							CacheItem cachedItem = activity.cacheService.getItem(uri);
							if (cachedItem.pinned == true)
							{
								if ((cacheEnabled && activity.cachedFileExists(uri)) == false)
								{
									activity.cacheService.setDownloaded(uri, false);
									result = true;
								}
							}
							else if (cachedItem.state == CacheItem.State.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(uri))
								{
									activity.cacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.State.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask passes results as Object.
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	//endregion

	//region Activity options

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Called when the user leaves the activity, such as with the Home key.
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//endregion

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio596391.parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio596391_activity_title);
	}
}
