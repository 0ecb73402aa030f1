/*
 * Drives the Audio596389 screen under Robolectric and binds AudioService after each start, so
 * tests can read the player's state directly as well as through the views. row long-presses a list
 * row, finds the context-menu entry by its group id and clicks it; the tests then check the
 * player, the cache map, dialogs, toasts and started intents. Remote tracks come from a local
 * HttpServer whose handler waits on a latch, which lets a test hold a download in progress;
 * stopServer shuts that server down after every test. await settles repeatedly, so work that ends
 * on other threads is visible before the assertion runs.
 */
package com.Welvotec.myapp;

import static com.Welvotec.myapp.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screen Audio596389, each through the screen started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio596389Test {
    /**
     * Replaced on every start; the shuffle test destroys one screen and starts another.
     */
    private ActivityController<Audio596389> controller;
    private Audio596389 screen;
    /**
     * Filled by the service connection during start, and reset to null there so a test never reads
     * the instance bound for an earlier screen.
     */
    private AudioService player;
    /**
     * Set only by serve; stopServer checks it because most tests never start a server.
     */
    private HttpServer server;

    /**
     * Every test begins with a screen started without extras; the auto-play test starts a second
     * screen over this one.
     */
    @Before
    public void start() throws Exception {
        start(null);
    }

    private void start(Intent extras) throws Exception {
        controller = launch("Audio596389", extras);
        screen = controller.get();
        player = null;
        // Binds through the application rather than the screen, and BIND_AUTO_CREATE creates the
        // service if the screen has not already started it.
        RuntimeEnvironment.getApplication().bindService(
                new Intent(screen, AudioService.class), new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder is the app's ServiceBinder, whose serviceReference yields the
                        // service instance itself.
                        player = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Runs the queued connection callback, so player is set by the time start returns.
        settle();
    }

    /** Settles until the condition holds, for work on other threads. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Settles at most 30 times and stops as soon as the condition holds; the final assert
        // turns a timeout into a test failure.
        for (int i = 0; i < 30 && !done.call(); i++) {
            settle();
        }
        assertTrue(done.call());
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private AudioItem track(int index) {
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Long-presses the row and picks its context menu's entry of the group. */
    private void row(int group, int index) throws Exception {
        ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView.performLongClick();
        // Robolectric shows the context menu as a platform AlertDialog whose list holds the
        // MenuItems.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        int position = 0;
        // Walks the entries until one's group id matches; the group must be offered for the row,
        // because the loop has no bound.
        while (((MenuItem) entries.getItemAtPosition(position)).getGroupId() != group) {
            position++;
        }
        // The click dispatches the item to the screen's context-item handling, and settle then
        // runs the work it queues.
        shadowOf(menu).clickOnItem(position);
        settle();
    }

    @Test
    public void listShowsTheFixedPlaylistAndATapPlaysARow() throws Exception {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // Before any playback, the title view shows its placeholder.
        assertEquals("No track", text(R.id.track_title));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();

        // Row 1 is Old Clock, so the tap starts playback and updates the title, the total time and
        // the play/pause pair.
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Old Clock", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void controlsPlayPauseNextPreviousAndStop() throws Exception {
        // With nothing chosen, play starts the first track, City Rain.
        click(R.id.play);
        assertEquals("City Rain", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Old Clock", text(R.id.track_title));
        // Next followed by previous returns to the track that play started.
        click(R.id.prev);
        assertEquals("City Rain", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // Stop resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The seek bar's range equals the track length in milliseconds.
        assertEquals(TRACK_MILLIS, seekBar.getMax());

        // fromUser is true, so the screen treats the change as a drag and seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        settle();

        int position = player.getCurrentPosition();
        // Playback may move on a little after the seek, so any position within the first second
        // after 65000 ms passes; 65000 ms shows as 1:05.
        assertTrue(position >= 65000 && position < 66000);
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void autoPlaysTheTrackOfTheStartingIntent() throws Exception {
        // Starts a second screen over the one from the setup, with AutoPlayTrack 2, which is Far
        // Away.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Far Away", player.getNowPlayingText());
        assertEquals("Far Away", text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackOnlyShowsAToast() throws Exception {
        // Nothing is playing here, and the entry gives the no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void setsANotificationSoundThroughThePermissionStepsButNoLiveStream() throws Exception {
        // Storage is mounted first, so only the two permission steps stand between the request and
        // the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Refusing WRITE_SETTINGS for this app's uid makes the screen first explain, then open the
        // system settings page.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Group 2 on row 0 leads, through the steps below, to the notification sound being set.
        row(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.intent.getDataString());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the op allowed makes the screen request storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reuses the request's own code and permissions, so the result matches what the screen
        // asked for.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The sound is set off the main thread, hence await rather than a single check.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Row 3 is a live stream, so group 3 is refused with the alarm-sound toast.
        row(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossStarts() throws Exception {
        // The repeat indicator's first click repeats the current song, as its toast says; the menu
        // then switches repeat to all tracks.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Destroys this screen fully, so the next start has to read the kept modes back.
        controller.pause().stop().destroy();

        start(null);
        click(R.id.play);
        // The repeat and shuffle modes chosen before the restart are still in force on the new
        // screen's player.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Turning shuffle off from the menu gives sequential order.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to City Rain",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares row 2; its text adds the track's uri after the title.
        row(4, 2);
        assertEquals("Listening to Far Away http://127.0.0.1:18389/Audio596389/far_away.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String info(int id) {
        // Reads from the latest dialog, so callers must first wait until the info dialog is the
        // one shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfALocalAndARemoteTrackKeptAcrossRotation() throws Exception {
        // The host's part: the tags the platform would read from the asset and the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opens the same asset the screen plays, so its start offset, and with the transform the
        // data-source key, match what the screen later hands the retriever.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio596389/playlist_2/old_clock.ogg");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + asset.getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clockmaker");
        // Closing releases only this descriptor; the metadata registered under the key stays.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                "http://127.0.0.1:18389/Audio596389/far_away.ogg"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Group 6 on row 1 opens track info; a progress dialog shows first, hence the wait for the
        // AlertDialog.
        row(6, 1);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Old Clock", info(R.id.title_text));
        assertEquals("Clockmaker", info(R.id.artist_text));
        assertEquals("Ticking", info(R.id.description_text));

        // After recreate the controller holds a new activity, so screen must be read again; the
        // info dialog comes back with its contents.
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals("Clockmaker", info(R.id.artist_text));

        row(6, 2);
        // The year comes from the remote URL registered above and is fetched off the main thread.
        await(() -> "1999".equals(info(R.id.year_text)));
        assertEquals("Far Away", info(R.id.title_text));
    }

    /** Serves body on loopback once the gate opens; gives the server's address. */
    private String serve(CountDownLatch gate, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds the response until the latch opens or 20 seconds pass; a latch created
                // with a count of zero lets it answer at once.
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // If interrupted, the handler returns and the exchange gets no response.
                return;
            }
            // The length is sent up front, so the client reads a body of fixed size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves the remote track's file and points its row at it. */
    private AudioItem serveRemoteTrack(CountDownLatch gate) throws Exception {
        // Row 2 is the remote track; the rest of the test follows this same item object.
        AudioItem remote = track(2);
        // Reads the file from the stub directory, relative to the working directory.
        remote.uri = serve(gate, Files.readAllBytes(new File("stubs/playlist-server/Audio596389/far_away.ogg").toPath()))
                + "far_away.ogg";
        return remote;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void rowMenuDownloadsThenPlaysPausesRewindsStopsAndDeletes() throws Exception {
        AudioItem remote = serveRemoteTrack(new CountDownLatch(0));
        // Reads the cache map by its file name, the same state the download service updates.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");

        row(11, 2);
        // Group 11 downloads and plays, so both the cache entry and playback must appear.
        await(() -> cache.isCached(remote.uri) && player.isPlaying());
        assertTrue(new File(cache.getFilePath(remote.uri)).exists());
        assertEquals("Far Away", text(R.id.track_title));

        // Groups 16, 18, 15 and 17 then pause, rewind, resume and stop the same row's track.
        row(16, 2);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        row(18, 2);
        assertEquals(0, player.getCurrentPosition());
        row(15, 2);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        row(17, 2);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());

        // Group 19 deletes the download off the main thread; group 14 then plays row 1.
        row(19, 2);
        await(() -> !cache.isCached(remote.uri));
        row(14, 1);
        assertEquals("Old Clock", text(R.id.track_title));
    }

    @Test
    public void rowMenuDownloadsAndCancels() throws Exception {
        // A count of one keeps the server from answering until the test opens the gate.
        CountDownLatch gate = new CountDownLatch(1);
        AudioItem remote = serveRemoteTrack(gate);
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");

        // Because the response is held back, the entry stays DOWNLOADING while cancel, group 13,
        // is chosen.
        row(12, 2);
        assertEquals(CacheItem.State.DOWNLOADING, cache.getState(remote.uri));
        row(13, 2);
        // Opening the gate after the cancel lets the transfer end, and the entry must finish as
        // CANCELLED rather than cached.
        gate.countDown();
        await(() -> cache.getState(remote.uri) == CacheItem.State.CANCELLED);
        assertTrue(!cache.isCached(remote.uri));
    }

    @Test
    public void trackInfoOfALiveStreamAndItsErrorToast() throws Exception {
        // Points row 3 at the loopback server, which answers every path with this HTML page as the
        // station's status.
        track(3).uri = serve(new CountDownLatch(0),
                "<html><body>3,1,5,32,2,128,Night Radio</body></html>".getBytes("UTF-8"));

        row(6, 3);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The title joins the row title and the station name from the page with two line
        // separators.
        assertEquals("City Radio" + System.lineSeparator() + System.lineSeparator() + "Night Radio",
                info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Station is online"));

        // With the server stopped, the second fetch fails and the screen only shows the toast.
        server.stop(0);
        row(6, 3);
        await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
