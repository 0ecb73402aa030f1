/*
 * Tests for AudioService that drive it through onStartCommand with the action names and extras the
 * screens send, then inspect the local broadcasts it emits. ShadowMediaPlayer reports every data
 * source as 2000 ms long and ready at once, so preparation completes on the next looper idle and a
 * track ends after 2000 ms of looper time. Playlists are built from string-array resources named
 * after a screen. send clears the broadcast list before each command, so states() and last() see
 * only what that command caused.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the actions and extras the screens send, with the media info the host
 * would know registered for every track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for extra keys on both the intents sent and the broadcasts read back.
     */
    private static final String EXTRA = "com.example.myapp.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Arguments are duration 2000 ms and preparation delay 0, which is why getDuration
                // returns 2000 and Preparing is followed by Playing in the same idle.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
            "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.example.myapp.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs; the tests call onStartCommand themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = screenPlaylist("Audio596386", "Audio596386/playlist_0");
        service.setPlaylist(playlist);
    }

    private Playlist screenPlaylist(String screen, String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = name;
        int[] ids = new int[4];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Looks up the arrays <screen>_track_files, _titles, _descriptions and _types in that
            // order, matching the parameter order of addTracks.
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array",
                app.getPackageName());
        }
        return builder.addTracks(app, ids[0], ids[1], ids[2], ids[3]).build();
    }

    private void send(String action, int index) {
        broadcasts.clear();
        // Index -1 is passed for actions that take no track.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last send, in order. */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent i : broadcasts) {
            if (i.getAction().endsWith("STATE_CHANGED")) {
                // Joins the state names with commas, giving strings such as "Preparing,Playing" to
                // compare against.
                s.append(s.length() > 0 ? "," : "").append(i.getStringExtra(EXTRA + "STATE"));
            }
        }
        return s.toString();
    }

    private Intent last(String broadcast) {
        // Searches from the end, so the most recent broadcast of the kind is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playsAnAssetTrackPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals("Preparing,Playing", states());
        assertEquals("Harbour Walk", last("NOW_PLAYING_TEXT_CHANGED")
            .getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states());

        // With resuming turned off, PLAY starts the paused track again.
        send(service.getPauseAction(), -1);
        service.setResumeEnabled(false);
        send(service.getPlayAction(), 1);
        // With resuming disabled, PLAY prepares the track again instead of continuing it, so
        // Preparing reappears.
        assertEquals("Preparing,Playing", states());

        broadcasts.clear();
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertFalse(service.hasTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatAndShuffle() {
        // OFF: no next after the last track, and its end stops playback.
        int last = playlist.size() - 1;
        send(service.getPlayAction(), last);
        send(service.getNextAction(), -1);
        assertEquals(last, playlist.getCurrentIndex());
        // 2100 ms of looper time passes the 2000 ms track length, so the completion callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        send(service.getPreviousAction(), -1);
        // PREVIOUS still works after playback has stopped at the last track.
        assertEquals(last - 1, playlist.getCurrentIndex());

        // ONE_TRACK: the track's end plays it again, while next moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        broadcasts.clear();
        // The track ends and is prepared again at the same index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Preparing,Playing", states());
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: both ends wrap around.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 1, the first PREVIOUS reaches 0 and the second wraps to the last index.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(last, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // SHUFFLE keeps the current track current, and the wrap plays the same tracks again.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioItem current = playlist.getCurrentItem();
        // A fresh, unshuffled playlist built from the same resources, used to check that shuffling
        // lost no track.
        Playlist before = screenPlaylist("Audio596386", "x");
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        send(service.getPlayAction(), last);
        // NEXT from the last position wraps to index 0 under ALL_TRACKS even while shuffled.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        for (int i = 0; i <= last; i++) {
            assertTrue(playlist.indexOf(before.getItem(i)) >= 0);
        }
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() {
        Intent load = Audio596389_PlaylistManager.createLoadIntent(app, "Audio596389_playlist.json");
        broadcasts.clear();
        service.onStartCommand(new Intent(service.getPlayAction())
            .putExtra(EXTRA + "TRACK_INDEX", 2)
            .putExtra(EXTRA + "PLAYLIST_ID", "Audio596389/playlist_2")
            .putExtra(EXTRA + "TITLE", "Far Away")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE)),
            0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The requested playlist is not loaded yet, so the service only reports Preparing, shows
        // the passed title and starts the load intent.
        assertEquals("Preparing", states());
        assertEquals("Far Away", service.getNowPlayingText());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Playlist other = screenPlaylist("Audio596389", "Audio596389/playlist_2");
        // Once the manager reports the loaded playlist, the service switches to it, moves to the
        // requested index 2 and starts playing.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Far Away", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio596386/playlist_0";
        Playlist p = builder.build();
        // The item's file cannot be opened, so playback fails.
        p.add(new AudioItem("missing.ogg", "Missing", "", PlaybackType.FILE));
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);
        // The error message starts with the file name of the failing item.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("missing.ogg"));
        assertTrue(service.isStopped());
    }
}
