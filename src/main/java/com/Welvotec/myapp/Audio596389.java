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
 * Acts as the click listener for the transport buttons and as both row listeners of
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter three times.
 */
public class Audio596389 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{


    /**
     * Asks the single static ParentHelper, shared by every instance, whether the parent screen can
     * be reached, passing the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    // Overrides of AndromoActivity methods

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array, so changing the
        // navigation parents means editing that resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596389_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * audio_main must contain the views that onCreate reads without checks, above all
     * R.id.recycler, because setHasFixedSize is called on it directly.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance and outlives activity recreation for the
     * life of the process.
     */
    private static AndromoActivity.ParentHelper
            reachabilityChecker = new AndromoActivity.ParentHelper();

    /**
     * Index of the app label used in share text. -1 means it has not been looked up yet; onCreate
     * fills it through AppInfo.getAppLabelIndex.
     */
    int appLabelIndex = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry one ringtone request across the permission
     * dialog and the system settings screen. -1 in both means nothing is pending, and every path
     * that finishes or drops the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance,
     * and a load or expansion broadcast can replace it with the manager's cached playlist, so
     * other code must not hold on to an old reference.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read again from PodcastPreferences on every onStart, so a setting changed elsewhere applies
     * when the screen comes back.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme at the end of onCreate and again when the
     * toolbar swatch is ready. The active color tints the transport controls; the inactive color
     * tints the shuffle and repeat indicators in their off state.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from a bindService call until onStop. It keeps onStart from binding a second time while
     * the first bind has not connected yet.
     */
    private boolean audioBinding = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds again
     * whenever it is false.
     */
    private boolean audioBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     * Each starts true, and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. It is computed in
     * onCreate and saved under PlaylistIsExpandable, so a screen recreated during a running load
     * keeps the right mode.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. The spinner methods use it
     * as the target for the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem is still null; onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set to true when a configuration change retains the instance, and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Blink phase: true means the next blinker run shows the current time again.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none. It is played and cleared once both
     * the playlist and the service exist, in refreshPlaylistView or onServiceConnected, whichever
     * runs first with both ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Works like autoPlayTrack but for track 0. It is cleared in the same places, so a start is
     * requested at most once.
     */
    private boolean playFirstPending;
    /**
     * Mirrors the text last passed to setTrackTitle. It survives recreation under StatusText and
     * is compared with the no_track string to decide when the title may be replaced.
     */
    private String statusText;
    private int lastRotation = -1;

    /**
     * Created with the main thread's looper, since the activity is constructed on that thread.
     * Metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the current-time view, so repeated Blinker runs make the position flash
     * while playback is paused. resetBlink stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // blinkOn starts false, so the first run hides the view and sets blinkOn to true,
                // the second run shows it again, and so on.
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True from cacheConnection's onServiceConnected until disconnect or onStop. onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * The running CacheSyncTask. onStop cancels it, and startCacheSync replaces it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi boundCacheHelper;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track info dialog state. The metadata callbacks fill these fields, onPrepareDialog copies
     * them into the dialog, and onSaveInstanceState stores them so the dialog content survives
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the scroll view when saving and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the fetch dialog is shown, read by
     * onPrepareDialog, and saved under GettingTrackInfo so a recreated screen knows a fetch was
     * running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the fetch dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Compared with an item URI by isNewTrackHtml; saved under "LastBadHtml".
     */
    volatile String lastBadHtml;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart registers and onStop unregisters every receiver through
        // this same instance; these broadcasts never leave the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596389_activity_title);

        // The music controls are inflated from a ViewStub, so setLayoutResource can choose their
        // layout just before inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the root of music_controls keeps the id from its own layout.
            // onToolbarSwatchReady looks that root up as a LinearLayout under R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (null == controls)  // if inflate() fails
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them later. The
        // other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // There is no null check here, so the layout must provide R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // index of the app label used when sharing
        if (appLabelIndex == -1)
            appLabelIndex = AppInfo.getAppLabelIndex(this);

        // Set when a track info fetch was running at save time. It makes an expandable playlist
        // load with a max age of 0 instead of one day.
        boolean needShoutCastInfo = false;

        // Every key read here is written in onSaveInstanceState. A key renamed on one side quietly
        // yields defaults on the other.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null)
                needShoutCastInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back. trackTitleView is still null at this
            // point, so it looks the view up.
            if (null != statusText)
                setTrackTitle(statusText);
            // The menu does not exist yet, so a spinner that was running before recreation comes
            // back as a pending request for onCreateOptionsMenu.
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent)
        {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so a start request never carries over from an earlier instance.
        playFirstPending = false;

        // While the manager is idle, expandable playlists load asynchronously through the
        // manager. Others are built from resources right away.
        if (!Audio596389_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether expansion is needed is judged from the track types and files arrays, the
            // same arrays expandPlaylist hands to the manager.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio596389_track_types,
                    R.array.Audio596389_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A shown or pending track info dialog asks for a max age of 0. Otherwise the max
                // age is 86400000 ms, which is 24 × 60 × 60 × 1000. The playlist arrives later
                // through PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED leads to an expansion.
                if (showingTrackInfo || needShoutCastInfo)
                    requestPlaylistLoad(0L);
                else
                    requestPlaylistLoad(86400000L);  // one day
            }
            else
            {
                // The builder name matches the one expandPlaylist uses. Shuffle and repeat come
                // from the stored preferences, because playlist is still null when getShuffleMode
                // and getRepeatMode run here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio596389/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio596389_track_files,
                        R.array.Audio596389_track_titles,
                        R.array.Audio596389_track_descriptions,
                        R.array.Audio596389_track_types
                );
                trackBuilder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                // The playlist is complete at once, so refreshPlaylistView can set the adapter.
                // The service is usually not bound yet, so any autoplay waits for
                // onServiceConnected.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy, so the playlist will arrive through PlaylistManagerReceiver
            // once onStart registers it. A fresh start computes the two flags here; a recreated
            // screen already has them from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio596389_track_types,
                        R.array.Audio596389_track_files);
            
            // Shows the spinner while the manager is expanding. If the menu is not built yet,
            // startRefreshAnimation only records the request.
            if (Audio596389_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the rotation the activity starts with.
        WindowManager windowManager =
                (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display)
            lastRotation = display.getRotation();

        // -1 makes applyColorTheme take the active color from the toolbar theme, since no swatch
        // is known yet.
        applyColorTheme(-1);
    }

    /**
     * Takes the active color from the argument, or from the toolbar theme's primary text color
     * when the argument is -1. It then takes the inactive color from the theme's secondary text
     * color and tints every control. Example: onToolbarSwatchReady passes the toolbar text color,
     * so the controls follow the swatch.
     */
    private void applyColorTheme(int toolbarColor)
    {
        // -1 means: take the active color from the toolbar theme.
        if (toolbarColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.resolveThemeStyle(this, themeId));
        }
        else
        {
            activeColor = toolbarColor;
        }

        // With no toolbar theme (themeId 0), the inactive color stays equal to the active one, so
        // the indicators look the same on and off.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveThemeStyle(this, themeId), activeColor);

        // These locals shadow the fields of the same names and are looked up fresh, so the tint
        // applies even before the fields are set.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (null != playButton)
            playButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (null != timeCurrentView)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        // The indicators start with the inactive tint. updateShuffleButton and updateRepeatButton
        // later apply the tint that matches the current mode.
        if (null != shuffleIndicator)
            shuffleIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
            repeatIndicator.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        TextView timeTotalView =
                (TextView)findViewById(R.id.time_total);
        if (null != timeTotalView)
            timeTotalView.setTextColor(activeColor);

    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, but the text color below is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }

        applyColorTheme(toolbarTextColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // audioBinding keeps a second bind from starting while the first one is still pending. It
        // is cleared in onStop.
        if (!audioBound && !audioBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            audioBinding = true;

            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
            // audioConnection.onServiceConnected, so audioService stays null until then.
            Intent intent = new Intent("com.example.myapp.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 goes with the start intent here, with the play intent from the play
            // button, and with the intent for a download that plays afterwards.
            intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service backs the row menu's download actions and the cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it. Each start and stop pair therefore registers each receiver once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Receives the RINGTONE_SET and ERROR results broadcast for SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the cache LOADED, DOWNLOADED and DELETED broadcasts, so the rows redraw when
        // cache state changes.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.myapp.AudioCache.broadcast.LOADED");
            filter.addAction("com.example.myapp.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.myapp.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Receives every kind of playlist manager result: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.myapp.Audio596389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Also runs before the service connects, so the controls show the empty state until
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // The receivers were unregistered while the screen was stopped, so any manager result sent
        // in that time was missed. The stored status is read here instead.
        if (playlistExpandable)
        {
            AdHelper.resetAds();
            
            // EXPANDED starts a new expansion and skips the load. SAVED asks for a load with a
            // one-day max age. Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio596389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            
            if (status == PlaylistStatus.SAVED)
                // playlist was saved while we were gone; get a new copy
                requestPlaylistLoad(86400000L);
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

    @Override
    protected void onUserLeaveHint()
    {
        // don't call super
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Writes the first fully visible row, the playlist's playback state and its current index
        // to the activity's own preferences. restoreListPosition reads the row back.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Asks the manager to save the playlist unless it is already saving or expanding. An
        // expansion started by expandPlaylist already asks the manager to save afterwards.
        if (playlistExpandable && !Audio596389_PlaylistManager.isSavingOrExpanding(this))
            requestPlaylistSave();

        // cancel(true) may interrupt the worker. CacheSyncTask also checks isCancelled in its
        // loops and before redrawing.
        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is unbound too, so its connection doesn't outlive the screen.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // Only a cache binding that has connected is undone here.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The receivers are dropped while the screen is stopped, so no broadcast updates views
        // that are not visible.
        if (null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (null != cacheReceiver)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling these makes setTrackTitle and updateNowPlaying look the views up again. It also
        // ends progressUpdater, which only runs while seekBar is set.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a metadata fetch that is still running and forgets its item.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Release the reference to the audio service.
        audioService = null;
        // The blinker's handler would otherwise keep running and hold this activity.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause later
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running. If it is present on restore, onCreate sets
        // needShoutCastInfo.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is shown. Otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo && (null != trackInfoView))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key here must match the one read in onCreate, including "LastBadHtml" and
        // "StartProgressWhenActionReady".
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Kept as a pending spinner request, which onCreateOptionsMenu starts again after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // All is handled in onCreate().
    }

    /**
     * Puts a settings-only playlist, built without tracks, into the manager's cache, then starts
     * the manager's EXPAND action with the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result itself, and PLAYLIST_EXPANDED
     * later hands it back through getCachedPlaylist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.myapp.Audio596389.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596389_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio596389/playlist_2";
        builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio596389_PlaylistManager.setCachedPlaylist(builder.build());

        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596389_track_files);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596389_track_titles);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596389_track_descriptions);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596389_track_types);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596389_playlist.json");
        intent.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the row adapter, scrolls back to the saved row, and then
     * carries out a pending autoplay once the service is bound.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        // The adapter is created once, with this activity as context and as both row listeners.
        // Later calls only swap its playlist.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio596389));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved in onPause, so replacing the playlist does not jump the list
        // back to the top.
        restoreListPosition();

        if (null != playlist && null != audioService)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.isSameAs(
                        audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. Example: if the service is paused on this same
                // playlist, nothing restarts, and the request is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying)
                    playTrack(autoPlayTrack);
                // Cleared whether or not a track started, so the request is used only once.
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending)
            {
                boolean isPlaying = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaying)
                    playTrack(0);
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored before anything else runs.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        String category = getEventKey();
        String action = getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex)
    {
        // The cursor moves even when no service is bound, so the list still shows the choice.
        if (null != playlist)
            playlist.setCurrentIndex(trackIndex);

        AudioItem playItem = null;

        // The item comes from the adapter, so the index must be valid there. With no item, nothing
        // is sent to the service.
        PlaylistAdapter adapter =
                (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null)
            playItem = adapter.getItem(trackIndex);

        // The service gets this playlist and a start at 0, with resuming off, before the
        // play intent is sent.
        if (null != playItem && null != audioService)
        {
            // Make sure audio service has the playlist and settings before we start it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeEnabled(false);

            // The play action goes out through startService, so the service keeps running after
            // this screen unbinds. TRACK_INDEX selects the row to play.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.myapp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the view makes the next updateNowPlaying use the service's now-playing text
            // as the title.
            this.trackTitleView = null;
            // Without a binding, binds using the same intent; onServiceConnected then refreshes
            // the controls.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }


    /**
     * On connect, takes the service from the binder, marks it bound and refreshes the controls,
     * then reconciles the playlists. An empty service gets this screen's playlist; a service
     * holding the same playlist lends its own instance to this screen and the adapter. A pending
     * autoplay then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder returned by AudioService must be a ServiceBinder. serviceReference.get()
            // may yield null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            audioBound = true;

            updateNowPlaying();
            // if paused, start blinking
            if (audioService != null &&
                    Audio596389.this.isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();
                    
            // Runs only when both sides exist. Otherwise the service receives a playlist later,
            // from the manager receiver or from playTrack.
            if (playlist != null && null != audioService)
            {
                Playlist servicePlaylist =
                        audioService.getPlaylist();

                // If there is no service playlist, use this one.
                // Otherwise, if the service playlist matches this one, use that.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Using the service's instance means the index, shuffle order and playback
                    // state seen here are the service's own.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Unlike refreshPlaylistView, this starts the track without first checking whether
                // the service is already playing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators are drawn after reconciling, so they show the modes now in effect.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * On connect, selects the cache file audio_cache.dat, merges Audio596389_cache.dat into it
     * through mergeAndDelete, then starts a cache sync. startCacheSync needs audioCacheService
     * set, so this order matters.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596389_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            boundCacheHelper = null;
        }
    };


    /**
     * The mode preferences live in a file opened by name, separate from the activity-private file
     * that holds the list row and playback state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(
                "com.example.myapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then to the playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE. A toast appears only for non-empty text; the options menu passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (null != audioService)
            audioService.setRepeatMode(repeatMode);

        if (null != playlist)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (null != playerPreferences)
        {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                // commit writes synchronously, so the new mode is stored before getRepeatMode runs
                // again.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }

    }

    /**
     * Shuffles this screen's playlist when shuffle is turned on, applies the mode to the service
     * playlist, then redraws the indicator and stores the mode under PLAYLIST_MODE. SEQUENTIAL
     * only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (null != audioService)
            servicePlaylist = audioService.getPlaylist();

        // Shuffle the service playlist only if activity playlist does not
        // have the same tracks as the service playlist.
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (null == playlist || !servicePlaylist.containsSameItems(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences playerPreferences = getPlayerPreferences();
        if (null != playerPreferences)
        {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * loadRepeatMode returns OFF when the key is absent, so the playlist and service fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (null != audioService)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode: the stored value, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (null != audioService)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (playerPreferences != null)
        {
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant, so renaming a constant breaks values already stored.
            repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (playerPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity-private preferences, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        if (null != preferences)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Runs only when a layout manager exists. The row position, the playback state name and the
     * current index are written in one commit.
     */
    private void savePlaybackState()
    {
        if (null != layoutManager)
        {
            // Save the state.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or a row taller than the view; 0 is stored in that case.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist)
                    {
                        // The playback state and current index are stored only when there is a
                        // playlist; the row index is stored regardless.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps share as an action when there is room, or drops it. Keeps refresh only when
     * needRefreshAction is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner that was requested while refreshMenuItem was still null.
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            // Forgetting the item makes later spinner calls record a request instead of touching a
            // removed menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked sub-items follow the stored modes even
     * after the indicator buttons changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    // default shares its branch with OFF, so an unknown mode checks the "off"
                    // item.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets processed; anything left unprocessed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            // Only shows a toast with the no_current_track text.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Changing the repeat mode needs a playlist. Without one, the item falls through
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, so restoreListPosition returns to it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                String category = getEventKey();
                String action = getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // Builds the share text from the service when it has a track, otherwise from the
            // playlist's current item, and falls back to the app name.
            case R.id.share:
            {
                String text = "";

                if (null != audioService && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string is left out of the text.
                    if (null != title && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (null != playlist)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                        text = describeTrack(playlist.getCurrentItem());
                }

                // Example: the service has a track with an empty title and no web address, so text
                // stays "" and the app name is used instead.
                if (text.length() == 0)
                {
                    // have nothing to say, so just say we're listening to the station

                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            // Sends the service's stop action. Without a service, the item still counts as
            // handled.
            case R.id.stop:
            {
                if (null != audioService)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                processed = true;
                break;
            }
        }

        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * Gates most UI updates. It is true only when the service is bound, this screen has a
     * playlist, and isSameAs reports both playlists as the same.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (null != audioService
                && null != playlist
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry uses the action as its group id and the row index as its item id;
     * onContextItemSelected splits the two apart again.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu contextMenu, int index)
    {
        if (null != playlist && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (null != item)
            {
                // With no item, the header falls back to a generic title and the track info entry
                // is left out.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only where isPhoneCapable reports a phone radio.
            if (ringtoneEnabled && isPhoneCapable())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);

            // Groups 11 to 19 are the cache and playback actions of onContextItemSelected. Each
            // is offered where its own guard there lets it act.
            boolean downloadable = null != item && item.isCacheable() && !item.playbackType.isLiveStream();
            // The row is current only if the service is playing this same playlist and its cursor
            // is on this row.
            boolean isCurrentTrack = null != audioService &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index);
            if (downloadable)
            {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                if (null != audioCacheService)
                    contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            // Groups 14 and 15 both play the row; the group only marks whether the row was current
            // when the menu was built.
            contextMenu.add(isCurrentTrack ? 15 : 14, index, 0, R.string.audio_context_menu_play);
            if (isCurrentTrack)
            {
                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Rewind applies to the current track, or to a downloadable row when the cache service
            // can reset its progress.
            if (isCurrentTrack || (downloadable && null != audioCacheService))
                contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
            if (downloadable)
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the track index and the group id carries the action, as added
        // in onCreateItemContextMenu. -1 marks items this class did not create.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)  // if not created by onCreateItemContextMenu
            return super.onContextItemSelected(item);

        // Groups 1 to 3 share one flow. With write-settings access, they go straight to the
        // storage permission step; without it, they ask for settings access first. Both steps keep
        // the request code and the row index.
        switch (item.getGroupId())
        {
            case 1:  // ringtone
            {
                if (ringtoneEnabled)
                {
                    // canWriteSettings is always true below API 23, so older devices go straight
                    // to the storage step.
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                }
                break;
            }
            case 2:  // notification sound
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, trackIndex);
                }
                break;
            }
            case 3:  // alarm sound
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                    else
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                }
                break;
            }
            // Shares the row's description through ACTION_SEND. A missing playlist or item shows
            // an error toast instead.
            case 4:  // share
            {
                Intent shareIntent = null;

                if (shareEnabled)
                {
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (null != audioItem)
                        {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                            {
                                // have nothing to say, so just say we're listening to the station

                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent)
                        startActivity(shareIntent);
                }
                break;
            }
            case 6:  // track info
            {
                if (null != playlist)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (null != selectedItem)
                    {
                        // Set before showDialog, because onPrepareDialog for the fetch dialog
                        // reads pendingItem to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_FETCH_TRACK_INFO);
                    }
                }
                break;
            }
            case 11:  // download and play
            {
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        // Uses the same test as "downloadable" in onCreateItemContextMenu.
                        if (audioItem.isCacheable() && !audioItem.playbackType.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code. Otherwise
                            // PendingIntent.getService without FLAG_UPDATE_CURRENT would return
                            // an existing matching PendingIntent that still holds the old extras,
                            // such as another track index.
                            int requestCode = IdGenerator.next();
                            // A PLAY intent for this row is wrapped in a PendingIntent and handed
                            // to the cache service as the autoplay intent. It carries the playlist
                            // id, the manager's action prefix, the title, and a second
                            // PendingIntent that loads the playlist file.
                            Playlist localPlaylist = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent(
                                    "com.example.myapp.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.example.myapp.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);

                            if (null != localPlaylist)
                                intent.putExtra("com.example.myapp.extra.PLAYLIST_ID",
                                        localPlaylist.id);
                            intent.putExtra("com.example.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio596389_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty())
                                intent.putExtra("com.example.myapp.extra.TITLE", title);
                            // The load intent gets its own fresh request code as well, so an older
                            // matching PendingIntent is not reused for it either.
                            Intent loadIntent = Audio596389_PlaylistManager.createLoadIntent(
                                    this, "Audio596389_playlist.json");
                            intent.putExtra("com.example.myapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE keeps the receiver from changing the extras set here.
                            PendingIntent servicePendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (null != servicePendingIntent)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent goes
                                // through startService.
                                if (null != audioCacheService)
                                    audioCacheService.download(audioItem.uri,
                                            false, true, servicePendingIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                            "com.example.myapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.myapp.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT",
                                            servicePendingIntent);
                                    startService(cacheIntent);
                                }

                                String category = getEventKey();
                                String action = getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Uses the same guards as case 11, but starts the download without autoplay.
            case 12:  // enqueue
            {
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        if (audioItem.isCacheable() && !audioItem.playbackType.isLiveStream())
                        {
                            // download item without autoplay
                            if (null != audioCacheService)
                                audioCacheService.download(audioItem.uri);
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.example.myapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.myapp.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Needs the bound cache service, the same condition under which the menu offers this
            // entry.
            case 13:
            {
                if (null != playlist && null != audioCacheService)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:  // play
            {
                playTrack(trackIndex);

                String category = getEventKey();
                String action = getActivityTitleForAnalytics();
                break;
            }
            case 15:  // play
            {
                playTrack(trackIndex);

                String category = getEventKey();
                String action = getActivityTitleForAnalytics();
                break;
            }
            // Checks again at click time whether the row is current, since the track may have
            // changed while the menu was open. A stale row does nothing.
            case 16:  // pause
            {
                if (null != audioService && null != playlist)
                {
                    boolean isCurrentTrack = playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        // startIndex and resume are reset before the pause intent is sent, as in
                        // playTrack.
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);

                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17:  // stop
            {
                if (null != audioService && null != playlist)
                {
                    boolean isCurrentTrack = playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);

                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track, seeks the service to 0 and resets the saved cache progress.
            // For any other row, only the cache progress is reset. The rows redraw when either
            // happened.
            case 18:  // rewind to start
            {
                boolean needsUpdate = false;
                if (null != audioService && null != playlist)
                {
                    boolean isCurrentTrack = playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);

                        audioService.seekTo(0);

                        if (null != audioCacheService)
                            audioCacheService.setProgress(
                                    playlist.getUri(
                                            trackIndex), 0);
                        needsUpdate = true;
                    }
                    else if (null != audioCacheService)
                    {
                        audioCacheService.setProgress(
                                playlist.getUri(
                                        trackIndex), 0);
                        needsUpdate = true;
                    }
                }
                // notifyDataSetChanged redraws every row, so the reset shows at once.
                if (needsUpdate)
                {
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }
            case 19:  // remove from cache
            {
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        // Deletes through the bound service or, when it is not bound, through a
                        // DELETE intent.
                        if (null != audioCacheService)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.example.myapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.myapp.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Groups this class does not use are passed to the superclass.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups return true even when a guard skipped the action, so the selection counts
        // as consumed.
        return true;
    }

    /**
     * These three codes serve as the permission request codes, as the switch keys that choose the
     * ringtone type, and as the values kept in permissionRequestCode.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs that showDialog shows and onCreateDialog builds.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * it from the fields. If permission is already granted, it applies the ringtone type now and
     * clears the request; otherwise it asks, showing a rationale dialog first when the system
     * suggests one.
     */
    private void checkStoragePermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // once the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the parameter, since
                                        // this listener runs later.
                                        ActivityCompat.requestPermissions(Audio596389.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Declining the explanation drops the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Wait for callback.
        }
        else
        {
            // Permission has already been granted.
            switch (requestCode)
            {
                // The code picks the ringtone type: 1 for ringtone, 2 for notification, 3 for
                // alarm.
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right after applying, since no callback will follow.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument. The
     * cancel listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the returned code to a ringtone type and applies it to the stored row, but only when
     * the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields are cleared on every path, including codes this class does not own, so a
        // later result cannot reuse an old row.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings page for this app.
     * The answer comes back to onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens this app's own entry on that settings
                                // page.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings right comes with the install. The short-circuit also keeps
     * Settings.System.canWrite, which exists only from API 23, from running on older versions.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Called from the task callbacks. It clears the pending fetch at once, then on the main thread
     * closes the fetch dialog, fills the track info fields and shows the info dialog.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        pendingTask = null;  // running task already completed
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                public void run()
                {
                    // removeDialog discards the fetch dialog, so the next showDialog creates and
                    // prepares it anew.
                    removeDialog(DIALOG_FETCH_TRACK_INFO);

                    // null or the empty() value leaves only the item title and no stream details.
                    if (null != shoutcastInfo && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        final String EOL = System.getProperty("line.separator");
                        // Example: title "News" with stream name "Live" gives "News", two line
                        // separators, then "Live". An empty stream name leaves the title alone.
                        String song = shoutcastInfo.getStreamName();
                        if (song.length() > 0)
                            trackInfoTitle = item.title +
                                    EOL + EOL + song;
                        else
                            trackInfoTitle = item.title;
                        // An online value of 0 picks the offline text. The listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams get no tag data here, so onPrepareDialog hides these sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            item.description;
                    // A new info dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
    }

    /**
     * Takes an item URI. It returns false for null, and for the URI last stored in lastBadHtml.
     * Example: once a stream's page has failed with ERROR_NOT_STATUS_PAGE, a second info request
     * for that stream skips ShoutcastInfoTask.
     */
    private boolean isNewTrackHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // A new view is inflated each time the dialog is created and kept in
                // trackInfoView. onPrepareDialog fills it, and onSaveInstanceState reads its
                // scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(
                                    DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording a dialog that is closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_FETCH_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and forgets its item. removeDialog makes the
                // next request build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The framework calls this before each showing of a managed dialog. For track info it fills
     * the views; for the fetch dialog it starts the task that gathers the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below shows its heading, rule and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo &&
                    null != trackInfoView)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleText)
                {
                    // An empty or null title shows the track_has_no_title text.
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                {
                    if (null != artistHeadingView)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (null != artistLineView)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (null != artistTextView)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != artistHeadingView)
                        artistHeadingView.setVisibility(View.GONE);
                    if (null != artistLineView)
                        artistLineView.setVisibility(View.GONE);
                    if (null != artistTextView)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                {
                    if (null != albumHeadingView)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (null != albumLineView)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (null != albumTextView)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != albumHeadingView)
                        albumHeadingView.setVisibility(View.GONE);
                    if (null != albumLineView)
                        albumLineView.setVisibility(View.GONE);
                    if (null != albumTextView)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0)
                {
                    if (null != yearHeadingView)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (null != yearLineView)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (null != yearTextView)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != yearHeadingView)
                        yearHeadingView.setVisibility(View.GONE);
                    if (null != yearLineView)
                        yearLineView.setVisibility(View.GONE);
                    if (null != yearTextView)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                {
                    if (null != shoutcastHeadingView)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (null != shoutcastLineView)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (null != shoutcastTextView)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != shoutcastHeadingView)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (null != shoutcastLineView)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (null != shoutcastTextView)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                {
                    if (null != descriptionHeadingView)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (null != descriptionLineView)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (null != descriptionTextView)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll offset. The scroll is
                        // posted so it runs after layout, when the scroll view knows its content
                        // height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scroll after the view has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else
                {
                    if (null != descriptionHeadingView)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (null != descriptionLineView)
                        descriptionLineView.setVisibility(View.GONE);
                    if (null != descriptionTextView)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_FETCH_TRACK_INFO)
        {
            // With no pending item there is nothing to fetch, and the dialog is closed again
            // below.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get status-page info and return early; other items are read through
                // their ID3 tags.
                if (item.playbackType.isLiveStream())
                {
                    if (isNewTrackHtml(item.uri))
                    {
                        pendingItem = item;
                        // On success, shows the stream info. If the page is not a status page or
                        // holds a bad number, it marks the URI and shows the item with empty info.
                        // Any other error closes the dialog with a toast.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(
                                new ShoutcastInfoTask.Listener()
                                {
                                    @Override
                                    public void onInfo(ShoutcastInfo shoutcastInfo)
                                    {
                                        showShoutcastInfo(item, shoutcastInfo);
                                    }

                                    @Override
                                    public void onError(String html, int errorCode)
                                    {
                                        // A page that is no status page, or one with a field that
                                        // is not a number, marks the stream, so isNewTrackHtml
                                        // skips it next time.
                                        if (errorCode == ShoutcastInfoTask.ERROR_BAD_NUMBER || errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)
                                        {
                                            lastBadHtml = item.uri;
                                            showShoutcastInfo(item, ShoutcastInfo.empty());
                                            return;
                                        }
                                        // Clears the pending fetch before closing the dialog, so a
                                        // later cancel finds no task.
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_FETCH_TRACK_INFO);
                                        Toast.makeText(Audio596389.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        // Stored so the dialog's cancel listener or onDestroy can cancel it.
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else // !isNewTrackHtml
                        showShoutcastInfo(item, ShoutcastInfo.empty());

                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote paths. It closes the fetch dialog, prefers the
                // tag title over the item title, and takes artist, album and year from the tag;
                // onPrepareDialog hides any that are null or empty. Then it shows the info dialog.
                final Id3TagListener listener =
                        new Id3TagListener()
                        {
                            @Override
                            public void onResult(Id3Tag tag)
                            {
                                // A null tag, as passed after an asset fails to open, leaves only
                                // the item's own data.
                                String title = (null != tag) ? tag.title : null;
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_FETCH_TRACK_INFO);

                                if (null != title && title.length() > 0)
                                    trackInfoTitle = title;
                                else
                                    trackInfoTitle = item.title;
                                trackInfoArtist = (null != tag) ? tag.artist : null;
                                trackInfoAlbum = (null != tag) ? tag.album : null;
                                trackInfoYear = (null != tag) ? tag.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                // Assets are opened through AssetManager, with the playlist folder prefixed when
                // it is non-empty. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try
                    {
                        String filename = item.uri;

                        String pathname = (playlist != null) ? playlist.folder : null;
                        if (pathname != null &&
                                !("".equals(pathname)))
                            filename = pathname + "/" + filename;
                        // openFd throws IOException for a missing file, and also for a compressed
                        // asset, because it needs an uncompressed entry.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // The callback is posted, so it runs after this onPrepareDialog returns
                        // and the fetch dialog is showing; removeDialog then closes it.
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    // show what the playlist item itself knows
                                    listener.onResult(null);
                                }
                            });
                    }
                    return;
                }

                // All other items pass their URI to RemoteMetadataTask.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
            }
            else
            {
                // Posted like the asset failure path, so the dialog being prepared is closed after
                // it shows.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    });
            }
        }
    }

    /**
     * canWriteSettings is checked directly rather than relying on the result code. With access
     * granted and a stored request, the storage step follows; without access, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    checkStoragePermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (null == telephonyManager ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks storage, playlist, row and stream type, plus a phone radio for the ringtone type,
     * with a toast for each failure. It then hands the item, the playlist folder and the type to
     * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void applyRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem selectedItem = null;
                // An invalid index leaves the item null, which leads to the error toast below.
                if (playlist.isValidIndex(trackIndex))
                    selectedItem = playlist.getItem(trackIndex);

                if (null != selectedItem)
                {
                    // Live streams are refused with a toast naming the sound type.
                    if (selectedItem.playbackType.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // prevent setting ringtone on a device without phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used here; any other value throws. Every caller
     * in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Only MEDIA_MOUNTED passes, so a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for web
     * items, uses the bare URI when there is no title, and wraps the result in the listening_to
     * format. Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)".
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (null != item)
        {
            String title = item.title;
            if (null != title && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                // The parenthesis opens only when at least one detail exists; the matching check
                // below closes it.
                if (hasArtist || hasAlbum || hasYear)
                    text = title + " (";
                else
                    text = title;
                if (hasArtist)
                {
                    text += artist;
                    if (hasAlbum)
                    {
                        text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    text += album;
                    if (hasYear)
                        text += ", " + year;
                }
                else if (hasYear)
                {
                    text += year;
                }
                if (hasArtist || hasAlbum || hasYear)
                    text += ")";
                // A space separates the URI from any text already built.
                if (item.hasWebUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (null != url && url.length() > 0)
                    text = item.uri;
            }
        }

        // Even a null item goes through the format, with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles every transport button. Play, pause and stop go to the service. Previous and next go
     * to the service only when it is playing this playlist; otherwise they just move the local
     * cursor. The indicators toggle their modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (null != audioService)
                {
                    // Make sure audio service has the playlist and settings before we start it.
                    audioService.setPlaylist(playlist);
                    // Unlike playTrack, this leaves the resume setting as it is. It plays the
                    // playlist's current row, or row 0 when there is no playlist.
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (null != playlist)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.example.myapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String category = getEventKey();
                    String action = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (null != audioService)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (null != audioService)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (null != audioService && isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    // Only the cursor moves; nothing plays. The rows redraw to show the new
                    // current row.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (null != audioService && isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * If the menu item exists, puts the progress view in it and clears the pending flag. Otherwise
     * it keeps the request in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Removes the progress view when there is a menu item, and always clears the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        refreshAnimating = false;
    }

    /**
     * Redraws the seek bar, times, title and play or pause button from the service. When the
     * service is missing or playing another playlist, it shows the empty state with no_track
     * instead.
     */
    private void updateNowPlaying()
    {
        RecyclerView.Adapter adapter;

        // Looked up on every call, since onStop nulls the field. Without a seek bar, the whole
        // refresh is skipped.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null == seekBar)
            return;

        if (null == audioService || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(
                    R.string.no_track));
            resetBlink();

            adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // The seek bar uses the units of getDuration and getCurrentPosition, which
        // TimeFormat.format turns into text.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was dropped, no title is set, or it shows
            // no_track. Text set by a NOW_PLAYING_TEXT_CHANGED broadcast is therefore kept.
            if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
            // -1 means no position is known, which is shown as 0:00.
            int current = audioService.getCurrentPosition();
            if (current != -1)
            {
                seekBar.setProgress(current);
                setCurrentTime(TimeFormat.format(current));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total;
            total = audioService.getDuration();
            if (total != -1)
                setTotalTime(TimeFormat.format(total));
            else
                setTotalTime("0:00");

            // Starts progressUpdater's one-second loop only while the service is playing.
            if (audioService.isPlaying())
                // keep track of playback time
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                    {
                        // Only user drags seek, and only when the service is playing this
                        // playlist. The time text follows the thumb either way.
                        if (fromUser)
                            if (null != audioService)
                            {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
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
                });

        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Polls the service position once per second. It reschedules itself only while the service
     * plays and seekBar is set, so a pause or onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (null != audioService && null != seekBar)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Starts the manager's LOAD action for the playlist file, with the given maximum age in
     * milliseconds. PlaylistManagerReceiver handles the reply.
     */
    private void requestPlaylistLoad(long maxAgeMs)
    {
        Intent intent = new Intent("com.example.myapp.Audio596389.PlaylistManager.action.LOAD",
                null, this, Audio596389_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596389_playlist.json");
        intent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Puts the current playlist into the manager's cache before starting the SAVE action, whose
     * intent carries only the file name.
     */
    private void requestPlaylistSave()
    {
        Intent intent = new Intent("com.example.myapp.Audio596389.PlaylistManager.action.SAVE",
                null, this, Audio596389_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio596389_playlist.json");
        Audio596389_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the audio service, keeping the track
    // the service is currently on.
    private void syncServicePlaylist(Playlist loadedList)
    {
        // Needs both a service and a list. A service with no playlist simply gets the loaded one
        // below.
        if (audioService == null || loadedList == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();

            // Both callers assign the loaded list to playlist before calling, so this compares the
            // service playlist with the new list.
            if (!servicePlaylist.matches(playlist))
            {
                // A service playlist unrelated to the loaded one is left alone, and the method
                // returns without handing the loaded list over.
                if (!servicePlaylist.isSameAs(loadedList))
                    return;

                // Keeps the service's current track. Its own index is used when the item there is
                // the one playing; otherwise the playing item is looked up in the loaded list,
                // first as an item, then by URI. Example: the service is playing row 3, but the
                // loaded list has that track at row 5, so row 5 is selected.
                int currentIndex = servicePlaylist.getCurrentIndex();

                // If the service track does not match its own list,
                // try to find the same track in the new list.
                if (currentIndex == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem)
                    {
                        currentIndex = loadedList.indexOf(audioItem);
                        if (currentIndex == -1)
                            currentIndex = loadedList.indexOfUri(
                                    audioItem.uri);
                    }
                    else
                        currentIndex = -1;
                }

                // An index that was not found stays -1 and leaves the loaded list's cursor where
                // it was.
                if (loadedList.isValidIndex(currentIndex))
                    loadedList.setCurrentIndex(currentIndex);
            }

            // The loaded list takes the service's playback state, so the rows and controls show
            // it.
            loadedList.playbackState = audioService.getState();
        }

        // startIndex is reset here, as everywhere else the service is given a playlist.
        audioService.setPlaylist(loadedList);
        audioService.startIndex = 0;
    }

    /**
     * Registered in onStart for the result actions of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result is acted on here.
            if (!"com.example.myapp.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.example.myapp.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * playlist, keeps the current shuffle and repeat modes, goes to the service when appropriate,
     * and is redrawn. A failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service playlist
                // with the old one. The service gets the new list only if it had none or had the
                // old one.
                boolean serviceNeedsPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(Audio596389.this.playlist));

                // The modes come from the preferences and the old playlist, so a playlist loaded
                // from file cannot override the user's current choice.
                Playlist.RepeatMode currentRepeatMode =
                        Audio596389.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode =
                        Audio596389.this.getShuffleMode();

                Playlist loadedPlaylist = Audio596389_PlaylistManager.getCachedPlaylist();

                if (loadedPlaylist != null)
                {
                    // A null cached playlist leaves the screen unchanged.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Saved straight back, so the file holds the modes applied above.
                    requestPlaylistSave();

                    if (serviceNeedsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();
                    // if paused, start blinking
                    if (audioService != null &&
                            Audio596389.this.isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinker != null)
                            blinker.start();
                }
            }
            else if ("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceNeedsPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(Audio596389.this.playlist));

                Playlist.RepeatMode currentRepeatMode =
                        Audio596389.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode =
                        Audio596389.this.getShuffleMode();

                // Follows the same flow as a load but without the save, since expandPlaylist
                // already asked the manager to save after expanding.
                Playlist expandedPlaylist = Audio596389_PlaylistManager.getCachedPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (serviceNeedsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.example.myapp.Audio596389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.example.myapp.Audio596389.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");
                if (null != playlistStatus)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    // Take action on specific Errors.
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A downloaded or deleted track redraws the rows; a loaded cache map is first checked by a new
     * cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only LOADED starts a sync, but every cache broadcast redraws the rows.
            if ("com.example.myapp.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs CacheSyncTask once the cache service is bound; a sync still running is cancelled
     * first.
     */
    private void startCacheSync()
    {
        if (null == audioCacheService)
            return;
        if (null != cacheTask)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The activity is set before execute, because callInBackground reads all its data through
        // this field.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Turns the service's local broadcasts into control updates, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so the controls keep their empty
            // state.
            if (!isPlayingThisPlaylist())
                return;

            RecyclerView.Adapter adapter;

            if ("com.example.myapp.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                        intent.getStringExtra("com.example.myapp.extra.STATE");

                intent.getIntExtra("com.example.myapp.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing takes the title from the service at once, shows the pause button,
                    // stops any blink and zeroes the position before playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateNowPlaying();

                        setPlayPauseVisible(true);

                        resetBlink();

                        break;
                    }
                    // Paused shows the play button and makes the current time flash through the
                    // blinker.
                    case Paused:
                    {
                        setPlayPauseVisible(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                    // seekBar may have been nulled in onStop, so it is looked up again.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        setPlayPauseVisible(false);

                        resetBlink();

                        // The title is cleared unless it already shows no_track.
                        if (null != statusText && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                }

                // The rows redraw so the current row shows its new state.
                adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.myapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra(
                            "com.example.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. Non-empty text is cleared when the
                // service is stopped and a title other than no_track is showing. Example: a text
                // broadcast that arrives after a stop does not bring the old title back.
                String nowPlayingText = intent.getStringExtra("com.example.myapp.extra.NOW_PLAYING_TEXT");
                if (null != nowPlayingText && nowPlayingText.length() != 0)
                {
                    // if player was stopped, clear the text
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            null != statusText && !statusText.equals(
                            getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.myapp.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.myapp.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. isPlaying counts only when the service is playing this
     * screen's playlist.
     */
    private void setPlayPauseVisible(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint. SHUFFLE keeps the icon and only
     * switches to the active tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button)
        {
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ only by tint. ONE_TRACK switches to
     * the repeat-one icon, and unknown modes draw as OFF.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != button)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    // regular repeat icon, inactive color
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // set to repeat one
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // set to regular repeat
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the single toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; if it is missing, the call does nothing.
     */
    private void setTotalTime(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * statusText is set even when the title view is missing, so the saved state and the no_track
     * comparisons still see the text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Acts only once timeCurrentView has been looked up; before that, there is no view to make
     * visible.
     */
    private void resetBlink()
    {
        // stop blinking and leave the current time visible
        if (blinker != null && null != timeCurrentView)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the playlist on a worker thread, checking each tracked item's cache record against the
     * file on disk and, while the service is bound, against what the service is playing. The
     * return value says whether any record changed, and onPostExecute then redraws the rows on the
     * main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio596389 activity;

        final boolean callInBackground()
        {
            boolean notify = false;

            // Both the playlist and the cache service must exist; otherwise no row changes.
            if (null != activity.playlist &&
                    null != activity.audioCacheService)
            {
                // The cache preferences are read once per run.
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (null != activity.audioService)
                {
                    boolean isPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item is compared
                    // instead, so no row counts as the playing track.
                    AudioItem nowPlayingTrack = (isPlaying) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop or a newer sync ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (null != playlistItem)
                        {
                            String audioUri = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameTrack(nowPlayingTrack);
                            // Only items the cache service tracks have a record to check.
                            if (activity.audioCacheService.isTracked(audioUri))
                            {
                                CacheItem state = activity.audioCacheService.getItem(audioUri);
                                // A file counts as present only when caching is enabled and a
                                // non-empty path exists on disk. A pinned item without its file is
                                // marked as not downloaded.
                                if (state.pinned)
                                {
                                    // A file counts as available only when caching is on and a
                                    // non-empty file path exists on disk.
                                    boolean isFileAvailable = (cacheEnabled &&
                                            null != activity.audioCacheService &&
                                            null != state.filePath &&
                                            state.filePath.length() > 0 &&
                                            (new File(state.filePath)).exists());

                                    // if cache is not enabled or file is missing
                                    if (!isFileAvailable)
                                    {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        notify = true;
                                    }

                                }
                                else if (state.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean isFileAvailable = (cacheEnabled &&
                                            null != activity.audioCacheService &&
                                            null != state.filePath &&
                                            state.filePath.length() > 0 &&
                                            (new File(state.filePath)).exists());
                                    if (isFileAvailable)
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    else
                                        activity.audioCacheService.setState(audioUri, CacheItem.State.NONE);

                                    notify = true;
                                }

                                // Queued items are downloaded again when auto-download is on, but
                                // only cacheable ones that are not live streams.
                                CacheItem.State cacheState = state.state;
                                // Queued items are queued again when
                                // CachePrefs.isAutoDownloadEnabled() is set, but only downloadable,
                                // non-live ones.
                                if (autoDownload && cacheState == CacheItem.State.QUEUED)
                                {
                                    boolean queue = (playlistItem.isCacheable() && !(playlistItem.playbackType.isLiveStream()));
                                    if (queue)
                                        activity.audioCacheService.download(playlistItem.uri);
                                }
                                else if ((cacheState == CacheItem.State.PLAYING ||
                                        cacheState == CacheItem.State.STREAMING))
                                {
                                    if (!isPlaying || !isPlayingTrack)
                                    {
                                        activity.audioCacheService.setState(audioUri, CacheItem.State.STOPPED);
                                        notify = true;
                                    }

                                }

                            }

                            // The playing row is set to STREAMING or PLAYING depending on how the
                            // service plays it, or to PAUSED when paused. Other service states
                            // leave the row alone.
                            if (isPlaying && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.State.STREAMING);
                                    else
                                        activity.audioCacheService.setState(audioUri,
                                                CacheItem.State.PLAYING);

                                    notify = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(audioUri,
                                            CacheItem.State.PAUSED);
                                    notify = true;
                                }

                            }

                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run and playback states are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (null != playlistItem)
                        {
                            String audioUri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(audioUri))
                            {
                                CacheItem state = activity.audioCacheService.getItem(audioUri);
                                if (state.pinned)
                                {
                                    boolean isFileAvailable = (cacheEnabled &&
                                            null != activity.audioCacheService &&
                                            null != state.filePath &&
                                            state.filePath.length() > 0 &&
                                            (new File(state.filePath)).exists());
                                    // A pinned item whose file is present needs no change and
                                    // skips the notify below.
                                    if (isFileAvailable)
                                        continue;
                                    // if cache is not enabled or file is missing
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                }
                                else if (state.state == CacheItem.State.DOWNLOADED)
                                {
                                    boolean isFileAvailable = (cacheEnabled &&
                                            null != activity.audioCacheService &&
                                            null != state.filePath &&
                                            state.filePath.length() > 0 &&
                                            (new File(state.filePath)).exists());

                                    if (isFileAvailable)
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    else
                                        activity.audioCacheService.setState(audioUri, CacheItem.State.NONE);
                                }
                                else
                                    continue;

                                // Reached only after a record changed, so notify means at least
                                // one row needs redrawing.
                                notify = true;
                            }
                        }
                    }
                }
            }

            return notify;
        }

        /**
         * Runs on the AsyncTask worker thread.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            return callInBackground();
        }

        /**
         * Redraws only when something changed, the task was not cancelled, and the list view
         * exists.
         */
        final void callInForeground(boolean notify)
        {
            if (!isCancelled() && notify && null != activity.playlistView)
            {
                RecyclerView.Adapter adapter =
                        activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs on the main thread after doInBackground; the result is always the Boolean returned
         * by callInBackground.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean notify = (Boolean)result;

            callInForeground(notify);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
         * sync redraws nothing.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

}
