/*
 * Hosts the app's screens under Robolectric for the start run and for screen tests. launch()
 * resets the shared service table, gives every played source a fixed length, routes binds to
 * single service instances and builds the launcher activity. settle() repeatedly drains the main
 * looper and delivers each queued start to those same instances until a quiet spell. current is
 * the screen the view helpers act on and services holds the instances bind and start share. Calls
 * go launch, then helpers, then finish(), which destroys the services and the serve() server.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: `mvn -B -q test -Dtest=StartScreen -Dscreen=Audio596386` starts the stand-in
 * servers that the screen's tracks name, launches the screen through its MAIN/LAUNCHER intent as
 * Android does, plays the host's part (runs the services it starts and binds, knows the media it
 * plays), lets it settle and saves target/&lt;screen&gt;.png.
 * The tests launch their screen through launch() and settle() too, and work it with the helpers
 * below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    /** Length the host gives every track it is asked to play. */
    static final int TRACK_MILLIS = 180000;

    /**
     * One controller per service class, shared by bind and start so both reach the same instance;
     * launch() and finish() empty it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The cache service is bound with a plain intent, which Robolectric also lists as started. */
    private static Intent cacheBind;
    /**
     * Rising start id handed to each delivered start, kept across settles.
     */
    private static int startId;
    /** The screen launch() started last, which the helpers work on. */
    private static ActivityController<?> current;
    /** The web server of serve(), stopped by finish(). */
    private static HttpServer web;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio596386");
        List<ShoutcastServer> stations = stations(screen);
        // Serves the M3U lists that playlist-type tracks name, from the stubs/playlist-server
        // directory.
        List<PlaylistServer> servers = PlaylistServer.serve(array(screen, "files"), array(screen, "types"), new File("stubs/playlist-server"));
        ActivityController<Activity> controller = launch(screen, null);
        Activity activity = controller.get();
        // A playlist that its manager loads or expands arrives from the manager's worker thread.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the list has rows, not merely until the looper is quiet, because the rows
        // come from another thread.
        settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View view = activity.getWindow().getDecorView();
        // setup() laid out the decor view, so its width and height size the bitmap; NATIVE
        // graphics mode makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The screen and services stop before the servers they may still be reading from.
        finish(controller);
        for (ShoutcastServer station : stations) {
            station.stop();
        }
        for (PlaylistServer server : servers) {
            server.stop();
        }
    }

    /**
     * Reads one of the screen's arrays named screen + "_track_" + kind; a missing one gives id 0,
     * which getStringArray rejects with an exception.
     */
    private static String[] array(String screen, String kind) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName()));
    }

    /**
     * The run's stand-in station at the address of each of the screen's live-stream tracks, and of
     * each live stream (#EXTINF:-1) that its M3U lists name.
     */
    private static List<ShoutcastServer> stations(String screen) throws Exception {
        String[] files = array(screen, "files");
        String[] titles = array(screen, "titles");
        String[] types = array(screen, "types");
        List<ShoutcastServer> stations = new ArrayList<>();
        // The arrays are index-aligned: files[i], titles[i] and types[i] describe one track.
        for (int i = 0; i < files.length; i++) {
            if ("stream".equals(types[i])) {
                // Listens on the port written in the track's URL so the app reaches it unchanged,
                // sending a 16000-byte zero buffer under the track's title.
                ShoutcastServer station = new ShoutcastServer(Uri.parse(files[i]).getPort(), new byte[16000], 128, titles[i]);
                station.start();
                stations.add(station);
            }
            if ("playlist".equals(types[i])) {
                // The list is read from disk at the URL's path under the directory PlaylistServer
                // serves, so no request is made.
                List<String> lines = Files.readAllLines(new File("stubs/playlist-server", Uri.parse(files[i]).getPath()).toPath());
                // Stops one short of the end because each #EXTINF line needs the URL line after
                // it.
                for (int l = 0; l + 1 < lines.size(); l++) {
                    if (lines.get(l).startsWith("#EXTINF:-1,")) {
                        // substring(11) drops the 11 characters of "#EXTINF:-1,", e.g.
                        // "#EXTINF:-1,Radio" gives "Radio".
                        ShoutcastServer station = new ShoutcastServer(Uri.parse(lines.get(l + 1)).getPort(), new byte[16000], 128, lines.get(l).substring(11));
                        station.start();
                        stations.add(station);
                    }
                }
            }
        }
        return stations;
    }

    /** Starts the screen from its launcher entry, with the extras given, and lets it settle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(String screen, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fresh service instances for every launch, so no state from a previous screen carries
        // over.
        services.clear();
        // Every source the media player opens reports TRACK_MILLIS as its length and prepares with
        // no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The player answers any bind to its component; the cache service answers only binds with
        // the exact intent kept in cacheBind.
        bindable(app, AudioService.class, null);
        cacheBind = new Intent(app, AudioCacheService.class);
        bindable(app, AudioCacheService.class, cacheBind);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only this package's MAIN/LAUNCHER activities are candidates; the first whose class name
        // ends with "." + screen is launched.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // setup() runs create, start, postCreate, resume and makes the activity visible,
                // as a real launch does.
                ActivityController<T> controller = Robolectric.buildActivity(
                        (Class<T>) Class.forName(info.activityInfo.name), intent).setup();
                current = controller;
                settle();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Binds to the service for the intent (every other intent when null) as Android would. */
    private static void bindable(Application app, Class<? extends Service> c, Intent intent) {
        // The instance exists before the screen does, so binds and later starts reach the same
        // object.
        Service service = service(c);
        ComponentName name = new ComponentName(app, c);
        if (intent == null) {
            // With no intent the binder is registered for the component name and serves every bind
            // to it.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, c)));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The one running instance of a service, created when first needed. */
    static <S extends Service> S service(Class<S> c) {
        ServiceController<? extends Service> service = services.get(c);
        if (service == null) {
            service = Robolectric.buildService(c).create();
            services.put(c, service);
        }
        return c.cast(service.get());
    }

    /** Stops the screen and the services as Android would when the app goes away; stops serve(). */
    static void finish(ActivityController<?> screen) {
        // The screen goes first so it unbinds before its services are destroyed.
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        if (web != null) {
            web.stop(0);
            web = null;
        }
    }

    /**
     * Runs the main thread's due work and the services started meanwhile until nothing has
     * happened for a while, giving background threads (tasks, downloads, services) time to end.
     */
    static void settle() throws Exception {
        settle(() -> true);
    }

    /** Settles, and keeps on until done holds (a result that a background thread brings), or fails. */
    static void settle(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Hard cap of 20 s; after it the loop stops and the done check below decides.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Keeps going until 15 rounds in a row, about 300 ms at 20 ms each, were idle and done
        // holds, or the cap passes.
        while ((quiet < 15 || !done.getAsBoolean()) && System.currentTimeMillis() < end) {
            // A round is busy if the looper had due work before idling or any start was delivered.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // That entry is the cache bind, not a start; it is dropped so onStartCommand never
                // sees an intent the app did not send as a start.
                if (intent.filterEquals(cacheBind)) {
                    continue;
                }
                // Each start goes to the shared instance of its class with a new start id, then
                // the looper runs what that start posted.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not settled");
        }
    }

    static AudioService player() {
        return service(AudioService.class);
    }

    static View row(int index) {
        RecyclerView list = current.get().findViewById(R.id.recycler);
        // Only laid-out rows have a view holder; an off-screen index gives null and a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(int id) {
        return ((TextView) current.get().findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(int id) throws Exception {
        current.get().findViewById(id).performClick();
        settle();
    }

    static void menu(int id) throws Exception {
        // Calls the screen's handler directly with an item holding only this id, without opening
        // the options menu.
        current.get().onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Long-presses a row and picks the entry with the given title from its menu. */
    static void rowMenu(int index, int titleId) throws Exception {
        // The row fills a real context menu as a long press would, and the entry is matched by its
        // shown title.
        ContextMenuBuilder menu = new ContextMenuBuilder(current.get());
        row(index).createContextMenu(menu);
        String title = current.get().getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                current.get().onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** Serves 20000 bytes of audio at every path on loopback; returns the base URL. */
    static String serve() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            // Every path returns the same 20000 zero bytes; closing the body ends the response.
            byte[] audio = new byte[20000];
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        web.start();
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    /** Grants (MODE_ALLOWED) or refuses the app's write-settings permission. */
    static void writeSettings(int mode) {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // Sets the op for this process's uid and the app's package name.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.Welvotec.myapp", mode);
    }

    /** A tap on the second row plays that track, titled second, and shows pause. */
    static void tapOnSecondRowPlays(String second) throws Exception {
        row(1).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals(second, player().getCurrentItem().title);
        assertEquals(View.VISIBLE, current.get().findViewById(R.id.pause).getVisibility());
    }

    /** Play, next, previous and pause over the first two tracks, then the menu's stop. */
    static void playPauseNextPreviousAndStop(String first, String second) throws Exception {
        click(R.id.play);
        assertEquals(first, player().getCurrentItem().title);
        click(R.id.next);
        assertEquals(second, player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(first, player().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, current.get().findViewById(R.id.play).getVisibility());
        menu(R.id.stop);
        assertTrue(player().isStopped());
    }

    /** The title and times follow 5 s of the first track; dragging the seek bar to 1:00 seeks there. */
    static void timesFollowThePlayerAndDraggingSeeks(String first) throws Exception {
        click(R.id.play);
        // Advances the main looper clock 5.1 s so the screen's updates run; the extra 100 ms puts
        // the position past 5000 ms, shown 0:05, while the 180000 ms length shows 3:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(first, text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:05", text(R.id.time_current));

        SeekBar bar = current.get().findViewById(R.id.seekbar);
        // Calls the bar's listener as a user drag would (fromUser true) at 60000 ms; the player
        // must be in its 60th second and the time read 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, player().getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));
    }

    /** Shuffle and repeat from the indicators and the menu; restart starts the screen anew, which keeps them. */
    static void shuffleAndRepeatAreKept(Callable<?> restart) throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator gives ONE_TRACK; the menu then picks all-tracks repeat
        // and turns shuffle off.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        // After the restart the playlist keeps the menu's choices, ALL_TRACKS and SEQUENTIAL, not
        // the indicators' earlier ones.
        restart.call();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
    }
}
