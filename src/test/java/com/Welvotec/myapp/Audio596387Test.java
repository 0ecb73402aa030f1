/*
 * Drives the Audio596387 screen under Robolectric and checks each of its jobs against the playlist
 * adapter, the player, dialogs, toasts and started intents. Every test goes through start, which
 * keeps the controller in a field so that tearDown can finish it even after a failed assertion.
 * Some tests register tags with the metadata retriever shadow, or point a row's track at a
 * loopback server, before or after the screen starts. Because track returns the adapter's own
 * item, changing its uri changes what the screen plays and inspects.
 */
package com.Welvotec.myapp;

import static com.Welvotec.myapp.StartScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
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

/** Each job of the screen Audio596387, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio596387Test {

    /**
     * Set by start and read by list, track and tearDown; it is null only before the first start,
     * which is why tearDown checks it.
     */
    private ActivityController<Audio596387> screen;

    /**
     * Each call replaces the controller field, so a test that starts the screen again must finish
     * the previous one first, as the shuffle test's supplier does.
     */
    private Audio596387 start(Intent extras) throws Exception {
        screen = launch("Audio596387", extras);
        return screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            finish(screen);
        }
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** The track the screen's playlist holds at the index (shared with the player). */
    private AudioItem track(int index) {
        // Returns the live adapter item rather than a copy, so tests can change its uri in place
        // and the screen sees the change.
        return ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    private static Dialog shown() {
        // Asserts that the latest dialog is showing, so calling this after a dialog was dismissed
        // fails instead of returning a stale dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listShowsThePlaylistAndRefreshExpandsAndSavesIt() throws Exception {
        Audio596387 activity = start(null);
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Quiet Hills", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        // Keeps the item object from before the refresh; assertNotSame below proves that refresh
        // rebuilt the list with new items.
        AudioItem fixed = track(2);
        menu(R.id.refresh);
        // Refresh must both expand the playlist and save it: the status reads SAVED and the JSON
        // file exists in the app's files directory.
        assertEquals(PlaylistStatus.SAVED, Audio596387_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio596387_playlist.json").exists());
        assertNotSame(fixed, track(2));
    }

    @Test
    public void aRowTapPlaysItsTrack() throws Exception {
        start(null);
        tapOnSecondRowPlays("Quiet Hills");
    }

    @Test
    public void playPauseNextPreviousAndStop() throws Exception {
        start(null);
        StartScreen.playPauseNextPreviousAndStop("River Song", "Quiet Hills");
    }

    @Test
    public void titleTimesAndSeekBarFollowThePlayerAndDraggingSeeks() throws Exception {
        start(null);
        timesFollowThePlayerAndDraggingSeeks("River Song");
    }

    @Test
    public void shuffleAndRepeatComeFromIndicatorsAndMenuAndAreKept() throws Exception {
        start(null);
        // The supplier finishes the current screen and starts a fresh one, so the kept shuffle and
        // repeat modes are checked across a restart.
        shuffleAndRepeatAreKept(() -> {
            finish(screen);
            return start(null);
        });
    }

    @Test
    public void sharesWhatIsPlayingAndARowAndGoToCurrentTrackOnlyTells() throws Exception {
        start(null);
        // Tapping row 0 starts River Song, so the toolbar share below has a playing title to
        // report.
        row(0).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to River Song", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Unlike the toolbar share, the row's share text adds the track's uri after its title.
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Loopback Radio http://127.0.0.1:18387/",
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A track is playing at this point, yet the entry still only shows the toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALocalTrackReadsItsTagsAndFallsBackToTheItem() throws Exception {
        // Makes Robolectric key file-descriptor data sources by their offset, so the source built
        // from the asset below matches the one the screen opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio596387/playlist_1/river_song.ogg")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // Only the artist tag is registered, so the title, album and description checks below
            // show the item's own fields or a hidden view.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        start(null);

        rowMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = shown();
        assertEquals("River Song", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        // There is no album tag, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short song", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when creating it.
        screen.get().removeDialog(2);

        // A missing asset shows the dialog from the item alone.
        track(1).uri = "missing.wav";
        // With no readable file behind the uri, the dialog falls back to the item's title and
        // hides the artist line.
        rowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Quiet Hills", text(shown(), R.id.title_text));
        assertEquals(View.GONE, shown().findViewById(R.id.artist_text).getVisibility());

        // A progress dialog without a track only tells so.
        screen.get().showDialog(3);
        // Settling lets the screen handle the progress dialog that has no track behind it, which
        // ends in the toast.
        settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStreamAfterAProgressDialog() throws Exception {
        // The station does not listen yet; station.start below returns the port used in row 2's
        // uri, and the finally block stops it.
        ShoutcastServer station = new ShoutcastServer(0, new byte[8000], 128, "Radio One");
        String remote = serve() + "song.ogg";
        // Registers the album under the remote URL's data source, so the retriever finds it when
        // the screen opens that URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
        try {
            start(null);
            track(3).uri = remote;
            track(2).uri = "http://127.0.0.1:" + station.start() + "/";
            rowMenu(3, R.string.audio_context_menu_track_info);
            // The first dialog shown is the progress dialog, so the remote info is fetched while
            // it shows; the latest dialog afterwards is the info dialog.
            assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
            assertEquals("Best Of", text(shown(), R.id.album_text));
            // Removing the managed info dialog makes the next request create and fill it again
            // instead of reusing the first track's contents.
            screen.get().removeDialog(2);

            rowMenu(2, R.string.audio_context_menu_track_info);
            // For a live stream, the title joins the row title and the station's name with a blank
            // line between them.
            assertEquals("Loopback Radio\n\nRadio One", text(shown(), R.id.title_text));
            assertTrue(text(shown(), R.id.shoutcast_text).startsWith("Station is online"));
        } finally {
            station.stop();
        }
    }

    /** SetRingtoneService works on its own thread: waits up to 5 s for the sound. */
    private static void assertSoundSet(int type) throws Exception {
        // Polls at most 250 times with 20 ms sleeps, which is about 5 seconds, and stops early
        // once a default uri of the type is set.
        for (int i = 0; i < 250 && RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type) == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type));
    }

    @Test
    public void setsSoundsThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // The write-settings op starts out refused, so the first request shows the explaining
        // dialog, whose positive button opens the system settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio596387 activity = start(null);
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work, which starts the settings intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.Welvotec.myapp", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back from settings, so the screen goes on to
        // ask for storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is not mounted yet, so setting the sound ends in this toast even with
        // the permission granted.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        // Once storage is mounted and both grants are held, the same entry sets the sound with no
        // further dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rowMenu(0, R.string.audio_context_menu_notification_sound);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);

        rowMenu(1, R.string.audio_context_menu_ringtone);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        assertSoundSet(RingtoneManager.TYPE_ALARM);
        // Row 2 is the live stream, which the screen refuses as an alarm sound.
        rowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsPlaysAndDeletesFromTheRowMenu() throws Exception {
        // One loopback server serves both files, and the two rows are pointed at different paths
        // on it.
        String base = serve(), a = base + "a.ogg", b = base + "b.ogg";
        start(null);
        track(0).uri = a;
        track(3).uri = b;
        AudioCacheService cache = service(AudioCacheService.class);

        rowMenu(0, R.string.audio_context_menu_download);
        assertTrue(cache.isCached(a));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_cached).getVisibility());
        rowMenu(0, R.string.audio_context_menu_play);
        assertEquals(a, player().getCurrentItem().uri);
        rowMenu(0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        rowMenu(0, R.string.audio_context_menu_rewind);
        assertEquals(0, player().getCurrentPosition());
        rowMenu(0, R.string.audio_context_menu_stop);
        assertTrue(player().isStopped());
        // Deleting the download still leaves the row playable: play starts playback without the
        // cached file.
        rowMenu(0, R.string.audio_context_menu_delete_download);
        assertFalse(cache.isCached(a));
        rowMenu(0, R.string.audio_context_menu_play);
        assertTrue(player().isPlaying());

        rowMenu(3, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isCached(b));
        assertEquals(b, player().getCurrentItem().uri);
        // The download already finished, so cancelling it leaves the file cached.
        rowMenu(3, R.string.audio_context_menu_cancel_download);
        assertTrue(cache.isCached(b));
    }

    @Test
    public void playsTheStartingIntentsAutoPlayTrack() throws Exception {
        // The AutoPlayTrack extra picks index 1, Quiet Hills, which plays as soon as the screen
        // starts.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Quiet Hills", player().getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheTitle() throws Exception {
        start(null);
        row(1).performClick();
        settle();
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Recreating runs the configuration-change path; both the track info dialog for row 0 and
        // the title of the playing row 1 must survive it.
        screen.recreate();
        settle();
        assertEquals("River Song", text(shown(), R.id.title_text));
        assertEquals("Quiet Hills", text(R.id.track_title));
    }
}
