/*
 * An Android activity that shows an audio playlist in a RecyclerView above a bottom bar of media
 * controls. It binds to AudioService for playback and to AudioCacheService for offline downloads.
 * A playlist that is not expandable is built directly from resource arrays. An expandable one is
 * loaded, expanded and saved by the Audio596386_PlaylistManager service, which answers through
 * local broadcasts handled by PlaylistManagerReceiver. The two service connections fill
 * audioService and audioCacheService, and receivers registered in onStart and removed in onStop
 * keep the controls, seek bar and rows current. Context menu items carry the track index as their
 * item id and the action as their group id; sound actions pass through permission steps that
 * remember the request in pendingRequestCode and pendingTrackIndex.
 */
package com.Welvotec.myapp;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * Handles clicks on the control buttons and receives the adapter's item-click and context-menu
 * callbacks. onCreate builds the views, onStart binds both services and registers the receivers,
 * and onStop undoes all of it, so every service and receiver reference is valid only between
 * onStart and onStop.
 */
public class Audio596386 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Kept only as a field and not written to the saved-state bundle, so each new instance
     * resolves it again in onCreate.
     */
    int appLabelIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Options menu
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable is the only
     * code here that uses it, and it always passes "material".
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

    // Context menu groups (the sound groups double as permission request codes):
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * The cache actions use group ids CUSTOM_GROUP_BASE plus 1 to 9, that is 11 to 19.
     * onCreateItemContextMenu never adds offset 5, but onContextItemSelected routes it to the same
     * play action as offset 4.
     */
    private static final int CUSTOM_GROUP_BASE = 10;

    // Dialogs:
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids. Any other id is passed to the superclass in onCreateDialog, so these
     * values must not collide with dialog ids the superclass handles.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult recognizes the return from that screen by this value.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age of the saved playlist file.
     * onCreate passes 0 instead when the track info dialog or a track info fetch was active before
     * recreation.
     */
    private static final long PLAYLIST_CACHE_LIFETIME = 86400000L;

    // pending sound request (remembered while waiting for permissions):
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no sound request is waiting. Both are set together when
     * a request starts and are reset together when the user declines or cancels, when the
     * permission result arrives, or when the sound is set.
     */
    private int pendingTrackIndex = -1;

    // Audio player:
    private PlaybackType playerType = PlaybackType.STREAM;

    // Toolbar color applied to the media controls:
    private int toolbarColor;

    // Remember this so it can be redisplayed if the activity is recreated:
    private String statusText;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * the first bind completes, which is why every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions start
     * AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheClient;

    /**
     * One Toast is reused, so repeated shuffle or repeat toggles replace the visible text instead
     * of queueing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * Starting values only. applyToolbarColors replaces both during onCreate and again whenever
     * the toolbar swatch is ready.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;

    // Track Info
    boolean showingTrackInfo;
    /**
     * The track info dialog's vertical scroll offset. onSaveInstanceState captures it from the
     * scroll view and onPrepareDialog restores it after layout. A fresh info load resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated again each time onCreateDialog builds TRACK_INFO_DIALOG. onPrepareDialog and
     * onSaveInstanceState read the child views from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by the metadata callbacks, saved and restored across
     * recreation, and copied into the dialog by onPrepareDialog. An empty string hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Getting and showing track info asynchronously
    AudioItem pendingItem;
    /**
     * The metadata fetch in progress: a station info task for live streams, or an asset or remote
     * tag task otherwise. It is cancelled by cancelling the progress dialog and in onDestroy. The
     * result callbacks clear it.
     */
    MetadataTask pendingTask;
    /**
     * Holds the uri of the live stream whose last info fetch failed. hasTrackInfoChanged compares
     * against it so that the same stream is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable finds track types for the track files. It selects loading
     * through the playlist manager over building the playlist from resource arrays, and it also
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound becomes true only once onServiceConnected runs. bindRequested becomes true when
     * bindService is called, which prevents a second bind while the first connection is pending.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value, so it is already true while the connection is still
     * pending. onServiceConnected sets it again and onServiceDisconnected clears it.
     */
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * When true with no auto-play track, refreshPlaylistView or the service connection plays track
     * 0. onCreate resets it to false.
     */
    private boolean startPending;
    /**
     * Set when the activity is about to be recreated for a configuration change, and reset in
     * every onPause.
     */
    private boolean configChanging;

    // Refresh options menu item:
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item; expandable
     * playlists set it. startProgressWhenReady records that showRefreshItem ran before the menu
     * existed, so onCreateOptionsMenu can start the progress view later.
     */
    private boolean needRefreshAction;

    // Share options:
    private boolean canShare = true;
    /**
     * Controls whether the options menu keeps the share action.
     */
    private boolean showShareOption = true;

    // Context menu sound options:
    private boolean canSetRingtone = true;
    /**
     * These flags, together with canShare, gate both the context menu entries and the handling of
     * a selected entry.
     */
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;

    /**
     * The playlist shown in the list. It can be replaced by the service's instance of the same
     * playlist in onServiceConnected, or by the manager's playlist when a load or expansion
     * completes.
     */
    private Playlist playlist;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, always with the key "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596386_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false means onToolbarSwatchReady supplies the colors; that callback repaints
        // the media control bar.
        return false;
    }

    /**
     * The empty body replaces the superclass's behavior for this hook, because super is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The order of steps matters here. The broadcast manager must exist before onStart registers
     * receivers. The controls stub must be inflated before the buttons are looked up. The recycler
     * view and layout manager must exist before the playlist is built, so refreshPlaylistView can
     * attach the adapter and restore the scroll position.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Becomes true when the saved state shows the info dialog was open or a fetch was pending.
        // In that case the playlist load uses a maximum age of 0.
        boolean wasShowingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, because every receiver registration and unregistration
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596386_activity_title);

        // Apply the music_controls layout to the ViewStub in the standard layout:
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) keeps the id that the layout root already has. After
        // inflation, onToolbarSwatchReady looks up R.id.music_controls and casts it to a
        // LinearLayout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields. updatePlayPauseButtons repeats the
        // lookup if they are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Track navigation buttons:
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        // The previous and next buttons are not cached. onClick tells every control apart by view
        // id.
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Shuffle/repeat indicators are imagebuttons so they get the ripple but without touch gestures:
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Receives its PlaylistAdapter in refreshPlaylistView. The receivers, click handlers and
        // CacheSyncTask notify the rows through recyclerView.getAdapter().
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if changes in content do not change the layout size of the RecyclerView:
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager:
        layoutManager = new LinearLayoutManager(this);
        // The same layout manager is used by saveListPosition and restoreListPosition to persist
        // the first fully visible row.
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The id is passed to AppInfo.getAppName for the share text
        // fallback.
        if (appLabelIndex == -1) {
            appLabelIndex = AppInfo.getAppLabelIndex(this);
        }

        // The following values may be retained after a configuration change:
        if (savedInstanceState != null) {

            // Restore activity state:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keeps the saved dialog state separately, because a pending fetch also counts as
            // showing info when the load age is chosen.
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true; // we're waiting for track info
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the same text back into statusText and shows it in the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // playlistExpandable is restored here, but the branch below recomputes it unless a
            // playlist load or expansion is already running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Examine the starting intent:
        Intent startingIntent = getIntent();
        // -1 means the intent has no track to auto-play. Any value of 0 or more is played once, by
        // refreshPlaylistView or by the service connection.
        if (startingIntent != null) {
            // autoPlayTrack may be supplied by a notification's content intent or another module:
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // Initialize activity state:
        startPending = false;

        // If playlist not loading or expanding,
        if (!Audio596386_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if the playlist is expandable based on the presence of a track_types array:
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596386_track_types, R.array.Audio596386_track_files);
            // The playlist is not assigned on this path. It arrives later through PLAYLIST_LOADED,
            // or through PLAYLIST_NOT_LOADED followed by an expansion.
            if (playlistExpandable) {
                // it is expandable, so load it:
                needRefreshAction = true;
                // For example, a fresh launch passes 86,400,000 ms, while recreation with the info
                // dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? PLAYLIST_CACHE_LIFETIME : 0L);
            } else {
                // otherwise build it from the track arrays:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same name and owner class as the template in expandPlaylist.
                builder.name = "Audio596386/playlist_0";
                builder = builder.addTracks(this, R.array.Audio596386_track_files, R.array.Audio596386_track_titles, R.array.Audio596386_track_descriptions, R.array.Audio596386_track_types);
                builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                // On a fresh create, playlist and audioService are both still null, so these modes
                // come from the player preferences or their defaults.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = (getClass().getName());
                playlist = builder.build();
                // audioService is not yet bound here, so this only attaches the adapter and
                // restores the scroll position. Auto-play waits for the service connection.
                refreshPlaylistView();
            }
        } else {
            // A playlist load/expansion is already happening:
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these. After recreation, the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio596386_track_types, R.array.Audio596386_track_files);
            }

            // The refresh progress is shown for an expansion in progress, not for a plain load.
            if (Audio596386_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }

        }

        // Make the volume control affect the correct stream:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current display rotation:
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE acts as a "no swatch color yet" value, so applyToolbarColors takes its
        // colors from the toolbar theme.
        applyToolbarColors(Color.WHITE);

    }

    /**
     * When inverseTextColor is WHITE, the highlight color comes from the toolbar theme's primary
     * text color, and keeps its previous value if the theme attribute does not resolve. Any other
     * value becomes the highlight directly. The normal color starts equal to the highlight and is
     * then replaced by the theme's secondary text color, with the highlight passed as its fallback
     * argument.
     */
    private void applyToolbarColors(int inverseTextColor) {
        // Set default highlight and normal colors:
        if (inverseTextColor == Color.WHITE) {
            // No theme color has been established so use the theme to determine the text color:
            final int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            // resolveThemeResId returns 0 when the toolbar_theme attribute is not set; the colors
            // are then left unchanged.
            if (themeAttr != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, themeAttr));
            }
        } else {
            highlightColor = inverseTextColor;
        }
        // Without a resolvable theme, the indicators are tinted the same as the main controls.
        normalColor = highlightColor;
        int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            normalColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, themeAttr), highlightColor);
        }

        // Highlight color is used for the player controls and texts:
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Normal color is used for player indicators:
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * A WHITE base color leaves the control bar background unchanged. Any other color is stored in
     * toolbarColor and painted onto the music_controls layout. The text color is always passed on,
     * so WHITE there means theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int inverseTextColor) {

        if (baseColor != Color.WHITE) {
            toolbarColor = baseColor;
            // Change the color of the bottom media control toolbar:
            LinearLayout lay = (LinearLayout)findViewById(R.id.music_controls);
            if (lay != null) {
                lay.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(inverseTextColor);
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * The playback type is read from the preferences on every start. Binding is guarded so that a
     * start following a bind that is still pending does not bind twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // onStop clears both flags, so the next start binds again. playTrack may also set
        // bindRequested when it binds on demand.
        if (!serviceBound && !bindRequested) {
            // Initialize audio service for player view:
            bindRequested = true;
            Intent intent = new Intent("com.example.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The field takes bindService's return value, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register receivers:
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, so registrations never stack up.
            IntentFilter filter = new IntentFilter("com.example.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Service state, position, now-playing text, track change and error broadcasts all
            // reach AudioServiceReceiver.
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (cacheReceiver == null) {
            // Download, delete and status-change broadcasts from the cache service only refresh
            // the rows.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // The playlist manager reports loaded, not loaded, saved, expanded and error results
            // through these actions.
            IntentFilter filter = new IntentFilter("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.myapp.Audio596386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects, this shows the no-track state. onServiceConnected calls it
        // again once audioService is set.
        updatePlayerUi();

    }

    /**
     * Runs only for expandable playlists when the activity returns from being stopped. It reads
     * the manager's stored status. EXPANDED triggers another expansion and SAVED reloads with the
     * 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAds();

            PlaylistStatus ps = Audio596386_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_LIFETIME);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position and playback snapshot are written on every pause, so
        // restoreListPosition finds them after recreation or return.
        super.onPause();
        saveListPosition();
        // The flag only spans the time between a configuration-change retain and the next pause.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse. It saves the playlist, cancels the cache sync, unbinds both
     * services, unregisters every receiver, drops cached views so they are looked up again, and
     * clears the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, because the manager's own run
        // covers the save.
        if (playlistExpandable && !Audio596386_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            // The task reads activity fields from a background thread, so it is cancelled before
            // the services it uses are unbound.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding when bound or still connecting. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            // Also unbinds while the connection is still pending. Both flags are then cleared for
            // the next onStart.
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that updatePlayerUi and setTrackTitle look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Stops any progress spinner on the refresh item and clears the deferred flag.
        hideRefreshItem();

    }

    @Override
    public void onDestroy() {
        // Cancels the metadata fetch before the activity goes away, so its listener does not post
        // dialog work for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        // The blinker's handler would otherwise keep running and hold this activity.
        progressBlinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog is showing with its view; otherwise onCreate restores the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. When the managed progress dialog is shown again
        // after recreation, onPrepareDialog starts the fetch again for this item.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Installs an empty playlist template with this name, the current modes and the owner class as
     * the manager's current playlist. It then starts the EXPAND action with the resource array ids
     * and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start the background service to expand the playlist:
        Intent intent = new Intent("com.example.myapp.Audio596386.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio596386_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = ("Audio596386/playlist_0");
        builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = (this.getClass().getName());
        // The template is set before startService, so it is already in place when the service
        // handles the intent.
        Audio596386_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596386_track_files);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596386_track_titles);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596386_track_descriptions);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596386_track_types);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596386_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, so a later load with
        // the maximum age can use it.
        intent.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Show progress on the refresh options menu item:
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the same
     * adapter. It then restores the saved scroll position. With both a playlist and a bound
     * service, it may start a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // If there is no adapter, create a new one:
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with the row layout for this activity. Later playlist
            // changes go through setPlaylist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596386));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position on every call, including after a playlist load or
        // expansion replaces the list.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack, set from the starting intent, is consumed once. startPending plays
            // from index 0. Either way playback starts only if the service is stopped or paused on
            // a different playlist.
            if (autoPlayTrack >= 0) {
                // Play if the service is stopped, or paused on a different playlist:
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // For example, if the service is paused on this same playlist, nothing plays, so
                // the user's paused position is kept. If it is paused on another playlist,
                // playback switches to this track.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // only at startup
            } else if (startPending) {
                // Play if the service is stopped, or paused on a different playlist:
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                // Neither an auto-play track nor a pending start is set, so there is nothing more
                // to do.
                return;
            }
            startPending = false;
        }
    }

    /**
     * Plays the tapped row. A negative index leaves playback untouched.
     */
    @Override
    public final void onItemClick(int index) {
        // Using negative index to identify a parent item or some other non-track:
        if (index < 0) return;

        playTrack(index);

        // Analytics hooks:
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity playlist's current index first, then takes the item from the adapter and
     * stops if there is none. With a bound service, it hands over the playlist, resets startIndex
     * and resume, and sends a play intent carrying the index. If the connection is not up yet, it
     * binds with the same intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index) {
        // Start playing the selected track:
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.myapp.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Cleared so that the next setTrackTitle looks up the title view again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in their own named preference file. This is separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.example.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then to the activity playlist, then to the icon, then saves
     * it. commit writes synchronously. The toast shows only for a non-empty message; the options
     * menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Adjust the repeat mode on the service (if it is running);
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicators:
        updateRepeatIcon(repeatMode);

        // Save the repeat mode in the preferences:
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Notify the user:
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Marks and shuffles the activity playlist, then marks the service's playlist and shuffles it
     * as well unless containsSameItems reports that it holds this playlist's items. It then
     * updates the icon, saves the mode, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffle the playlist if needed:
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Shuffle the service playlist if needed:
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already contains this playlist:
                if (playlist == null || !servicePlaylist.containsSameItems(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicators:
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode in the preferences:
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        // Notify the user:
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * getSavedRepeatMode returns the stored value, or OFF when none is stored, whenever the
     * preferences object exists. So the playlist and service fallbacks run only if
     * getPlayerPreferences returns null. For example, with nothing saved the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode. With the preferences available, the saved value or SEQUENTIAL is
     * returned and the playlist and service are not consulted.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A stored string that names no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A stored string that names no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from the activity's own preferences and scrolls there. It defaults to 0,
     * the top of the list, when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex". With a playlist it also stores the
     * playback state name and the current track index.
     */
    private void saveListPosition() {
        // Save the first visible item on list as the browse position:
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, -1, is returned when no row is fully visible. It is stored as 0, so the
            // next restore goes to the top.
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned as an always-visible action with its icon, or removed when sharing
     * is off. The refresh item is kept only for expandable playlists, and a progress request that
     * arrived before the menu existed is applied here. The three-argument super call finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Fix up the share action button:
        if (showShareOption) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Refresh menu item is shown/hidden as needed:
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        // Check the current shuffle mode:
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode:
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices count as handled only when a playlist exists. Shuffle choices leave handled
     * false, so the superclass also receives them. Anything not handled here goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_on:
                // Also passed on to the superclass:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Also passed on to the superclass:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                saveListPosition();
                // Saves the scroll position before expanding, so the rebuilt list returns to the
                // same row.
                expandPlaylist();
                // Analytics hooks:
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String message = "";
                // The share text comes from the service's now-playing text when it is a real
                // title, followed by the item's web url. Otherwise it is the current playlist
                // item's description, and as a last resort the app name. For example, a
                // now-playing "Song" with a web url becomes listening_to("Song"), then a space,
                // then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // Skips the no_track placeholder, so "listening to" is never built around that
                    // text.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * this one. Seeking, the previous/next delegation and the audio broadcasts all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, and
     * onContextItemSelected decodes both. An index outside the playlist produces no menu. A null
     * item still gets the sound and share entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony. hasTelephony treats a missing TelephonyManager as
        // present.
        if (canSetRingtone && hasTelephony()) {
            menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }

        // Offline cache actions for tracks that can be downloaded:
        if (item != null && item.isCacheable() && !item.playbackType.isLiveStream()) {
            // Download entries appear only for items that can be cached and are not live streams.
            // The same test is repeated when a download is chosen.
            menu.add(CUSTOM_GROUP_BASE + 1, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CUSTOM_GROUP_BASE + 2, index, 0, R.string.audio_context_menu_download);
            menu.add(CUSTOM_GROUP_BASE + 3, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(CUSTOM_GROUP_BASE + 4, index, 0, R.string.audio_context_menu_play);
            menu.add(CUSTOM_GROUP_BASE + 6, index, 0, R.string.audio_context_menu_pause);
            menu.add(CUSTOM_GROUP_BASE + 7, index, 0, R.string.audio_context_menu_stop);
            menu.add(CUSTOM_GROUP_BASE + 8, index, 0, R.string.audio_context_menu_rewind);
            menu.add(CUSTOM_GROUP_BASE + 9, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * The menu item id carries the playlist index (see onCreateItemContextMenu), and the group id
     * selects the action. An id of -1 is not a track index and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int index = menuItem.getItemId();
        switch (menuItem.getGroupId()) {
            // Storing pendingItem before showDialog matters, because onPrepareDialog for the
            // progress dialog reads it to start the fetch.
            case TRACK_INFO_GROUP:
                // Show metadata for selected item:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case RINGTONE_GROUP:
                // Save ringtone from selected item:
                if (canSetRingtone) {
                    // A two-step flow. Without the write-settings permission, the request goes
                    // through the system settings screen first, and onActivityResult then
                    // continues into requestSetSound's storage permission check.
                    if (canWriteSettings()) {
                        requestSetSound(RINGTONE_GROUP, index);
                    } else {
                        requestWriteSettings(RINGTONE_GROUP, index);
                    }
                }
                break;

            case NOTIFICATION_SOUND_GROUP:
                // Save notification sound:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetSound(NOTIFICATION_SOUND_GROUP, index);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_GROUP, index);
                    }
                }
                break;

            case ALARM_SOUND_GROUP:
                // Save alarm sound:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetSound(ALARM_SOUND_GROUP, index);
                    } else {
                        requestWriteSettings(ALARM_SOUND_GROUP, index);
                    }
                }
                break;

            case SHARE_GROUP: {
                // Share a description of the item:
                if (canShare) {
                    // Describes the long-pressed row rather than the playing track. An empty
                    // description falls back to the app name.
                    Intent resultIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String message = describeNowPlaying(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                            }
                            resultIntent = new Intent(Intent.ACTION_SEND);
                            resultIntent.setType("text/plain");
                            resultIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (resultIntent != null) {
                        this.startActivity(resultIntent);
                    }
                }
                break;
            }

            case CUSTOM_GROUP_BASE + 1:
                // Download the selected item, then play it:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.playbackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code. PendingIntent matching
                        // ignores extras, so reusing a code with the same action and target would
                        // return the earlier intent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist runningPlaylist = playlist;
                        String runningTitle = item.title;
                        // The play intent targets AudioService directly. It carries the track
                        // index, the playlist id, the manager's action prefix, the title when
                        // present, and a PendingIntent wrapping the manager's load intent for the
                        // playlist file.
                        Intent intent = new Intent("com.example.myapp.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.example.myapp.extra.TRACK_INDEX", index);
                        intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
                        if (runningPlaylist != null) {
                            intent.putExtra("com.example.myapp.extra.PLAYLIST_ID", runningPlaylist.id);
                        }
                        intent.putExtra("com.example.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio596386_PlaylistManager.getActionPrefix());
                        if (runningTitle != null && !runningTitle.isEmpty()) {
                            intent.putExtra("com.example.myapp.extra.TITLE", runningTitle);
                        }
                        Intent loadIntent = Audio596386_PlaylistManager.createLoadIntent(this, "Audio596386_playlist.json");
                        intent.putExtra("com.example.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // With a bound cache service, the download runs directly and fires the
                            // play intent when done. Otherwise the cache service is started with
                            // DOWNLOAD and the same autoplay intent as extras.
                            if (audioCacheService != null) {
                                // Have cache service download file then start the pending play intent:
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.example.myapp.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            // Analytics hooks:
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CUSTOM_GROUP_BASE + 2:
                // Download the selected item without playing it:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.playbackType.isLiveStream()) {
                        // Same fallback as download-and-play, but AUTOPLAY is false and no play
                        // intent is attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent startIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.example.myapp.extra.FROM_URI", item.uri);
                            startIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case CUSTOM_GROUP_BASE + 3:
                // Cancel download of item:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CUSTOM_GROUP_BASE + 4:
            case CUSTOM_GROUP_BASE + 5:
                // Play the selected track:
                playTrack(index);
                // Analytics hooks:
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CUSTOM_GROUP_BASE + 6:
                // Pause the current track:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CUSTOM_GROUP_BASE + 7:
                // Stop the current track:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CUSTOM_GROUP_BASE + 8: {
                // Rewind track if current, and reset its cached position:
                if (audioService != null && playlist != null) {
                    boolean uiUpdateNeeded = false;
                    // On the playing row, the service seeks to 0 and the cached progress is reset
                    // to 0. On any other row only the cached progress is reset, and only when the
                    // cache service is bound. The rows are redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        uiUpdateNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        uiUpdateNeeded = true;
                    }
                    if (uiUpdateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CUSTOM_GROUP_BASE + 9:
                // Delete downloaded item:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletion uses the bound service when available; otherwise it starts
                            // the cache service with a DELETE intent for the uri.
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.example.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.myapp.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Remembers the request and then needs WRITE_EXTERNAL_STORAGE. Without it, the request is
     * made, after a rationale dialog if Android asks for one, using the sound group as the request
     * code, and onRequestPermissionsResult continues. With the permission held, the sound is set
     * at once and the pending request is cleared.
     */
    private void requestSetSound(int requestCode, int index) {
        // Request storage permission; if successful, will continue with pending sound request
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after that, request the permission again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596386.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending request, so a
                                        // later permission result has nothing to continue.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }

        } else {
            // Start the SetRingtoneService intent service in the background:
            switch (requestCode) {
                case RINGTONE_GROUP:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_GROUP:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_GROUP:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, so a later permission callback does not repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel, and each anonymous listener switches on
     * `which`. Dismissing the dialog by the back key or an outside tap goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request code is the sound group, which selects the ringtone type, and the index comes
     * from pendingTrackIndex. An empty grantResults array, which Android delivers when the request
     * is interrupted, counts as denied. The pending request is cleared in every case, including
     * request codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted so proceed with sound request:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted so proceed with sound request:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted so proceed with sound request:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request and explains it. OK opens the system screen that manages
     * write-settings for this package, with the request code WRITE_SETTINGS_REQUEST, and
     * onActivityResult picks up from there. Cancel or dismiss drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        // Request write settings permission; if successful, will continue with pending sound request
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen for granting the write settings permission:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app only, not
                                // the list of all apps.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M), the write-settings permission is granted at install time, so only newer
     * systems need to be asked at runtime.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows station info for a live item, or just its title when info is ShoutcastInfo.empty().
     * Task callbacks call this, so the dialog work is posted to the activity handler. The pending
     * task and item are cleared first so later code sees no fetch in progress.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) handler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                        // The info is compared by reference with ShoutcastInfo.empty(). A null
                        // info or the empty one shows only the item title and hides the station
                        // section.
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String lineSeparator = System.getProperty("line.separator");
                            // For example, title "Radio" and stream name "Jazz" give "Radio", two
                            // line separators, then "Jazz". An empty stream name leaves just
                            // "Radio".
                            if (info.getStreamName().length() > 0) {
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamName();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines, joined by the system line separator: online or offline
                            // status, current and unique listeners, peak listeners, maximum
                            // listeners, and bitrate.
                            trackInfoShoutcast =
                                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                            getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        // Live items have no tag data, so the artist, album and year rows are
                        // hidden by onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // The info dialog shows from the top, and onPrepareDialog fills it from
                        // the fields set just above.
                        showDialog(TRACK_INFO_DIALOG);

                        hasTrackInfoChanged(item.uri);
                    }
                }
        );
    }

    /**
     * Returns false for a null uri or for the uri whose last info fetch failed. For example, after
     * a failure on uri U, asking for U's info again shows only its title without fetching, while
     * any other uri is fetched.
     */
    private boolean hasTrackInfoChanged(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, so every per-show value
     * is set in onPrepareDialog. The info layout is inflated here, and each rebuild replaces
     * trackInfoView.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState stops recording an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and forgets the item. If the
                // fetch has already finished, nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Managed dialogs run this on every showDialog. For TRACK_INFO_DIALOG it copies the trackInfo*
     * fields into the view. For GETTING_TRACK_INFO_DIALOG it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Copies the fields only while the info is meant to be visible.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, station and description sections are each a
                    // heading, divider and text. Each is shown only when its string is non-empty
                    // and otherwise set to GONE, so no empty headings remain.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the new
                            // text is laid out. It runs only when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // No item can be present when the activity shows the managed progress dialog again
                // after the fetch has finished or was never saved. The spinner then closes itself
                // on the next message loop.
                if (pendingItem == null) {
                    // Nothing to get, so close the progress dialog:
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else {
                    final AudioItem item = pendingItem;
                    // Live streams fetch station info unless the last fetch for that uri failed.
                    // Other items read tags from the bundled asset or from the remote uri.
                    if (item.playbackType.isLiveStream()) {
                        if (hasTrackInfoChanged(item.uri)) {
                            pendingItem = item;
                            pendingTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                public void onInfo(ShoutcastInfo result) {
                                    // A null result is treated like the empty info, so the dialog
                                    // shows just the title.
                                    if (result == null) {
                                        result = ShoutcastInfo.empty();
                                    }
                                    loadTrackInfo(item, result);
                                }

                                public void onError(String html, int errorCode) {
                                    // Remembers the failed uri, so the next request for the same
                                    // stream skips fetching.
                                    lastBadHtml = item.uri;
                                    // Pass a blank info since we treat any exception as a parse error:
                                    loadTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                            ((ShoutcastInfoTask)pendingTask).execute(item.uri);
                        } else {
                            // No change, just report the track title:
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Id3TagListener listener = new Id3TagListener() {
                            public void onResult(Id3Tag result) {
                                String title;
                                String author;
                                String album;
                                String year;
                                String artist;
                                if (result != null) {
                                    title = result.title;
                                    author = result.author;
                                    artist = result.artist;
                                    album = result.album;
                                    year = result.year;
                                } else {
                                    title = "";
                                    author = "";
                                    album = "";
                                    year = "";
                                    artist = "";
                                }
                                // For example, with no title and author "A", both the shown title
                                // and, when artist is empty, the artist become "A".
                                if ((title == null || title.length() == 0) && (author != null && author.length() > 0)) {
                                    title = author;
                                }

                                // Cleared before the UI work is posted, so by the time the dialog
                                // shows no fetch appears to be running.
                                pendingTask = null;
                                pendingItem = null;

                                trackInfoTitle = title;
                                if (artist != null && artist.length() > 0) {
                                    trackInfoArtist = artist;
                                } else if (author != null && author.length() > 0) {
                                    trackInfoArtist = author;
                                } else {
                                    trackInfoArtist = "";
                                }
                                trackInfoAlbum = (album != null) ? album : "";
                                trackInfoYear = (year != null) ? year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;

                                // The dialog calls are posted to the activity's handler rather
                                // than run inside the listener callback.
                                if (handler != null) handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        }
                                );
                            }
                        };

                        // Asset uris are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", and an empty folder opens
                        // "a.mp3".
                        if (item.isAsset()) {
                            pendingTask = new AssetMetadataTask(listener);
                            try {
                                // Local files live in the playlist folder of the assets:
                                String path = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                ((AssetMetadataTask)pendingTask).execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the spinner is closed and the
                                // info falls back to the item title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            loadTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are read from their uri by RemoteMetadataTask, and the
                            // shared listener fills the dialog.
                            pendingTask = new RemoteMetadataTask(listener);
                            ((RemoteMetadataTask)pendingTask).execute(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Runs on return from the system write-settings screen. If the permission is now held and a
     * request is remembered, the flow continues to the storage permission step. Otherwise the
     * request is dropped. The superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a reported phone type of NONE counts as no telephony. A missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone needs telephony. Each failure shows its own toast.
     * On success, SetRingtoneService is started with the item, the playlist folder and the
     * ringtone type.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.playbackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Audio596386.this, SetRingtoneService.class);
                        intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the failure toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Returns <code>true</code> if and only if the external filesystem exists and is mounted.
     *
     * @return Boolean; <code>true</code> if storage exists and is mounted; <code>false</code> if storage is unmounted, read-only, or does not exist
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text inside listening_to. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A web url is appended after a space. With no title, the
     * uri is used. A null item or an empty uri still returns listening_to around an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Routes each control by view id. Play, pause and stop send intents to the service's own
     * class. Previous and next delegate to the service only when it is playing this playlist. The
     * indicators toggle shuffle or step through the repeat modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Start playing:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio596386.this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.example.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics hooks:
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            // Pause player:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            // Stop player:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            // Skip to the previous track:
            if (isPlayingThisPlaylist()) {
                // When the service is on another playlist or not bound, previous and next only
                // move this playlist's selection and redraw the rows; nothing starts playing.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            // Skip to the next track:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode now:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // A two-way toggle, with a toast naming the new state.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Cycle through repeat modes now:
            switch (getRepeatMode()) {
                // Steps through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the refresh item with a progress layout. If the menu does not exist yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu does this later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view when the item exists. It always clears the deferred flag, so a
     * later menu creation shows no spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the bind completes, it takes the service instance from the binder's reference. It then
     * refreshes the controls, restarts the paused blink, reconciles the playlists, runs any
     * pending auto-play, and redraws the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Show player view after bound:
            updatePlayerUi();

            // If paused on this playlist, blink the time display:
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused session on this playlist makes the current-time text blink, as the
                // Paused broadcast does.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Share the playlist with the service:
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs this one, the activity
                // adopts the service's instance, so both share the current index and state. If the
                // service playlist is different and non-empty, it is left alone. If it is empty or
                // missing, this playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist:
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                }
                // serviceBound is already true here, so playTrack refreshes the controls instead
                // of binding again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // only at startup
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            // Make sure shuffle and repeat modes are shown:
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the shared cache file is selected and this activity's own
     * cache file is merged into it and removed. CacheSyncTask then reconciles the row states with
     * the files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Selecting the shared file first gives the merge a target.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596386_cache.dat");
            // Kept in syncTask so onStop can cancel it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio596386.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Asks the manager to load the JSON playlist if it is no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.myapp.Audio596386.PlaylistManager.action.LOAD", null, this, Audio596386_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596386_playlist.json");
        intent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever playlist is set as current, so it is set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.myapp.Audio596386.PlaylistManager.action.SAVE", null, this, Audio596386_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596386_playlist.json");
        Audio596386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist. For
     * example, while the service plays another playlist, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returns early so pause is not hidden right after being shown.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle keeps the current drawable and uses the highlight tint. Sequential, and any other
     * value, resets the plain shuffle drawable with the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
     * with the highlight. OFF, or any other value, uses the plain drawable with the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the single shared toast is re-texted and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it in the field.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState keeps the latest
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing unless both exist. It makes the time visible again, because the blinker may
     * have stopped on the invisible phase.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service is not on this playlist, the bar
     * is disabled and the controls and rows are reset. Otherwise the bar and times are filled from
     * the service, a one-second progress update is scheduled while playing, and a listener is
     * attached that forwards user drags to the service.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Initialize the seek bar progress:
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the text is the no_track placeholder. This keeps any other text already
                    // shown, such as an error message.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first tick. populateAudioProgress reposts progressUpdater every
                        // second while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the progress bar:
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. Progress set by the code arrives with
                        // fromUser false and changes nothing here.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and state:
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without handing anything over when the service holds a different playlist that
        // is neither matches-equal to the activity's playlist nor isSameAs the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from the activity's current one, the current
                // index is carried over to the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index only when it still points at the item the service
                    // reports as current. Otherwise the item is looked up in the new list by
                    // identity and then by uri. For example, if the track sits at 3 in the old
                    // list and 5 in the new one, index 5 is chosen.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service holds a playlist, so the rows show the service's
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a bound cache service or with an empty path. The path is the cache entry's
     * full file path.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(filePath).exists();
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist. State
     * changes update the buttons, blink, seek bar and title, and then redraw the rows. Position,
     * now-playing text and error broadcasts update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.example.myapp.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause buttons for play state changes:
                String state = intent.getStringExtra("com.example.myapp.extra.STATE");
                // A missing or unknown state extra makes valueOf throw. Null throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button at once, and resets
                        // the time to zero before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the one-second
                        // progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time until
                        // stopTimeBlink.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.example.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the audio progress:
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int value = intent.getIntExtra("com.example.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormat.format(value));
                }
            } else if ("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.example.myapp.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text arriving after a stop
                // becomes blank, unless the title already shows the placeholder.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = ""; // blank after track has been stopped
                }
                setTrackTitle(newTitle);
            } else if ("com.example.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.myapp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error messages replace the title; a null message leaves it as it is.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any cache broadcast redraws all rows; the action is not inspected.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A download, deletion or state change shows in the rows:
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ringtone results are not reported here.
        }
    }

    /**
     * A load or expansion adopts the manager's current playlist, reapplies the saved modes,
     * reconciles it with the service, and redraws. Only a load saves it afterwards, and only an
     * expansion clears the refresh progress. A failed load starts an expansion. An error clears
     * the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist is replaced, so it compares the service with the
                // old playlist. A bound service with no playlist also counts as current.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Reapply the current repeat/shuffle modes:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the new playlist is adopted, so they come from the
                // preferences and overwrite whatever modes the loaded file stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receiverPlaylist = Audio596386_PlaylistManager.getCurrentPlaylist();
                if (receiverPlaylist != null) {
                    playlist = receiverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshPlaylistView, so a pending auto-play there sees the
                    // service already holding the new playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist(); // so the version with modes is used next time
                    if (isCurrentPlaylist) {
                        // When the service was on the old version of this playlist, it is switched
                        // to the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // Resumes the paused blink, because updatePlayerUi may have stopped it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();

            } else if ("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Reapply the current repeat/shuffle modes:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receiverPlaylist = Audio596386_PlaylistManager.getCurrentPlaylist();
                if (receiverPlaylist != null) {
                    playlist = receiverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();

            } else if ("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing for now

            } else if ("com.example.myapp.Audio596386.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and, when the player is bound,
     * with what is playing. doInBackground reads the activity's fields through the activity field,
     * which the cache connection sets before execute. The Boolean result decides whether the rows
     * are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio596386 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needNotifyAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache decides whether existing downloaded files are honored. keepQueued
                // decides whether queued downloads are restarted.
                boolean keepCache = CachePrefs.isEnabled();
                boolean keepQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in for the current item, so no
                    // track counts as current.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry is marked not downloaded when caching is off or
                                // its file is missing. For example, with keepCache false every
                                // pinned entry is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.filePath))) {
                                        // Pinned files are marked as not downloaded when the file is gone:
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needNotifyAdapter = true;
                                    }

                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is confirmed when its file
                                    // exists and caching is on. Otherwise it goes back to NONE.
                                    // Either way the rows are redrawn.
                                    if (keepCache && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // Unpinned files are reset when the file is gone:
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    needNotifyAdapter = true;
                                }

                                // Read from the CacheItem fetched at the start of this step.
                                CacheItem.State state = cacheItem.state;

                                // Queued entries start downloading again, but only for items that
                                // can be cached and are not live streams.
                                if (keepQueued && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.playbackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A row left as PLAYING or STREAMING that is not the current
                                    // track of the current playlist is reset to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    needNotifyAdapter = true;
                                }

                            }

                            // The current track's row mirrors the live player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. No state is written
                            // when it is stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                    needNotifyAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                    needNotifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the file checks run; play states are left as they
                    // are.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.filePath))) {
                                        // Pinned files are marked as not downloaded when the file is gone:
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needNotifyAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // Unpinned files are reset when the file is gone:
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    needNotifyAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return needNotifyAdapter;
        }

        @Override
        protected final void onPostExecute(Object needNotifyAdapter) {
            // A cancelled run, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && (Boolean)needNotifyAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask syncTask;

    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no pending auto-play. It is set from the starting intent and consumed once by
     * refreshPlaylistView or the service connection.
     */
    private int autoPlayTrack = -1;

    // Audio progress views:
    private SeekBar seekBar;
    /**
     * Found lazily and cached. onStop clears trackTitleView and seekBar, and updatePlayerUi looks
     * up the seek bar again on every call.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the current-time view between visible and invisible. After stop() the last
     * state stays, and stopTimeBlink makes it visible again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Starts false, so the first blink run hides the time and the next one shows it again.
     */
    private boolean blinkState = false;
    /**
     * Reads the service's position and play state each second while the seek bar exists.
     * populateAudioProgress decides whether to post another tick.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    boolean isPlaying = audioService.isPlaying();
                    populateAudioProgress(position, isPlaying);
                }
            }
        }
    };

    /**
     * Shows the position, or "0:00" when it is -1. It reposts progressUpdater one second later
     * only while isPlaying, so the updates stop on their own after a pause or stop.
     */
    private void populateAudioProgress(int position, boolean isPlaying) {
        if (seekBar != null) {
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Re-check in a second:
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    }

    /**
     * Created when the activity instance is constructed, on that thread's looper. The metadata
     * callbacks post their dialog calls through it.
     */
    private final Handler handler = new Handler();

    // Display rotation at startup:
    private int displayRotation = -1;
}
