/*
 * Drives the Audio596391 screen under Robolectric against a playlist that it loads from a saved
 * file. setUp builds a temporary web root that holds an episode file and an M3U list, and serves
 * it on loopback with PlaylistServer. The list's live entry points at a ShoutcastServer, and setUp
 * saves a two-entry playlist that the screen expands into three rows before any test runs. Row
 * actions skip the long press: rowItem asks the screen to fill a fresh ContextMenuBuilder for a
 * row and picks an item by group id, and rowAction passes that item to onContextItemSelected, then
 * settles until trackInfoTask is null. tearDown finishes the screen and stops both servers.
 */
package com.Welvotec.myapp;

import static com.Welvotec.myapp.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Audio596391's jobs, each through the screen as its launcher entry starts it. Its saved playlist
 * (the welcome asset, then the entries of an M3U list: a remote episode and a live stream) is
 * served from loopback; the host's media info is registered here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio596391Test {
    /**
     * Adapter positions after expansion: the welcome asset, the M3U's episode and the M3U's live
     * station.
     */
    private static final int WELCOME = 0, EPISODE = 1, RADIO = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken from the Robolectric environment when the test object is built; used for settings,
     * services, files and started-service checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaylistServer server;
    private ShoutcastServer station;
    private String episodeUrl;
    private ActivityController<Audio596391> controller;
    private Audio596391 screen;

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        // Copies the episode into the root, so the M3U's relative path resolves on the server.
        Files.copy(new File("stubs/playlist-server/Audio596391/episode_1.ogg").toPath(),
                new File(root, "episode_1.ogg").toPath());
        // Port 0 picks a free port, and start returns it for the station URL in the M3U.
        station = new ShoutcastServer(0, new byte[] {0}, 128, "City FM");
        // Two entries: the relative episode file with length 2, and a live station with length -1,
        // M3U's mark for a stream of unknown length.
        String list = "#EXTM3U\n#EXTINF:2,Episode one\nepisode_1.ogg\n#EXTINF:-1,City radio\nhttp://127.0.0.1:"
                + station.start() + "/\n";
        Files.write(new File(root, "shows.m3u").toPath(), list.getBytes(StandardCharsets.UTF_8));
        // Serves the temporary root on a free loopback port; the screen fetches shows.m3u from it
        // during expansion.
        server = new PlaylistServer(new InetSocketAddress("127.0.0.1", 0), root);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        episodeUrl = base + "episode_1.ogg";
        // The arrays run in parallel: the first entry is the welcome asset of kind asset, and the
        // second is the served M3U of kind playlist, whose entries replace it on expansion.
        Playlist saved = new Playlist.Expander("Audio596391/playlist_3", "Audio596391/playlist_3")
                .addTracks(new String[] {"welcome.ogg", base + "shows.m3u"}, new String[] {"Welcome", "Shows"},
                        new String[] {"About this podcast", "Weekly"}, new String[] {"asset", "playlist"})
                .build();
        // Written under the file name the screen reads, so the screen loads this playlist instead
        // of its built-in one.
        new Playlist.Loader(saved).save(app, "Audio596391_playlist.json");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started last, once the saved file and the storage state exist.
        start(null);
    }

    @After
    public void tearDown() {
        // Finishes whichever screen the test started last, since tests may replace the controller.
        finish(controller);
        server.stop();
        station.stop();
    }

    private void start(Intent extras) throws Exception {
        controller = launch("Audio596391", extras);
        screen = controller.get();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out the list at the configured screen size so the RecyclerView binds
        // its rows; without a layout there is no view holder for the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row menu's item of the group (the action) for the track, or null when not offered. */
    private MenuItem rowItem(int index, int group) {
        // A fresh menu on each call, filled by the screen's own menu code for that row, so the
        // items reflect the row's current state, such as its cache entry.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null means the screen does not offer this action for the row, as with downloading a live
        // stream.
        return null;
    }

    private void rowAction(int index, int group) throws Exception {
        screen.onContextItemSelected(rowItem(index, group));
        // Waits until any track-info fetch has ended; for other actions the task is already null.
        settle(() -> screen.trackInfoTask == null);
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Takes started services in order and drops those for other classes, so each call uses up
        // the queue as far as the match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Null once the queue runs out, which shows that the service was never started.
        return null;
    }

    @Test
    public void listShowsTheSavedPlaylistSavesItOnStopAndRefreshExpandsIt() throws Exception {
        // The two saved entries expand to three rows because the M3U contributes two.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", ((TextView) row(WELCOME).findViewById(R.id.row_title)).getText().toString());
        assertEquals("City radio", ((TextView) row(RADIO).findViewById(R.id.row_title)).getText().toString());

        File saved = new File(app.getFilesDir(), "Audio596391_playlist.json");
        // Deleting the file first proves that the save happens when the screen stops.
        assertTrue(saved.delete());
        controller.pause().stop();
        settle();
        assertTrue(saved.exists());
        controller.start().resume();
        settle();

        // Refresh expands the data's list again, from the stand-in.
        List<PlaylistServer> servers = PlaylistServer.serve(
            app.getResources().getStringArray(R.array.Audio596391_track_files),
            app.getResources().getStringArray(R.array.Audio596391_track_types), new File("stubs/playlist-server"));
        // While expansion runs, the refresh item carries an action view showing progress; the view
        // is cleared when the refresh ends.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // Settles until the refresh ends, then stops the servers started for it.
        settle(() -> menu.findItem(R.id.refresh).getActionView() == null);
        for (PlaylistServer server : servers) {
            server.stop();
        }
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // After the refresh the playlist is saved again, and the expanded list holds four rows.
        assertEquals(PlaylistStatus.SAVED, Audio596391_PlaylistManager.getStatus(screen));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aRowTapPlaysItsTrack() throws Exception {
        // Tapping the episode row plays the M3U's episode from its loopback URL, under the title
        // the M3U gives it.
        row(EPISODE).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals(episodeUrl, player().getCurrentItem().uri);
        assertEquals("Episode one", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPreviousAndNext() throws Exception {
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Play with nothing chosen starts the first row.
        assertEquals("Welcome", player().getNowPlayingText());
        click(R.id.next);
        assertEquals("Episode one", player().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Welcome", player().getNowPlayingText());
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        menu(R.id.stop);
        assertTrue(player().isStopped());
        // Stop puts the shown position back to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void timesAndSeekBarFollowThePlayerAndDraggingSeeks() throws Exception {
        click(R.id.play);
        // The total time shows 3:00, and the seek bar's maximum equals TRACK_MILLIS.
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        // fromUser is true, which marks the change as a drag, so the screen seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        settle();
        // Allows 1000 ms either way, since playback moves on after the seek; 61000 ms shows as
        // 1:01.
        assertEquals(61000, player().getCurrentPosition(), 1000);
        assertEquals("1:01", text(R.id.time_current));
        // It blinks only while stopped or preparing: it stays shown while playing.
        View time = screen.findViewById(R.id.time_current);
        // Advances the main clock twice by 500 ms, and the time must still be visible after each
        // step.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossStarts() throws Exception {
        // The first indicator click sets ONE_TRACK; the menu then moves repeat to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Finishing and starting again checks that both modes are kept across screens.
        finish(controller);
        start(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void shareWhatIsPlayingAndARow() throws Exception {
        // Tapping a row makes it the playing track, whose title the toolbar share uses.
        row(WELCOME).performClick();
        settle();
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Welcome"), send.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares the row, with its uri added after the title.
        rowAction(EPISODE, 4);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Episode one " + episodeUrl),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is the showing info dialog, not the progress dialog.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Registers a title and a fixed artist for the source, so the dialog shows tags that differ
     * from the item's own title.
     */
    private static void tags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    }

    @Test
    public void trackInfoOfALocalARemoteAndALiveTrack() throws Exception {
        // Every file-descriptor source maps to the single key asset, so the tags registered below
        // match whatever descriptor the screen opens for the welcome asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Welcome song");
        tags(DataSource.toDataSource(episodeUrl), "Episode song");

        // Selected without settling, so the progress dialog is still the latest dialog.
        screen.onContextItemSelected(rowItem(WELCOME, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        settle();
        assertEquals("Welcome song", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        // Robolectric prepares a dialog only when it creates it; Android prepares it at each show.
        screen.removeDialog(2);

        rowAction(EPISODE, 6);
        assertEquals("Episode song", info(R.id.title_text));
        // Removed again, so the next request builds the dialog afresh for the radio row.
        screen.removeDialog(2);

        rowAction(RADIO, 6);
        String nl = System.getProperty("line.separator");
        // The live row's title adds the station's name after a blank line, using the platform line
        // separator.
        assertEquals("City radio" + nl + nl + "City FM", info(R.id.title_text));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoFallsBackToTheTracksOwnInfoAndAsksADeadStationOnce() throws Exception {
        // Makes the retriever throw for the episode URL, so the dialog falls back to the row's own
        // title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episodeUrl), new IllegalArgumentException());
        rowAction(EPISODE, 6);
        assertEquals("Episode one", info(R.id.title_text));
        screen.removeDialog(2);

        // With the station down, the radio row shows only its own title and hides the station
        // status.
        station.stop();
        rowAction(RADIO, 6);
        assertEquals("City radio", info(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);
        // After that failure, a second request for the same row starts no fetch, so trackInfoTask
        // stays null.
        screen.onContextItemSelected(rowItem(RADIO, 6));
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Refuses the write-settings op, so the ringtone action first explains and then sends the
        // user to system settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Group 1 on the welcome row asks to set it as the ringtone.
        rowAction(WELCOME, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Storage permission is still denied when settings returns, so the screen requests it with
        // request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result resumes the pending action, which starts SetRingtoneService with the
        // ringtone type and the row's item.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Welcome", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        // With both grants held, groups 2 and 3 start the service at once, for the notification
        // and the alarm sound.
        screen.onContextItemSelected(rowItem(EPISODE, 2));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextStarted(SetRingtoneService.class)
                .getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        screen.onContextItemSelected(rowItem(EPISODE, 3));
        assertEquals(RingtoneManager.TYPE_ALARM, nextStarted(SetRingtoneService.class)
                .getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // A live stream cannot be the alarm sound: no service starts, and the toast names the
        // refused sound.
        screen.onContextItemSelected(rowItem(RADIO, 3));
        assertNull(nextStarted(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndPlaysTheTrack() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        // Download, group 12, is not offered for the live stream.
        assertNull(rowItem(RADIO, 12));
        rowAction(EPISODE, 12);
        assertTrue(cache.isCached(episodeUrl));
        assertEquals(View.VISIBLE, row(EPISODE).findViewById(R.id.row_cached).getVisibility());
        // Once the episode is cached, its row no longer offers download.
        assertNull(rowItem(EPISODE, 12));

        // Group 19 deletes the download and hides the row's cached mark.
        rowAction(EPISODE, 19);
        assertFalse(cache.isCached(episodeUrl));
        assertEquals(View.GONE, row(EPISODE).findViewById(R.id.row_cached).getVisibility());

        // A download followed at once by cancel, group 13, leaves nothing cached.
        screen.onContextItemSelected(rowItem(EPISODE, 12));
        screen.onContextItemSelected(rowItem(EPISODE, 13));
        settle();
        assertFalse(cache.isCached(episodeUrl));

        // Group 11 downloads and plays the episode.
        rowAction(EPISODE, 11);
        assertTrue(cache.isCached(episodeUrl));
        assertTrue(player().isPlaying());
        assertEquals(episodeUrl, player().getCurrentItem().uri);

        // Groups 16, 15, 18 and 17 pause, resume, rewind and stop the episode; group 14 then plays
        // the welcome row.
        rowAction(EPISODE, 16);
        assertTrue(player().isPaused());
        rowAction(EPISODE, 15);
        assertTrue(player().isPlaying());
        rowAction(EPISODE, 18);
        // Playback may move on a little after the rewind, so 500 ms of slack is allowed.
        assertEquals(0, player().getCurrentPosition(), 500);
        rowAction(EPISODE, 17);
        assertTrue(player().isStopped());
        rowAction(WELCOME, 14);
        assertEquals("Welcome", player().getNowPlayingText());
    }

    @Test
    public void theCacheSyncClearsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        rowAction(EPISODE, 12);
        // Deletes the downloaded file without going through the cache.
        assertTrue(new File(cache.getFilePath(episodeUrl)).delete());
        // Stopping and starting again makes the screen sync the cache, which drops the entry whose
        // file is gone and offers download again.
        controller.pause().stop().start().resume();
        settle();
        assertFalse(cache.isCached(episodeUrl));
        assertNotNull(rowItem(EPISODE, 12));
    }

    @Test
    public void theStartingIntentPlaysItsTrack() throws Exception {
        finish(controller);
        // AutoPlayTrack picks the episode row by its index.
        start(new Intent().putExtra("AutoPlayTrack", EPISODE));
        assertTrue(player().isPlaying());
        assertEquals(episodeUrl, player().getCurrentItem().uri);
    }

    @Test
    public void stateIsKeptAcrossRotation() throws Exception {
        // A fetch still running when the screen turns is restarted, as Android restores its
        // dialog, before the playlist is back: it shows the track's own info. The replaced
        // screen's time stops blinking.
        View time = screen.findViewById(R.id.time_current);
        // Starts a fetch for the welcome row, and the screen turns before the fetch ends.
        screen.onContextItemSelected(rowItem(WELCOME, 6));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        settle();
        assertEquals("Welcome", info(R.id.title_text));
        // Compares the old view's visibility before and after half a second, so any change would
        // mean it is still blinking.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
        screen.removeDialog(2);

        // In the second part, playback is on and tags are registered, so both a finished info
        // dialog and the playing state must survive the rotation.
        click(R.id.play);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tags(DataSource.toDataSource("asset"), "Welcome song");
        rowAction(WELCOME, 6);
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Welcome song", info(R.id.title_text));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        click(R.id.play);
        menu(R.id.goto_current_track);
        // Even while a track plays, the entry only gives the no-current-track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
