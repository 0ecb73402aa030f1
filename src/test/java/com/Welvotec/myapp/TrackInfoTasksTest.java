/*
 * Runs the station-status task and the two tag-reading tasks against a loopback HTTP server that
 * is started fresh for each test and answers every path with the page the test set. The listeners
 * write into the shared result and errorCode fields. finish waits for the background work, then
 * drains the main looper so the callback has run before the assertions read those fields.
 */
package com.Welvotec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog's tasks, started as the screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server thread reads page and writes asked, while the test
     * thread does the reverse.
     */
    private volatile String page;
    private volatile String asked;
    /**
     * Holds a ShoutcastInfo, the error page text, an Id3Tag or null, depending on which callback
     * ran last; finish clears it, so a callback that never fires shows up as null.
     */
    private Object result;
    private int errorCode;

    private final ShoutcastInfoTask.Listener stationListener = new ShoutcastInfoTask.Listener() {
        public void onInfo(ShoutcastInfo info) {
            result = info;
        }

        public void onError(String html, int code) {
            result = html;
            errorCode = code;
        }
    };

    private final Id3TagListener tagListener = new Id3TagListener() {
        public void onResult(Id3Tag tag) {
            result = tag;
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        result = null;
        // get blocks until the background work ends, or throws TimeoutException after ten seconds;
        // AsyncTask delivers the result on the main looper, so the callback only runs during idle.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: what the platform's retriever would read from the file. */
    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void stationInfoIsReadFromTheStreamsStatusPage() throws Exception {
        page = "<html><body>3,1,5,32,2,128,City FM, news</body></html>";
        finish(new ShoutcastInfoTask(stationListener).execute(base + "/stream"));
        // The task does not fetch the given path /stream; it asks the same host for the status
        // page /7.html.
        assertEquals("/7.html", asked);
        ShoutcastInfo info = (ShoutcastInfo) result;
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The fields map in order to the six numbers and the name, and commas after the sixth
        // field stay part of the name.
        assertEquals("City FM, news", info.getStreamName());
    }

    @Test
    public void aPageThatIsNoStatusPageGivesTheErrorWithItsText() throws Exception {
        page = "<html><body>Server is full</body></html>";
        finish(new ShoutcastInfoTask(stationListener).execute(base + "/"));
        assertEquals(page, result);
        // A page with no comma-separated fields gives code -1, while one whose third field is not
        // a number gives -3; either way the listener gets the whole page.
        assertEquals(-1, errorCode);

        page = "<html><body>3,1,x,32,2,128,City FM</body></html>";
        finish(new ShoutcastInfoTask(stationListener).execute(base + "/"));
        assertEquals(page, result);
        assertEquals(-3, errorCode);
    }

    @Test
    public void tagsAreReadFromAnAssetOrARemoteFileOrNullWhenItCannotBeRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio596386/playlist_0/first_light.ogg");
        // The shadow looks metadata up by data source, so the descriptor, offset and length must
        // match what the task hands the retriever.
        tags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        finish(new AssetMetadataTask(tagListener).execute(asset));
        assertEquals("Song", ((Id3Tag) result).title);

        String url = base + "/track.mp3";
        tags(DataSource.toDataSource(url));
        finish(new RemoteMetadataTask(tagListener).execute(url));
        Id3Tag tag = (Id3Tag) result;
        assertEquals("Song", tag.title);
        assertEquals("Band", tag.artist);
        assertEquals("Album", tag.album);
        assertEquals("1999", tag.year);
        assertNull(tag.author);

        // The registered exception makes setDataSource throw for this URL, and the task then
        // reports null instead of a tag.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/gone.mp3"),
                new IllegalArgumentException("no such file"));
        finish(new RemoteMetadataTask(tagListener).execute(base + "/gone.mp3"));
        assertNull(result);
    }
}
