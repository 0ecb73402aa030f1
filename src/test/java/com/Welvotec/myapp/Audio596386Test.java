/*
 * Robolectric tests of the Audio596386 screen, started through the shared helpers statically
 * imported from StartScreen. Each test starts the screen with optional intent extras, drives its
 * list, options menu and row context menus, then checks the player, download cache, dialogs,
 * shared intents or system sound settings. Background work is waited for with settle, optionally
 * given a condition. tearDown finishes the screen a test started and clears Robolectric's
 * DataSource state so no metadata setup leaks into the next test.
 */
package com.Welvotec.myapp;

import static com.Welvotec.myapp.StartScreen.*;
import static org.junit.Assert.assertEquals;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** Each job of the screen Audio596386, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio596386Test {

    /**
     * Kept so tearDown can finish whichever activity is current, including one restarted inside a
     * test.
     */
    private ActivityController<Audio596386> screen;

    private Audio596386 start(Intent extras) throws Exception {
        screen = launch("Audio596386", extras);
        return screen.get();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            finish(screen);
        }
        // Clears the file-descriptor transform that the local track-info test installs.
        DataSource.reset();
    }

    /** The manager hands the screen a playlist of these web tracks, as after a LOAD. */
    private void load(String[] files, String[] types) throws Exception {
        // The URLs serve as titles, uris and descriptions alike, so each row shows its URL; types
        // such as "remote" or "stream" choose how each track is opened.
        Playlist p = new Playlist.Expander("Audio596386/playlist_0", "Audio596386/playlist_0")
                .addTracks(files, files, files, types).build();
        Audio596386_PlaylistManager.setCurrentPlaylist(p);
        // The screen reacts to this broadcast as it would after a real load.
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcast(
                new Intent("com.example.myapp.Audio596386.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        settle();
    }

    private Dialog trackInfo() throws Exception {
        // A ProgressDialog shows first while tags are read, so the test waits until the latest
        // dialog is the AlertDialog holding the track info.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listShowsThePlaylistAndRefreshExpandsAndSavesIt() throws Exception {
        Audio596386 activity = start(null);
        // The bundled playlist has five tracks, and its first title is "First Light".
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First Light", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

        menu(R.id.refresh);
        // Refresh expands the playlist and then saves it, so reaching SAVED means the JSON file
        // must exist and the rows are rebound.
        settle(() -> Audio596386_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        assertTrue(new File(activity.getFilesDir(), "Audio596386_playlist.json").exists());
        assertEquals("Harbour Walk", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRowTapPlaysItsTrack() throws Exception {
        start(null);
        tapOnSecondRowPlays("Harbour Walk");
    }

    @Test
    public void playPauseNextPreviousAndStop() throws Exception {
        start(null);
        StartScreen.playPauseNextPreviousAndStop("First Light", "Harbour Walk");
    }

    @Test
    public void titleTimesAndSeekBarFollowThePlayerAndDraggingSeeks() throws Exception {
        start(null);
        timesFollowThePlayerAndDraggingSeeks("First Light");
    }

    @Test
    public void shuffleAndRepeatComeFromIndicatorsAndMenuAndAreKept() throws Exception {
        start(null);
        // The lambda finishes the screen and starts a new one, so the kept shuffle and repeat
        // state is checked on a fresh activity.
        shuffleAndRepeatAreKept(() -> {
            finish(screen);
            return start(null);
        });
    }

    @Test
    public void sharesWhatIsPlayingAndARowAndGoToCurrentTrackOnlyTells() throws Exception {
        start(null);
        // Tapping row 0 plays "First Light", which the share action then names.
        row(0).performClick();
        settle();
        menu(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to First Light", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A row's share names that row's track, index 2 here, not the one that is playing.
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Night Train", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALocalTrackReadsItsTags() throws Exception {
        // The transform turns a file descriptor into a key built from its offset, so metadata
        // registered for this asset's descriptor matches the descriptor the screen opens for the
        // same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio596386/playlist_0/first_light.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        start(null);

        // The row's context menu is built by hand, and item 0 is passed straight to
        // onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(0).createContextMenu(menu);
        screen.get().onContextItemSelected(menu.findItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = trackInfo();
        assertEquals("Dawn", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("Track one", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        // Port 0 lets the server take any free port, and start() returns the port it took.
        ShoutcastServer station = new ShoutcastServer(0, new byte[8000], 128, "Radio One");
        String stream = "http://127.0.0.1:" + station.start() + "/";
        String remote = serve() + "song.ogg";
        // Metadata for the remote track is keyed by its URL string, the data source the remote
        // lookup uses.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
        try {
            start(null);
            load(new String[] {remote, stream}, new String[] {"remote", "stream"});
            rowMenu(0, R.string.audio_context_menu_track_info);
            assertEquals("Best Of", text(trackInfo(), R.id.album_text));
            trackInfo().dismiss();
            // Robolectric prepares a managed dialog only when it creates it
            screen.get().removeDialog(2);

            rowMenu(1, R.string.audio_context_menu_track_info);
            // The live stream row shows the station status read from the test server instead of
            // tags.
            assertTrue(text(trackInfo(), R.id.shoutcast_text).startsWith("Station is online"));
        } finally {
            station.stop();
        }
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // Writing system settings is denied first, so the screen must ask for it through the
        // system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio596386 activity = start(null);
        rowMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings request names this app's own package.
        assertEquals("package:com.Welvotec.myapp", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once writing is allowed, returning from settings moves on to asking for the storage
        // permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 and result 0 (PERMISSION_GRANTED) simulate the user granting the
        // permission.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so the alarm sound is set without any dialog.
        rowMenu(1, R.string.audio_context_menu_alarm_sound);
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void downloadsPlaysAndDeletesFromTheRowMenu() throws Exception {
        String base = serve();
        start(null);
        load(new String[] {base + "a.ogg", base + "b.ogg"}, new String[] {"remote", "remote"});
        // The running cache service is fetched so its state can be checked directly.
        AudioCacheService cache = service(AudioCacheService.class);

        rowMenu(0, R.string.audio_context_menu_download);
        settle(() -> cache.isCached(base + "a.ogg"));
        // After the download finishes, row 0 shows the cached mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_cached).getVisibility());
        rowMenu(0, R.string.audio_context_menu_play);
        assertEquals(base + "a.ogg", player().getCurrentItem().uri);
        rowMenu(0, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        rowMenu(0, R.string.audio_context_menu_rewind);
        assertEquals(0, player().getCurrentPosition());
        rowMenu(0, R.string.audio_context_menu_stop);
        assertTrue(player().isStopped());
        rowMenu(0, R.string.audio_context_menu_delete_download);
        // Deleting the download clears the cache entry again.
        settle(() -> !cache.isCached(base + "a.ogg"));

        rowMenu(1, R.string.audio_context_menu_download_and_play);
        settle(() -> player().isPlaying());
        assertTrue(cache.isCached(base + "b.ogg"));
        assertEquals(base + "b.ogg", player().getCurrentItem().uri);
        rowMenu(1, R.string.audio_context_menu_cancel_download);
        // The download has already finished when cancel is chosen, so the track stays cached.
        assertTrue(cache.isCached(base + "b.ogg"));
    }

    @Test
    public void playsTheStartingIntentsAutoPlayTrack() throws Exception {
        // AutoPlayTrack is a playlist index, and index 2 is "Night Train".
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals("Night Train", player().getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void rotationKeepsTrackInfoAndTheListKeepsItsPosition() throws Exception {
        start(null);
        rowMenu(1, R.string.audio_context_menu_track_info);
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate runs a full configuration-change restart of the activity.
        screen.recreate();
        settle();
        // The track-info dialog reopens for the same row, row 1, whose description is "Track two".
        assertEquals("Track two", text(trackInfo(), R.id.description_text));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // A first visible position above 0 shows the scroll was restored after the restart.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }
}
