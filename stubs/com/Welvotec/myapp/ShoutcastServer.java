/*
 * Stream requests count the caller under the map's lock and send quarter-second chunks until stop
 * clears running or a write fails; finally undoes the counts.
 */
package com.Welvotec.myapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for a Shoutcast (v1) server, which cannot be had here; not part of the app. It serves
 * one live stream on loopback at any path (an audio file sent again and again at its bitrate) and
 * the stream's status page /7.html, whose numbers count the stream's own listeners: connected now,
 * unique addresses among them, and the peak. Runs of the screens start it (new, then start()); a
 * live-stream track then points at http://127.0.0.1:port/.
 */
public class ShoutcastServer {
    private final int port;
    private final byte[] audio;
    private final int bitrate;
    private final String title;
    private final int maxListeners = 32;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private volatile boolean running;
    private HttpServer server;

    /** port 0 takes a free one; bitrate in kbit/s. */
    public ShoutcastServer(int port, byte[] audio, int bitrate, String title) {
        this.port = port;
        this.audio = audio;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** Starts serving on 127.0.0.1 and gives the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/7.html".equals(exchange.getRequestURI().getPath())) {
            byte[] page;
            synchronized (listeners) {
                page = String.format("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>%d,1,%d,%d,%d,%d,%s</body></html>",
                        current, peak, maxListeners, listeners.size(), bitrate, title).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++current);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            int quarter = Math.max(1, bitrate * 1000 / 8 / 4);
            for (int at = 0, n; running; at = (at + n) % audio.length) {
                n = Math.min(quarter, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (listeners) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }
}
