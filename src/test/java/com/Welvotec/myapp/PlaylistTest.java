/*
 * Checks Playlist's static helpers directly, with no service involved. It covers isExpandable over
 * two screens' arrays and an Expander that fetches an M3U list from a local PlaylistServer and
 * splices its entries into the track list. It also covers a Loader given a truncated JSON file and
 * TimeFormat's minutes:seconds text.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The playlist rules the managers and the service rest on: which data is expandable, expanding an
 * M3U entry, a damaged saved file, and the time text.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Gives each test a fresh directory, removed afterwards, which the PlaylistServer serves as
     * its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyDataWithAPlaylistEntryIsExpandable() {
        assertFalse(Playlist.isExpandable(app, R.array.Audio596386_track_types,
            R.array.Audio596386_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio596391_track_types,
            R.array.Audio596391_track_files));
    }

    @Test
    public void expanderReplacesAnM3uEntryByItsTracks() throws Exception {
        File root = folder.getRoot();
        // The list sits under list/ so its relative entry show1.ogg resolves to a URL in that same
        // directory.
        new File(root, "list").mkdir();
        Files.write(new File(root, "list/shows.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1,Radio\n"
            + "http://radio.invalid/live\n\n#EXTINF:12,Show One\nshow1.ogg\n")
            .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; getPort reports the one chosen.
        PlaylistServer server = new PlaylistServer(new InetSocketAddress("127.0.0.1", 0), root);
        String url = "http://127.0.0.1:" + server.getPort() + "/list/shows.m3u";
        String[] files = {"intro.ogg", url};
        String[] types = {"asset", "playlist"};
        try {
            Playlist.Expander expander = new Playlist.Expander("id", "Screen/playlist_9");
            assertTrue(expander.isPending());
            // Two inputs give three tracks: the asset, then the list's live entry (#EXTINF:-1) and
            // its show; the show takes its title from the list and its description from the entry
            // it came from.
            Playlist p = expander.addTracks(files, new String[] {"Intro", "Shows"},
                new String[] {"", "Weekly"}, types).build();
            assertFalse(expander.isRunning());
            assertEquals(3, p.size());
            assertEquals("Screen/playlist_9", p.folder);
            assertTrue(p.getItem(1).playbackType.isLiveStream());
            assertEquals("Show One", p.getItem(2).title);
            assertEquals("Weekly", p.getItem(2).description);
            // The relative show1.ogg resolves against the list's URL, so only the last path
            // segment changes.
            assertEquals(url.replace("shows.m3u", "show1.ogg"), p.getUri(2));
            assertTrue(p.getItem(2).isCacheable());

            // A cancelled expander builds null rather than a partial playlist.
            Playlist.Expander cancelled = new Playlist.Expander("id", "n");
            cancelled.cancel();
            assertNull(cancelled.addTracks(files, files, files, types).build());
        } finally {
            server.stop();
        }
        // After server.stop() the list cannot be fetched, and the build gives null rather than a
        // playlist lacking the list's tracks.
        assertNull(new Playlist.Expander("id", "n").addTracks(files, files, files, types).build());
    }

    @Test
    public void aDamagedSavedFileIsAnErrorNotAPlaylist() throws Exception {
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        // The JSON breaks off inside the tracks array; the loader records an error and gives no
        // playlist instead of throwing.
        out.write("{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "bad.json");
        assertTrue(loader.hasError());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void timeFormatGivesMinutesAndSeconds() {
        // Worked values: 65999 ms is 65 whole seconds, shown 1:05; 3700000 ms is 3700 s, which is
        // 61 min 40 s, since minutes never roll into hours.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("61:40", TimeFormat.format(3700000));
    }
}
