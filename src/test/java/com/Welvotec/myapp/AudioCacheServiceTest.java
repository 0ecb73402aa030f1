/*
 * Integration tests for AudioCacheService, reached through its binder and through start commands
 * carrying URL and autoplay extras. setUp starts a loopback HttpServer whose path prefix picks the
 * response: /broken gets 503, /slow sends 1000 bytes and then waits on a latch, and anything else
 * gets the full body. Local broadcasts from the service are collected into a list. settle polls a
 * condition while delivering every service start Android would perform and running the main
 * looper. A test can only assert on a result after settle has run long enough for it to arrive.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens reach it, with its helper services run as Android would start
 * them and downloads served over HTTP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Body served for every 200 response. setUp fills it with i cast to byte, so a truncated or
     * shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Holds /slow responses after their first 1000 bytes until a test counts it down. tearDown
     * also counts it down, so no handler thread is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A length of -1 sends no body with the 503. A 200 response declares exactly
            // AUDIO.length bytes.
            int code = path.startsWith("/broken") ? 503 : 200;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Paths such as /slow-other.mp3 also match here. The first 1000 bytes are flushed
                // so the client starts reading and its item reaches DOWNLOADING while the rest
                // waits on release.
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    release.await();
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else if (code == 200) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }

        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction(AudioCacheService.BROADCAST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() only runs onCreate; bind() then obtains the same instance through the binder,
        // as a screen would.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test, so no receiver may stay registered in it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<?> helper : running.values()) {
            helper.destroy();
        }
        // Releasing the latch before server.stop(0) lets a slow handler still waiting finish
        // instead of staying blocked.
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService bind() {
        // The binder is cast to ServiceBinder and its serviceReference yields the service object
        // that the tests call directly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    /**
     * Sends one start command. The autoplay flag is true exactly when a PendingIntent is given,
     * and that intent travels as a separate extra.
     */
    private void start(String action, String url, PendingIntent autoPlay) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Starts the services asked for, as Android would, until done holds
    private void settle(BooleanSupplier done) throws InterruptedException {
        // Checks done every 10 ms and fails the test after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pending started-service intent goes to a controller kept per class name. A
            // helper is created only once and then receives every later command, as a running
            // Android service would.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                ServiceController<?> helper = running.get(name);
                if (helper == null) {
                    helper = Robolectric.buildService(classOf(name), next).create();
                    running.put(name, helper);
                }
                helper.withIntent(next).startCommand(0, 1);
            }
            // Runs the main-thread work queued so far, including local broadcast delivery and
            // callbacks posted by the services.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> classOf(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first broadcast with this action, or null. The list grows for the whole test
     * unless it is cleared, so an earlier broadcast of the same action still satisfies it.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private int playCount() {
        int count = 0;
        // Sending the autoplay PendingIntent shows up as an application broadcast with action
        // test.PLAY, so this counts how often playback was triggered.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadPlaysAndDeletes() throws Exception {
        String url = base + "track.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(AudioCacheService.ACTION_DOWNLOAD, url, play);
        settle(() -> received(AudioCacheService.BROADCAST_DOWNLOADED) != null);

        File file = new File(received(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Once the download completes, only the final file remains and the temp path is gone.
        assertFalse(new File(service.getTempPath(url)).exists());
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).pinned);
        assertEquals(1, playCount());

        // Download then play of a track already cached plays it
        start(AudioCacheService.ACTION_DOWNLOAD, url, play);
        // The second request finds the track cached, answers ALREADY_IN_CACHE, and still sends the
        // autoplay intent, raising the count to 2.
        settle(() -> received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertEquals(2, playCount());

        start(AudioCacheService.ACTION_DELETE, url, null);
        settle(() -> received(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String url = base + "slow.mp3";
        service.download(url);
        // Returns once the first 1000 bytes have arrived, while the server is still holding back
        // the rest.
        settle(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
        service.cancelDownload(url);
        // The cancel has to reach the helper service before the server is released. Otherwise the
        // download could finish and the state would be DOWNLOADED instead of CANCELLED.
        settle(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        settle(() -> service.getItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void serverErrorIsReportedWithItsMessage() throws Exception {
        String url = base + "broken.mp3";
        service.download(url);
        settle(() -> received(AudioCacheService.BROADCAST_ERROR) != null);
        Intent error = received(AudioCacheService.BROADCAST_ERROR);
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The broadcast names the URL and carries a message containing the HTTP status.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("503"));
        assertEquals(CacheItem.State.ERROR, service.getItem(url).state);
    }

    @Test
    public void filesAreMergedSavedAndLoaded() throws Exception {
        String early = base + "early.mp3";
        String old = base + "old.mp3";
        // A separate map, saved under old.dat with progress 7 and state STOPPED, to be merged into
        // the selected file.
        AudioCacheMap oldMap = new AudioCacheMap(16, null);
        oldMap.setProgressAndState(old, 7, CacheItem.State.STOPPED);
        oldMap.write(app, "old.dat");

        // An entry made before any file is selected is kept
        service.setProgressState(early, 5, CacheItem.State.PAUSED);
        service.selectFile("main.dat");
        // The merge result is reported by BROADCAST_LOADED. old.dat is removed possibly later, so
        // its disappearance is awaited separately below.
        service.mergeAndDelete("old.dat");
        settle(() -> received(AudioCacheService.BROADCAST_LOADED) != null);
        assertTrue(service.isTracked(early));
        assertEquals(CacheItem.State.STOPPED, service.getItem(old).state);
        settle(() -> !app.getFileStreamPath("old.dat").exists());

        // Selecting another file saves this one, and selecting it again loads it
        service.selectFile("other.dat");
        settle(() -> received(AudioCacheService.BROADCAST_SAVED) != null);
        // After switching to other.dat, entries from main.dat are no longer tracked.
        assertFalse(service.isTracked(old));
        // With null registered under main.dat and the broadcast list cleared, the LOADED broadcast
        // and the progress values 5 and 7 that follow must come from what was saved.
        AudioCacheService.registerMap("main.dat", null);
        broadcasts.clear();
        service.selectFile("main.dat");
        settle(() -> received(AudioCacheService.BROADCAST_LOADED) != null);
        assertEquals(5, service.getItem(early).progress);
        assertEquals(7, service.getItem(old).progress);
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        String url = base + "slow-other.mp3";
        service.selectFile("first.dat");
        service.download(url);
        // The download has started while first.dat is selected and is held by the server
        // mid-transfer.
        settle(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING);
        service.selectFile("second.dat");
        AudioCacheService.registerMap("first.dat", null);
        release.countDown();
        settle(() -> received(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        // The finished download is recorded in the file that was selected when it started, as read
        // back from storage, and not in the one selected now.
        assertTrue(AudioCacheMap.read(app, "first.dat", 16).isCached(url));
        assertFalse(service.isTracked(url));
    }
}
