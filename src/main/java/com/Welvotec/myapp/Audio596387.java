package com.Welvotec.myapp;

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

public class Audio596387 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It is sent as the MAX_AGE_MILLISECS extra of a
     * LOAD request. onCreate sends 0 instead while a track info dialog is showing or its fetch is
     * pending.
     */
    private static final long LONG_LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, and the item id
     * carries the row position. The first three must keep the values 1, 2 and 3 of the
     * REQUEST_WRITE_FILE_FOR_* codes. onContextItemSelected passes the menu ids straight to
     * requestPermissionThenSet, which switches on them as request codes.
     */
    private static final int CONTEXT_MENU_FOR_RINGTONE = 1;
    private static final int CONTEXT_MENU_FOR_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_FOR_ALARM = 3;
    private static final int CONTEXT_MENU_FOR_SHARE = 4;
    /**
     * Group id of the track info entry; it must differ from every other group id, because one
     * switch in onContextItemSelected handles all of them.
     */
    private static final int CONTEXT_MENU_FOR_TRACK_INFO = 6;

    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request. onRequestPermissionsResult maps 1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_FILE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_FILE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FILE_FOR_ALARM = 3;
    /**
     * Must differ from 1, 2 and 3 so onActivityResult can recognise the write-settings result. The
     * action and position it resumes are held in pendingPermissionRequest and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Group ids for the cache and player entries of a row, 11 to 19. They stay clear of 1 to 6 so
     * the same switch tells every entry apart.
     */
    private static final int CONTEXT_MENU_CACHE_ITEM_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_ITEM_CANCEL = 13;
    private static final int CONTEXT_MENU_SELECT_FOR_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_PAUSE_FROM_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_FROM_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_FROM_ITEM = 17;
    private static final int CONTEXT_MENU_RESTART_FROM_ITEM = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHED_ITEM = 19;

    /**
     * Keys in the shared "com.example.myapp.AudioActivity" preferences. Each stores an enum
     * constant's name, written by setShuffleMode and setRepeatMode and read back with valueOf.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * parentHelper is static, so every instance of this activity shares it; isParentReachable asks
     * it about the "material" parent.
     */
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * The file name used by every LOAD, SAVE and EXPAND request to the playlist manager, and by
     * the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio596387_playlist.json";

    // storage key prefix for this activity's playlist
    private static final String AUDIO_STORAGE_BASE = "Audio596387/";

    /**
     * Ids for the managed dialogs. showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * all go by these values.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596387_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return EVENT_CATEGORY; }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * -1 means the label index has not been looked up yet. onCreate fills it once, and the share
     * fallbacks use it to get the app name.
     */
    int appLabelIndex = -1;

    // variables used for saving permission request data while waiting for request result
    private int pendingPermissionRequest = -1;
    /**
     * -1 means no pending request. Every outcome of the permission and settings steps resets this
     * field and pendingPermissionRequest together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, and initialised to STREAM until then.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate inflates the player controls, sets up the list, restores the saved dialog and
        // status state, and then picks how to obtain the playlist. Either the manager is asked to
        // load it, or it is built directly, or the activity waits for a manager job that is
        // already running.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596387_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout. A null
        // result hides the stub so no empty space is left for the controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when still null, the same lazy pattern that
        // updatePlayPauseButtons uses. Each button tolerates being absent, and this activity
        // handles all their clicks by view id in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // playlistView is not null-checked here. Later code such as playTrack and the receivers
        // calls getAdapter on it directly, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this); // Note: LinearLayoutManager is a subclass of LayoutManager
        playlistView.setLayoutManager(layoutManager);

        if (appLabelIndex == -1)
            appLabelIndex = AppInfo.getAppLabelIndex(this);

        // trackInfoPending is true when the info dialog was showing or a fetch had been saved as
        // GettingTrackInfo. In either case the playlist load below asks for a cache age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBadHtml");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applying the saved status text puts the last title back into the player bar
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // -1 is the default and means no track should be started. The value is used up by
            // whichever comes first with both a playlist and a service: refreshPlaylistAdapter or
            // the playback connection.
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so neither refreshPlaylistAdapter nor the playback connection
        // starts track 0 unless something sets it again.
        playFirstOnConnect = false;

        // If the manager is idle, an expandable playlist is requested with loadPlaylist; otherwise
        // the list is built synchronously from the four resource arrays. If the manager is busy,
        // no request is sent and the result arrives later as a broadcast.
        if (!Audio596387_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio596387_track_types, R.array.Audio596387_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start with no dialog asks for a file up to 86,400,000 ms
                // old, while a recreation with the info dialog open asks with 0.
                long cacheTime = (!showingTrackInfo && !trackInfoPending) ? LONG_LIFETIME_MILLIS : 0L;
                loadPlaylist(cacheTime);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same storage key and modes as expandPlaylist uses, so both ways of building
                // the playlist produce lists with matching identity data.
                builder.name = AUDIO_STORAGE_BASE + "playlist_" + 1;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio596387_track_files, R.array.Audio596387_track_titles, R.array.Audio596387_track_descriptions, R.array.Audio596387_track_types);
                resourceBuilder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Installs or updates the adapter and may start autoPlayTrack if the service is
                // already bound.
                refreshPlaylistAdapter();
            }
        } else {
            // On a recreation, the values restored from the bundle are kept. Only a fresh start
            // recomputes them, and the spinner is shown only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio596387_track_types, R.array.Audio596387_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio596387_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, layout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 means no toolbar colour is given, so applyToolbarColors takes the colours from the
        // toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks the primary colour from the argument or from the theme's primary text colour, then
     * derives the secondary colour from the theme's secondary text colour. The secondary falls
     * back to the primary when there is no toolbar theme. The play, pause, previous and next
     * buttons, the title and both times are tinted primary. The shuffle and repeat indicators are
     * tinted secondary, which updateShuffleIcon and updateRepeatIcon use to show an off state. If
     * the theme resolves to 0 and the argument is -1, primaryColor keeps its field default.
     */
    private void applyToolbarColors(int primaryToolbarColor) {
        if (primaryToolbarColor != -1) {
            primaryColor = primaryToolbarColor;
        } else {
            int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveThemeStyle(this, themeRes));
            }
        }

        // try to find a contrasting highlight color
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveThemeStyle(this, themeRes), primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryToolbarColor) {
        // A swatch of -1 leaves the controls background unchanged. Either way the foreground
        // colours are recomputed from primaryToolbarColor.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(primaryToolbarColor);
    }

    /**
     * Lower-cases the category and appends "_event", which gives "audio_event".
     */
    private static String eventKey() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Binds the playback service with the START action and PLAYER_TYPE 0, and the cache
        // service. Then it registers each receiver that is still null. Since onStop nulls all
        // four, each start registers exactly one of each.
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // bind to Service
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested covers the gap until onServiceConnected sets serviceBound, so a
            // second onStart in that gap does not bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a bind that the system refuses is
            // retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register serviceReceiver
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // register cacheReceiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // register setRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register playlistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.myapp.Audio596387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // initialize UI based on service state
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed. If the manager left it EXPANDED, it is
        // expanded again; if SAVED, it is reloaded with a one-day maximum age; any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus status = Audio596387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LONG_LIFETIME_MILLIS);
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
        super.onPause();

        // The scroll position is written before the activity leaves the foreground, and
        // refreshPlaylistAdapter restores it.
        saveListPosition();

        // Reset here because onRetainCustomNonConfigurationInstance sets it only when a
        // configuration change is under way.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, layout);
    }

    @Override
    public void onStop() {
        // The playlist is saved unless the manager is already saving or expanding it. Then the
        // cache sync is cancelled, both services are unbound and all four receivers are removed,
        // undoing onStart step by step.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio596387_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from service
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister serviceReceiver
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // unregister cacheReceiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // unregister setRingtoneReceiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister playlistManagerReceiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // remove reference to transient objects
        trackTitleView = null;

        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps it from posting results to a dead activity.
        // pendingTrackItem has already been written to the bundle by onSaveInstanceState when a
        // recreation follows.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        // The blinker's handler would otherwise keep running and hold this activity.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are exactly the ones onCreate reads back. The scroll offset is
        // taken from the live dialog view only while the info dialog is showing; otherwise the key
        // is absent and onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

        // the saved instance state is read in onCreate()
    }

    /**
     * Hands the manager an empty playlist with the same storage key, id and modes as onCreate,
     * plus the resource array ids to fill it from. The playlist goes through the static
     * setCurrentPlaylist before startService so the manager has it when the EXPAND intent is handled.
     * With SAVE_AFTER_EXPANDING the result is also written to PLAYLIST_FILENAME, and it comes back
     * as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.example.myapp.Audio596387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596387_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = AUDIO_STORAGE_BASE + "playlist_" + 1;
        builder.loadTrigger = Playlist.LoadTrigger.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio596387_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596387_track_files);
        svc.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596387_track_titles);
        svc.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596387_track_descriptions);
        svc.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596387_track_types);
        svc.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svc.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);

        // If the options menu does not exist yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        showRefreshIcon();
    }

    /**
     * Creates the adapter the first time, with this activity as its click and context menu
     * listener; afterwards it only swaps the playlist in. It then restores the scroll position
     * and, if the service is bound, may start a track.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596387));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on a different playlist. For example, with the service paused on
                // this same list, nothing starts and the paused track stays.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up whether or not a track was started, so it never fires
                // twice.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, then hands the whole playlist to the
     * service with startIndex 0 and resume disabled, and sends PLAY with TRACK_INDEX. If the
     * service is not bound yet, it binds with the same intent, and onServiceConnected refreshes
     * the UI. If the adapter has no item at this position, nothing is sent, but the playlist index
     * has already changed.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);   // get the item that was clicked
        if (item != null && audioService != null) {
            // set up playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeEnabled(false);
            // set up PLAY action intent
            Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionIntent.putExtra("com.example.myapp.extra.TRACK_INDEX", position);
            startService(actionIntent);
            // Clearing the view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(actionIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * This shared file, opened by name, holds the modes. The list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode into the service and the playlist, updates the icon, and stores the mode
     * synchronously with commit. A toast is shown only for a non-empty message, so menu
     * selections, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reshuffles the activity's playlist when shuffle is turned on. When the service's list holds
     * the same items as this one, only the activity's list is reshuffled here; a service list with
     * different items is shuffled on its own. The mode is stored and the icon retinted like the
     * repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to the OFF name, so it returns null
     * only when getPrefs gives null, and only then are the playlist, the service or OFF consulted.
     * For example, with nothing stored yet the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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
     * Same order as getRepeatMode; with no stored value the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        // The names written by setRepeatMode always are.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    /**
     * Scrolls to the stored "listIndex", or to the top (0) when none has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for an empty list or when no row is fully
     * visible, is stored as 0. The player state and current track index are written alongside it
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the toolbar with its share icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for an expandable playlist. If showRefreshIcon ran before
        // the menu existed, startProgressWhenReady is set and the spinner starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes: SEQUENTIAL checks "off" and any
        // other shuffle mode checks "on". For repeat, ONE_TRACK checks "single", ALL_TRACKS checks
        // "all", and anything else checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows only a toast and moves nothing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first, so the refreshPlaylistAdapter call that follows
                // PLAYLIST_EXPANDED puts the list back where it was.
                saveListPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;    // allow check icon to be toggled
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;    // allow check icon to be toggled
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist, the repeat entries report unhandled and go on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // The service's now-playing text comes first, unless it is the "no track" string,
                // with a web uri appended after a space. Without a service track, the playlist's
                // current item is formatted by buildShareText. The app-name text is used only if
                // both give nothing.
                String playingTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (playingTitle.length() > 0) playingTitle += " ";
                        playingTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingTitle = buildShareText(playlist.getCurrentItem());
                }
                if (playingTitle.length() == 0) {
                    playingTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingTitle);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                handled = false;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /***********************************************************************************************
     * play pause or stop one track
     */

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this activity has a playlist, and the service's
        // playlist isSameAs that playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu. Each entry's group is its action and its
        // item id is the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_FOR_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only where isPhoneAvailable allows a phone ringtone.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_FOR_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_FOR_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_FOR_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache actions for a track that can be downloaded, then the player actions: the
            // row the service plays or pauses from this list can be paused or resumed, stopped and
            // rewound; any other row, a stopped one too, can be played.
            if (item != null && item.isCacheable() && !item.playbackType.isLiveStream()) {
                menu.add(CONTEXT_MENU_CACHE_ITEM_PLAY_NOW, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_CACHE_ITEM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_CACHE_ITEM_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_CLEAR_CACHED_ITEM, position, 0, R.string.audio_context_menu_delete_download);
            }
            if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position)) {
                if (audioService.isPaused()) {
                    menu.add(CONTEXT_MENU_PLAY_PAUSE_FROM_ITEM, position, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(CONTEXT_MENU_PAUSE_FROM_ITEM, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(CONTEXT_MENU_STOP_FROM_ITEM, position, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_RESTART_FROM_ITEM, position, 0, R.string.audio_context_menu_rewind);
            } else {
                menu.add(CONTEXT_MENU_SELECT_FOR_PLAY, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so it goes to super. Groups that are not handled below
        // also go to super; everything else returns true.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            case CONTEXT_MENU_FOR_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        // Showing the progress dialog starts the fetch, in onPrepareDialog.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_FOR_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Two steps: the system write-settings grant comes first, then the storage
                    // permission. When the grant is missing, onActivityResult continues the chain
                    // after the settings screen returns.
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_FOR_RINGTONE, position);
                    } else {
                        requestPermissionThenSet(CONTEXT_MENU_FOR_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_FOR_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_FOR_NOTIFICATION, position);
                    } else {
                        requestPermissionThenSet(CONTEXT_MENU_FOR_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_FOR_ALARM: {
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(CONTEXT_MENU_FOR_ALARM, position);
                    } else {
                        requestPermissionThenSet(CONTEXT_MENU_FOR_ALARM, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_FOR_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    // Sharing a single row needs the playlist and a valid item, and a toast
                    // explains which one is missing. buildShareText formats the item, with the
                    // app-name text as the fallback.
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String playingTitle = buildShareText(trackItem);
                            if (playingTitle.length() == 0) {
                                playingTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingTitle);
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESTART_FROM_ITEM: {
                // If the row is the service's current track, playback seeks to 0 and the stored
                // progress is cleared. Any other row only has its cached progress reset, which
                // needs the cache service. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Builds a PLAY intent for AudioService with the row, playlist id, manager prefix and
            // title, plus a nested PendingIntent that asks the manager to load PLAYLIST_FILENAME.
            // The PLAY intent is wrapped as a PendingIntent and given to the cache service as the
            // autoplay intent of the download. Each PendingIntent gets its own IdGenerator request
            // code, so the two do not stand for the same PendingIntent.
            case CONTEXT_MENU_CACHE_ITEM_PLAY_NOW: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.playbackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistRef = playlist;
                        String title = track.title;

                        Intent playActionIntent = new Intent("com.example.myapp.audio.action.PLAY", null, this, AudioService.class);
                        playActionIntent.putExtra("com.example.myapp.extra.TRACK_INDEX", position);
                        playActionIntent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            playActionIntent.putExtra("com.example.myapp.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playActionIntent.putExtra("com.example.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio596387_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playActionIntent.putExtra("com.example.myapp.extra.TITLE", title);
                        }

                        Intent loadActionIntent = Audio596387_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playActionIntent.putExtra("com.example.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadActionIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playActionIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheServiceIntent);
                            }

                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_ITEM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.playbackType.isLiveStream()) {
                        // The bound service is called directly. Otherwise a DOWNLOAD intent is
                        // sent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
                            cacheServiceIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_ITEM_CANCEL: {
                // Cancelling needs the bound cache service; otherwise the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SELECT_FOR_PLAY: {
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PLAY_PAUSE_FROM_ITEM: {
                // Offered for the paused current row. It sends the same PLAY as a plain selection,
                // which starts that row again in the service.
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_FROM_ITEM: {
                // The pause and stop entries act only if the row is still the service's current
                // track, so a menu left open while the track changed has no effect.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP_FROM_ITEM: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            }
            case CONTEXT_MENU_CLEAR_CACHED_ITEM: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.example.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.example.myapp.extra.FROM_URI", track.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * "no track" string to tell a real title from the empty state.
     */
    private String statusText;

    /**
     * Stores the action and row, then either asks for storage permission or, when it is already
     * granted, sets the sound at once and clears the pending values. For example, code 1 with the
     * permission granted calls setAsRingtone(row, TYPE_RINGTONE). When a rationale is due, the
     * dialog's OK button sends the request with the pendingPermissionRequest value it reads at
     * click time.
     */
    private void requestPermissionThenSet(final int requestWriteCode, final int clickedItem) {
        pendingPermissionRequest = requestWriteCode;
        pendingTrackIndex = clickedItem;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio596387.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestWriteCode);
            }
        } else {
            switch (requestWriteCode) {
                case REQUEST_WRITE_FILE_FOR_RINGTONE:
                    setAsRingtone(clickedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FILE_FOR_NOTIFICATION:
                    setAsRingtone(clickedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_FILE_FOR_ALARM:
                    setAsRingtone(clickedItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog. The cancel listener covers the back key and outside touches,
     * which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // the same listener handles both buttons
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty grantResults array, as with an interrupted request, sets nothing. The pending
        // values are cleared after every result, including the codes passed to super.
        switch (requestCode) {
            case REQUEST_WRITE_FILE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_FILE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_FILE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the action and row, then on OK opens the system screen that lets this package write
     * settings. onActivityResult receives it under REQUEST_WRITE_SETTINGS_FOR_RINGTONE.
     */
    private void requestWriteSettings(final int requestCode, final int clickedItem) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = clickedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                Audio596387.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime grant, so the answer is always true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this));
    }

    /**
     * Text shown by DIALOG_TRACK_INFO, saved in the bundle so the dialog content survives
     * recreation. onPrepareDialog hides any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingTrackItem is the item being fetched and is saved as "GettingTrackInfo". trackInfoTask
     * is the running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed. lastBadHtml is volatile and is compared in isTrackInfoChanged.
     */
    AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Clears the fetch state at once, then posts the dialog work to the UI thread's handler. With
     * stream info, the title gains the stream name after a blank line; for example, title "T" with
     * stream "S" becomes "T", two line separators, then "S". The info section lists status,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are blanked
     * and the scroll offset is reset before the dialog is shown.
     */
    void showTrackAndShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The check against ShoutcastInfo.empty() is by reference, and empty() is what
                    // onPrepareDialog passes when it skips the stream fetch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate)
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * The steps of showTrackAndShoutcastInfo that the helper tasks call by name: first the
     * finished fetch's task and pending item are cleared, then, once the fields are filled, the
     * dialog's scroll offset is reset.
     */
    void cleanTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info view has no art view, and neither the item nor the tag carries art, so
     * there is nothing to set.
     */
    void setArtView() {
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
     * null and uri "a" the result is true, and a null uri gives false.
     */
    private boolean isTrackInfoChanged(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Created anew on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshes the seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing. The loop ends when playback stops or when onStop nulls the seekBar. A position of
     * -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTime(formatTime(position));
                } else {
                    seekBar.setProgress(position);

                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Managed dialogs are created once and then reused through onPrepareDialog. The info view is
     * inflated here and kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK and
     * cancel both clear showingTrackInfo, so the dialog is not restored after the user closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops the task, drops the item and removes
                        // the dialog, so it is not restored or reused with stale state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, and again when managed dialogs are restored after recreation.
        // The info dialog fills only while showingTrackInfo is true; each section and its heading
        // show only for non-empty text.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out; an
                    // immediate scrollTo would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog is what starts the fetch. That includes the case where
            // it is restored after a recreation, with pendingTrackItem read back from the saved
            // state. Without an item, Audio596387ErrorToast is posted instead.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Audio596387ErrorToast(this));
                }
                return;
            }

            AudioItem item = pendingTrackItem;
            // For a live stream, the info comes from ShoutcastInfoTask unless the uri matches
            // lastBadHtml; in that case the dialog is shown at once with empty stream info.
            if (item.playbackType.isLiveStream()) {
                if (isTrackInfoChanged(item.uri)) {
                    pendingTrackItem = item;
                    Audio596387ShoutcastCallback callback = new Audio596387ShoutcastCallback(this, item);
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                } else {
                    showTrackAndShoutcastInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // For a file, assets are read through an AssetMetadataTask from an opened
                // descriptor, and any other uri goes to RemoteMetadataTask. Both report to
                // Audio596387DialogCallback.
                pendingTrackItem = item;
                Audio596387DialogCallback callback = new Audio596387DialogCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;

                        // determine the full filepath
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is folder + "/" + uri when the playlist has a folder,
                        // e.g. folder "a" and uri "b.mp3" give "a/b.mp3"; otherwise the uri alone
                        // is used, also while no playlist has loaded yet.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + item.uri;
                        }   // otherwise use just the filename

                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The task is then dropped and Audio596387ShowTrackInfoTask is posted.
                        AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio596387ShowTrackInfoTask(this, item));
                        }
                    }
                } else {
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the grant is checked again. If it is now allowed and
        // an action is still pending, the storage permission step runs; otherwise the pending
        // values are cleared. super is always called.
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as available. Only PHONE_TYPE_NONE, such as on a
        // device without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in this order: storage mounted, a playlist, a valid index, not a live stream, and for
     * the ringtone type a phone. Each failure shows its own toast. When all pass, the item, the
     * playlist folder and the type go to SetRingtoneService. A pending index of -1 fails
     * isValidIndex and ends in the "could not get item" toast.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            if (item != null) {
                if (!item.playbackType.isLiveStream()) {
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.example.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.example.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    String ringtoneTypeName = getRingtoneTypeName(type);
                    String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Appends the artist, album and year that are present in parentheses, comma-separated, then a
     * web uri after a space. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". Without a title, the uri alone is used. The result is always formatted
     * into listening_to, even when it is empty.
     */
    private String buildShareText(AudioItem item) {
        String playingTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                            if (hasYear) {
                                extra += ", " + year;
                            }
                        } else if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                if (item.hasWebUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                playingTitle = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingTitle = item.uri;
                }
            }
        }
        playingTitle = getString(R.string.listening_to, playingTitle);
        return playingTitle;
    }

    /**
     * Looked up lazily by the setters below; onStop clears trackTitleView so it is looked up
     * again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last swatch given to onToolbarSwatchReady. The two colour defaults stay in use until
     * applyToolbarColors resolves a theme colour.
     */
    private int swatchColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Previous and next go to the service only when it plays this list;
        // otherwise they only move the selection in the activity's playlist and redraw the rows.
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shuffle toggles.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the whole list to the service and starts its current index, or index
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // set up PLAY action intent
                Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                actionIntent.putExtra("com.example.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                actionIntent.putExtra("com.example.myapp.extra.PLAYER_TYPE", 0);

                startService(actionIntent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(actionIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /***********************************************************************************************
     * progress spinner
     */

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers that the spinner was requested before the menu existed, and
     * it is saved across recreation. needRefreshAction decides whether the refresh entry exists at
     * all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Puts the progress layout into the refresh entry, or defers it through
     * startProgressWhenReady. hideRefreshIcon clears both, so a deferred start does not run later.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service plays this list, it enables the
     * bar and sets its range, times and title, schedules progressUpdater while playing and
     * installs a seek listener. Otherwise it resets the bar, the times and the buttons to the idle
     * state and shows "no track". The title is replaced only when none is set yet or it still
     * reads "no track".
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Seeking is sent only while the service still plays this list, but the
                        // time text follows the user's drag either way.
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /***********************************************************************************************
     * activity state
     */

    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /***********************************************************************************************
     * views
     */

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    /***********************************************************************************************
     * model
     */

    private boolean playFirstOnConnect;
    private boolean configChanging;
    /**
     * The activity's playlist. It is replaced by the service's instance when both are the same,
     * and by the manager's on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    /***********************************************************************************************
     * audioService
     */

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // joining service
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // joining service while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // update the existing audioService
                        audioService.startIndex = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // load the new playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeEnabled(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private int autoPlayTrack = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio596387_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio596387.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The flag and audioCacheApi are cleared, but audioCacheService keeps its last
            // reference.
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    /**
     * cacheBound holds bindService's result. serviceBound is set only when the connection arrives,
     * while serviceBindRequested is set when the bind is sent.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver serviceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /***********************************************************************************************
     * utils
     */

    // blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            if (blinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
        }
    });
    /**
     * Flipped on every blinker tick; a tick that starts with true shows the time, and one that
     * starts with false hides it. stopBlink forces the time visible.
     */
    private boolean blinkState = false;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * That is why the metadata callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Brings the cache entries of every row in line with the files on disk and with the service's
     * playback state, in the background. owner must be set before execute. onPostExecute redraws
     * the rows only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596387 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Works on the owner's fields from the background thread. With the service bound, it
            // also re-queues QUEUED downloads, stops stale PLAYING or STREAMING rows and marks the
            // service's current item. Without the service, only the file checks run.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean cacheIsEnabled = CachePrefs.isEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistsAreSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the lists differ, currentItem is the placeholder AudioItem.empty(), and
                    // the later checks also require playlistsAreSame.
                    AudioItem currentItem = playlistsAreSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // if the cache file has been removed manually, update the cache state
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose cache is disabled,
                                // is marked not downloaded but stays pinned. An unpinned
                                // DOWNLOADED entry is re-marked downloaded when the file exists
                                // and reset to NONE when it does not. For example, with caching
                                // disabled every tracked DOWNLOADED row becomes NONE.
                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheIsEnabled && cachedFileExists(owner, cacheItem.filePath));
                                    if (!fileExists) {
                                        // leave the state pinned
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // make sure there is still a cached file
                                    boolean fileExists = (cacheIsEnabled && cachedFileExists(owner, cacheItem.filePath));
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched before the changes
                                // above.
                                CacheItem.State state = cacheItem.state;
                                if (autoQueue && state == CacheItem.State.QUEUED) {
                                    // re-initiate the download
                                    if (item.isCacheable() && !item.playbackType.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!playlistsAreSame || !isCurrentItem)) {
                                    owner.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // currentItem may not be in the cache, but it may still exist
                            if (playlistsAreSame && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // if the cache file has been removed manually, update the cache state
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheIsEnabled && cachedFileExists(owner, cacheItem.filePath));
                                    if (!fileExists) {
                                        // leave the state pinned
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // make sure there is still a cached file
                                    boolean fileExists = (cacheIsEnabled && cachedFileExists(owner, cacheItem.filePath));
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. A cacheTime of 0 is the age limit sent when track info is
     * showing or pending.
     */
    private void loadPlaylist(long cacheTime) {
        Intent i = new Intent("com.example.myapp.Audio596387.PlaylistManager.action.LOAD", null, this, Audio596387_PlaylistManager.class);
        i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(i);
    }

    /**
     * The receiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.example.myapp.Audio596387.PlaylistManager.action.SAVE", null, this, Audio596387_PlaylistManager.class);
        i.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is
        // sent.
        Audio596387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this list. Playback of another list
        // leaves the play button visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary colour. Every other mode restores
     * the shuffle drawable with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so the primary colour is what
                    // shows.
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imgView.setColorFilter(color);
                    imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so quick mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is saved and restored with
        // the bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Forces the time visible, so a blink stopped during a hidden phase does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker == null || currentTimeView == null) return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Static and taking the activity, so CacheSyncTask can call it. A null or empty path gives
     * false.
     */
    private static boolean cachedFileExists(Audio596387 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    private static String formatTime(int time) {
        return TimeFormat.format(time);
    }

    /**
     * Both receivers assign the loaded list to activity.playlist before calling, so here
     * activity.playlist and loadedPlaylist are the same object. If the service holds a list that
     * does not match it and is not the same playlist, the service is left untouched. Otherwise the
     * service's current track is found in the loaded list, the service's state is copied onto it,
     * and the loaded list is handed to the service with startIndex 0.
     */
    private static void applyLoadedPlaylist(Audio596387 activity, Playlist loadedPlaylist) {
        if (activity.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded list, first as
                    // an item and then by uri; for example, if it sits at 5 there, index becomes
                    // 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this list. STATE_CHANGED updates the
         * buttons, blink, title and times and redraws the rows. POSITION_CHANGED moves the bar.
         * NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.example.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.example.myapp.extra.STATE");
                intent.getIntExtra("com.example.myapp.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again.
                        // After a stop the title is blanked unless it already reads "no track".
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.example.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);

                    setCurrentTime(formatTime(currentTime));
                }
            } else if ("com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.myapp.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the "no track" string. When the service is stopped and
                // a real title is already showing, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    // don't show now playing text if stopped and there is a track title
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.myapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.myapp.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist managerPlaylist;

            String action = intent.getAction();

            if ("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the audioService if the loaded playlist is the one it plays
                boolean servicePlaylistIsSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // save repeat and shuffle mode between the loads
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                managerPlaylist = Audio596387_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    applyLoadedPlaylist(Audio596387.this, playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save repeat and shuffle mode in loaded list
                    savePlaylist();

                    if (servicePlaylistIsSamePlaylist) {
                        // change service's playlist so its items are same as this list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlayingUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // joining service
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // joining service while paused
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update the audioService if the expanded playlist is the one it plays
                boolean servicePlaylistIsSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // save repeat and shuffle mode between the loads
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                managerPlaylist = Audio596387_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    applyLoadedPlaylist(Audio596387.this, playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlaylistIsSamePlaylist) {
                        // change service's playlist so its items are same as this list
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshIcon();
            } else if ("com.example.myapp.Audio596387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.myapp.Audio596387.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");
                if (statusString == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshIcon();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered for the cache status-change, downloaded and deleted broadcasts. It uses
         * playlistView without a null check, relying on onCreate having set it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download, deletion or state change shows in the rows.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

}
