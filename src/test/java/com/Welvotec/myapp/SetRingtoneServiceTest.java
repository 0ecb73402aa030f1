/*
 * Starts SetRingtoneService as the screens do, with an AudioItem, its folder and a RingtoneManager
 * type, then waits for the local broadcast that reports the outcome. Tracks come from three
 * places: an asset under the folder, a loopback HTTP server serving that asset's bytes, and the
 * cache map registered with AudioCacheService. On success the type's default must point at a
 * MediaStore sound with the asset's exact bytes and its kind column set. On failure the defaults
 * stay unset.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder that relative track names resolve in; first_light.ogg is there.
     */
    private static final String FOLDER = "Audio596386/playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received broadcasts in arrival order; set() removes the oldest, so each call
     * consumes the one its own request caused.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    private byte[] track;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = app.getAssets().open(FOLDER + "/first_light.ogg")) {
            // available() is taken as the asset's full length, and the read must fill the whole
            // buffer, so a short read fails setUp instead of skewing the expected bytes.
            track = new byte[in.available()];
            assertEquals(track.length, in.read(track));
        }
        // Loopback only, on a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served; any other, such as /gone/alarm.ogg, gets the server's 404.
        server.createContext("/tones/bell.ogg", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Unregisters the cache map a test put under the service's file name, so the next test
        // finds no cached tracks.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private String set(String uri, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Bell", "", PlaybackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The service does its work off the test thread, so the loop below polls for the outcome.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms, about 5 s, each draining the main looper where local
        // broadcasts land; if none came, remove(0) throws and the test fails.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.remove(0);
    }

    /** The default of the type is a MediaStore sound of that kind, with the track's bytes. */
    private void assertSet(int type, String kindColumn) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // One byte longer than the track, so a stored sound longer than the track reads more
            // bytes and fails the count.
            byte[] copy = new byte[track.length + 1];
            assertEquals(track.length, in.read(copy));
            assertArrayEquals(track, Arrays.copyOf(copy, track.length));
        }
        try (Cursor row = app.getContentResolver().query(sound, new String[]{kindColumn}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // MediaStore's flag columns hold 1 for true.
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void eachKindOfSoundBecomesTheDefault() throws Exception {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set("first_light.ogg", RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(base + "/tones/bell.ogg", RingtoneManager.TYPE_NOTIFICATION));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // A downloaded track is copied from the cache; the web has it no more.
        File download = File.createTempFile("cached", ".ogg");
        // The cache maps the URL to a local copy marked downloaded; the server has no /gone path,
        // so success means the bytes came from the cache.
        Files.write(download.toPath(), track);
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(base + "/gone/alarm.ogg", download.getPath());
        cache.setDownloaded(base + "/gone/alarm.ogg", true);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(base + "/gone/alarm.ogg", RingtoneManager.TYPE_ALARM));
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aTrackThatCannotBeReadGivesTheErrorAndKeepsTheDefault() throws Exception {
        // A missing asset and an unserved, uncached URL both end in BROADCAST_ERROR, and neither
        // default is set.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, set("missing.ogg", RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, set(base + "/gone/alarm.ogg", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
