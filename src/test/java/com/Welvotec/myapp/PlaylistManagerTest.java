/*
 * Drives each playlist manager service through its actions without a service queue. A Manager
 * wrapper finds the class's static prefix, playlist and status accessors by reflection and
 * registers a local receiver for the manager's broadcasts. Each run builds an intent with the
 * prefixed action and extras, creates the service under Robolectric and calls onHandleIntent
 * directly on the test thread. It then drains the main looper so the queued broadcasts reach the
 * receiver, and returns the last one. Runs inside a test are chained: each reads the file or
 * cached playlist the step before left, so their order matters.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The four playlist managers' LOAD, EXPAND and SAVE, sent as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra the managers read and write; each key used below is this prefix
     * plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.example.myapp.PlaylistManager.extra.";
    /**
     * Saved playlist name in the app's private files directory; it is deleted before use so a file
     * left by another manager or test does not count as saved.
     */
    private static final String FILE = "test_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts the receivers got since the last run(); run() clears it and returns only its last
     * entry, and every Manager's receiver adds to this one list.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /** One manager: its class, its screen's arrays, and its static members by name. */
    private class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        /**
         * The manager's own action prefix: actions are prefix + "action." + name and broadcasts
         * prefix + "broadcast." + name.
         */
        final String prefix;

        Manager(Class<? extends IntentService> type, String screen) throws Exception {
            this.type = type;
            this.screen = screen;
            // The managers name the same static accessor differently, so call() is given every
            // spelling it accepts.
            prefix = (String) call(new String[] {"getActionPrefix", "getPrefix"});
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            // The filter carries CATEGORY_DEFAULT because every category an intent has must be in
            // the filter for it to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }

        /**
         * Matches on name and argument count only, not parameter types, taking the first declared
         * match; invoke(null, …) reaches static methods only, setAccessible opens private ones,
         * and no match throws NoSuchMethodException naming the first spelling.
         */
        Object call(String[] names, Object... args) throws Exception {
            for (Method m : type.getDeclaredMethods()) {
                for (String name : names) {
                    if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
                        m.setAccessible(true);
                        return m.invoke(null, args);
                    }
                }
            }
            throw new NoSuchMethodException(names[0]);
        }

        void setPlaylist(Playlist p) throws Exception {
            call(new String[] {"setCurrentPlaylist", "setCachedPlaylist"}, p);
        }

        Playlist getPlaylist() throws Exception {
            return (Playlist) call(new String[] {"getCurrentPlaylist", "getCachedPlaylist"});
        }

        PlaylistStatus status() throws Exception {
            // The status accessor is passed the application context, so only a one-parameter
            // method matches.
            return (PlaylistStatus) call(new String[] {"readStatus", "getStatus"}, app);
        }

        /**
         * Resolves the screen's string array by name, e.g. screen Audio596386 and kind files give
         * Audio596386_track_files; getIdentifier returns 0 when no such array exists.
         */
        int array(String kind) {
            return app.getResources().getIdentifier(screen + "_track_" + kind, "array",
                app.getPackageName());
        }

        /** Runs one intent as the service's worker would; returns the last broadcast. */
        Intent run(String action, Intent extras) {
            // Cleared first so the returned broadcast is one this run caused.
            broadcasts.clear();
            // The explicit component aims the intent at this manager class whatever the action
            // string says.
            Intent intent = new Intent(prefix + "action." + action, null, app, type);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // create() runs onCreate but not onStartCommand, so IntentService's worker never gets
            // the intent; the handler is invoked directly below, finishing the job before the
            // looper is drained.
            IntentService service = Robolectric.buildService(type, intent).create().get();
            try {
                // onHandleIntent is protected and declared on IntentService, so it is looked up
                // there; invoke still dispatches to the manager's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent",
                    Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (Exception e) {
                // Reflection wraps failures in checked exceptions; an AssertionError fails the
                // test with the cause attached and keeps run() free of a throws clause.
                throw new AssertionError(e);
            }
            // LocalBroadcastManager delivers on the main looper, so only this idle moves the
            // manager's broadcasts into the list.
            shadowOf(Looper.getMainLooper()).idle();
            // Null when nothing was broadcast; when a job sends several, the final result is the
            // last one.
            return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
        }

        /**
         * EXPAND extras: the four array resource ids of the screen, the file to write and whether
         * to save after expanding.
         */
        Intent expandExtras(String fileName, boolean save) {
            return new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        }
    }

    /**
     * The three managers the first test drives through one sequence; the screen name picks each
     * one's arrays.
     */
    private Manager[] managers() throws Exception {
        return new Manager[] {
            new Manager(Audio596386_PlaylistManager.class, "Audio596386"),
            new Manager(Audio596387_PlaylistManager.class, "Audio596387"),
            new Manager(Audio596389_PlaylistManager.class, "Audio596389"),
        };
    }

    /**
     * A trackless playlist holding only a name, built without a context; the first test expects
     * the expanded playlist's folder to equal this name.
     */
    private static Playlist shell(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = name;
        return builder.build();
    }

    /**
     * Replaces the saved file with text that is no playlist, so LOAD must fail while parsing
     * rather than report NOT_FOUND.
     */
    private void notAPlaylist() throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandThenSaveThenLoadFreshStaleAndNotFound() throws Exception {
        for (Manager m : managers()) {
            // All three managers share FILE, so each begins with none.
            app.deleteFile(FILE);
            m.setPlaylist(shell(m.screen + "/playlist"));
            // A player told to PLAY this playlist id before any manager has made it; after EXPAND
            // it must hold the very Playlist object the manager cached.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.get().onStartCommand(new Intent(player.get().getPlayAction())
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, m.screen + "/playlist"), 0, 1);

            // EXPAND without saving builds the screen's tracks from its arrays, and a PLAY waiting
            // for the playlist gets them.
            Intent expanded = m.run("EXPAND", m.expandExtras(FILE, false));
            assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals(PlaylistStatus.EXPANDED, m.status());
            Playlist p = m.getPlaylist();
            // assertSame, not equals: the player gets the manager's own instance.
            assertSame(p, player.get().getPlaylist());
            player.destroy();
            assertEquals(m.screen + "/playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(app.getResources().getStringArray(m.array("files")).length, p.size());
            assertEquals(m.screen + "/playlist", p.folder);
            // Without SAVE_AFTER_EXPANDING nothing is written to disk.
            assertFalse(new File(app.getFilesDir(), FILE).exists());

            // EXPAND with SAVE_AFTER_EXPANDING ends SAVED.
            m.setPlaylist(shell(m.screen + "/playlist"));
            assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED",
                m.run("EXPAND", m.expandExtras(FILE, true)).getAction());
            assertEquals(PlaylistStatus.SAVED, m.status());

            // LOAD within the default day is fresh and gives the saved tracks back.
            m.setPlaylist(null);
            // The cached playlist was cleared just before, so these tracks come only from the file
            // the save-after-expand run wrote; item 2's uri must match the first expansion of the
            // same arrays.
            Intent loaded = m.run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(PlaylistStatus.FRESH, m.status());
            assertEquals(p.getItem(2).uri, m.getPlaylist().getUri(2));

            // Past its max age the file is stale and no playlist comes back.
            Thread.sleep(5);
            // The 5 ms sleep before this makes the file older than 1 ms, so a MAX_AGE_MILLISECS of
            // 1 marks it STALE; the status travels as a string extra, not the enum.
            Intent stale = m.run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

            // A name with no file ends NOT_FOUND rather than as an error.
            Intent missing = m.run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            // A file that is no playlist ends the load with an error, not still loading.
            notAPlaylist();
            Intent broken = m.run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
            assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
            // The manager's stored status ends ERROR_LOADING too, not left mid-load.
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndEachJobFailsWithoutInput() throws Exception {
        // Audio596391's arrays include a playlist-type entry; here the playlist is built straight
        // from them with a real context and saved, not expanded.
        Manager m = new Manager(Audio596391_PlaylistManager.class, "Audio596391");
        app.deleteFile(FILE);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio596391/playlist_3";
        m.setPlaylist(builder.addTracks(app, m.array("files"), m.array("titles"),
            m.array("descriptions"), m.array("types")).build());
        Intent saved = m.run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // With no cached playlist SAVE has nothing to write and broadcasts ERROR carrying
        // ERROR_SAVING.
        m.setPlaylist(null);
        Intent error = m.run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(m.prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        // With the cached playlist still null, EXPAND ends ERROR_EXPANDING in both the broadcast
        // and the stored status.
        Intent failed = m.run("EXPAND", m.expandExtras(FILE, true));
        assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status());

        // LOAD with no extras has no file name; it ends ERROR_LOADING and the broadcast carries no
        // FILENAME.
        Intent noName = m.run("LOAD", null);
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
        assertNull(noName.getStringExtra(EXTRA + "FILENAME"));

        notAPlaylist();
        Intent broken = m.run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }
}
