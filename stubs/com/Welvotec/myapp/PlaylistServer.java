/*
 * Each instance binds one server whose handler maps the request path under root, answering 404
 * outside it or for non-files; serve starts one per distinct loopback host and port.
 */
package com.Welvotec.myapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (not app code): the web server that hosts the screens' remote tracks and expandable
 * M3U playlists, which can't be had here. It serves the files of a folder (stubs/playlist-server)
 * over HTTP on loopback with the JDK's com.sun.net.httpserver. Runs and tests start it; the app
 * only knows the addresses its data names.
 */
public class PlaylistServer {
    private final HttpServer server;

    public PlaylistServer(InetSocketAddress address, final File root) throws IOException {
        final String rootPath = root.getCanonicalPath();
        server = HttpServer.create(address, 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                if (!file.getPath().startsWith(rootPath) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(file.toPath());
                    String name = file.getName();
                    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".m3u") ?
                        "audio/x-mpegurl" : name.endsWith(".wav") ? "audio/wav" : "audio/ogg");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Starts one server for each loopback address that a screen's remote and playlist entries
     * name (the arrays files and types), serving root.
     */
    public static List<PlaylistServer> serve(String[] files, String[] types, File root)
        throws IOException {
        List<PlaylistServer> servers = new ArrayList<PlaylistServer>();
        List<String> started = new ArrayList<String>();
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (!"remote".equals(types[i]) && !"playlist".equals(types[i])) {
                continue;
            }
            URL url = new URL(files[i]);
            InetAddress host = InetAddress.getByName(url.getHost());
            String key = url.getHost() + ":" + url.getPort();
            if (host.isLoopbackAddress() && !started.contains(key)) {
                started.add(key);
                servers.add(new PlaylistServer(new InetSocketAddress(host, url.getPort()), root));
            }
        }
        return servers;
    }
}
