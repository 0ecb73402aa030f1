/*
 * Owns at most one MediaPlayer and one Playlist, and does all playback work on the main thread.
 * Start commands and MediaPlayer callbacks arrive there, and playlists from the managers' threads
 * are posted there through the handler. A PLAY for a playlist it does not hold records the
 * request, sends that playlist's load PendingIntent and waits; playlistArrived plays the recorded
 * index once the matching playlist is handed over. Every state change goes through setState, and
 * prepare() always releases the old player first.
 */
package com.Welvotec.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the playlist's folder, remote files and live
 * streams by their address. Screens bind to it for its state and start it with the actions below;
 * it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing covers both an async prepare and the wait for another playlist to load.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Start-command actions; the get*Action methods hand them to callers.
     */
    static final String ACTION_PLAY = "com.example.myapp.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.myapp.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.myapp.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.example.myapp.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.example.myapp.audio.action.NEXT";

    /**
     * Extras read by onStartCommand and onPlay, and sent on the broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = "com.example.myapp.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.example.myapp.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.example.myapp.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.example.myapp.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.myapp.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.example.myapp.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.example.myapp.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.example.myapp.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.example.myapp.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions; broadcast() adds CATEGORY_DEFAULT to each.
     */
    static final String BROADCAST_STATE_CHANGED = "com.example.myapp.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.myapp.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.example.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.myapp.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.myapp.broadcast.ERROR";

    /** Where the next track starts, in ms. */
    public int startIndex;

    /** The created instance, which the playlist managers hand their playlists to. */
    private static volatile AudioService instance;

    /**
     * Main-thread handler: handOver posts through it, so playlistArrived and all player fields are
     * touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Starts as Stopped; after that only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * While true, a PLAY of the current track resumes it or is ignored. onPlay sets this back to
     * true after every PLAY, so setResumeEnabled(false) lasts for one PLAY.
     */
    private boolean resumeEnabled = true;
    /**
     * Kept across commands: a command without EXTRA_PLAYER_TYPE keeps the last value, and every
     * state broadcast carries it.
     */
    private int playerType;
    // A PLAY for a playlist this service does not hold waits here while that playlist loads.
    private String pendingPlaylistId;
    /**
     * These three hold meaning only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static handOver and cleared in onDestroy, so playlists that arrive
        // later are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // Previous always re-prepares after moving, while Next prepares only when
                    // advance reports a move.
                    playlist.moveToPrevious();
                    prepare();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    prepare();
                }
            }
        }
        // NOT_STICKY: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers, on their worker threads. */
    public static void onPlaylistLoaded(Playlist p) {
        // Called off the main thread, so this and onPlaylistExpanded only post the playlist.
        handOver(p);
    }

    /** The managers pass the expanded result, before they save it. */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    private static void handOver(final Playlist p) {
        // Read once into a local, because onDestroy can set instance to null between the check and
        // the post.
        final AudioService service = instance;
        if ((service != null) && (p != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(p);
                }
            });
        }
    }

    private void playlistArrived(Playlist p) {
        // Only the playlist a waiting PLAY asked for is taken; any other, or any arrival when
        // nothing waits, is ignored. Since the id is cleared below, whichever of loaded or
        // expanded arrives first wins and the second is ignored.
        if ((pendingPlaylistId == null) || !pendingPlaylistId.equals(p.id)) {
            return;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
        playlist = p;
        // A pendingIndex of -1 means the playlist's current track, or the first.
        play(pendingIndex);
    }

    private void onPlay(Intent intent) {
        // -1 when absent, which play treats as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id means the playlist already held. A different id, or having no playlist, starts
        // the wait.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // Another screen's playlist: ask its manager to load it, then play.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Released now, so the previous track stops while the new playlist loads.
            releasePlayer();
            setState(PlaybackState.Preparing);
            // getNowPlayingText now returns pendingTitle, because pendingPlaylistId is set.
            broadcastNowPlayingText();
            sendLoadIntent();
        } else {
            pendingPlaylistId = null;
            play(index);
        }
        resumeEnabled = true;
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                // If the PendingIntent was cancelled, an error is broadcast and the wait stays in
                // place; only stop or a later PLAY clears it.
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        }
    }

    /**
     * Plays the track at index (-1: the current one, or the first). The paused current track
     * resumes where it stopped unless resuming was turned off.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 (nothing chosen yet) gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Same track with a live player: Paused resumes, Preparing or Playing is ignored, and
        // Stopped falls through to a restart.
        if (resumeEnabled && playlist.isCurrentIndex(index) && (player != null)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        // Every other case sets the index and starts the track afresh through prepare.
        playlist.setCurrentIndex(index);
        prepare();
    }

    /** Starts the current track from startIndex. */
    private void prepare() {
        // Callers make sure playlist is non-null before calling this.
        AudioItem item = playlist.getCurrentItem();
        // Released before the null check, so a missing item still stops the old track.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Sent before preparing, so screens can show the new track while it loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the uri: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
                } finally {
                    // setDataSource duplicates the descriptor, so it may be closed as soon as the
                    // call returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            // Returns at once; onPrepared or onError follows later on this thread.
            player.prepareAsync();
        } catch (IOException e) {
            // Releases the player, reports Stopped and broadcasts the uri with the message.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is used once: the player seeks to it, then it is cleared, so the next track
        // starts at 0. For example, seekTo(30000) while Preparing makes the track start at 30 s.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when advance reports no next track, playback stops and the player
        // is released.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(((item != null) ? item.uri : "") + ": MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position is read after the seek has finished.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
            .putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void pause() {
        // Only Playing pauses; in any other state the command is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clearing the pending id cancels a waiting PLAY, so a late playlist is not played.
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Also stored in the playlist when one is held.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
            .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every category an intent carries must appear in a receiver's IntentFilter for it to
        // match, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Does not touch the player or the state; the next PLAY or prepare uses the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next PLAY of the paused current track resumes it (else it restarts). */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** A live stream is on (preparing, playing or paused). */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return (state != PlaybackState.Stopped) && (item != null) &&
            item.playbackType.isLiveStream();
    }

    /** A track is on: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Gives defaults when no playlist is held, and setRepeatMode then does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Null when there is no current track. */
    public AudioItem getCurrentItem() {
        // Null while a PLAY waits for another playlist, so the old playlist's track is not
        // reported.
        return ((playlist != null) && (pendingPlaylistId == null)) ?
            playlist.getCurrentItem() : null;
    }

    /** The current track's title (else its address), or the title of a PLAY that waits. */
    public String getNowPlayingText() {
        if (pendingPlaylistId != null) {
            return (pendingTitle != null) ? pendingTitle : "";
        }
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // For example, an untitled stream shows its URL.
        return (item.title.length() > 0) ? item.title : item.uri;
    }

    /** Before the track is prepared, the position is where it will start. */
    public void seekTo(int millis) {
        // Only Playing and Paused have a prepared player. In Preparing, onPrepared applies the
        // stored value; in Stopped, the value waits for the next track.
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            player.seekTo(millis);
        } else {
            startIndex = millis;
        }
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        // The state test guards the player, which is null in Stopped and not yet prepared in
        // Preparing.
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ?
            player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) ?
            player.getCurrentPosition() : -1;
    }
}
