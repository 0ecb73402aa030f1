/*
 * Runs download requests one by one on a single worker thread, while cancel requests are recorded
 * on the main thread and checked by the worker between reads. Each request writes to a temporary
 * file beside the destination and renames it only when complete, so a partial file never takes the
 * destination name. A pending count kept on the main thread stops the service after the last
 * queued request, and each result goes out as a local broadcast that copies the request's extras
 * so receivers can match it.
 */
package com.Welvotec.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP for AudioCacheService, one request at a time: into the destination
 * path plus AudioCacheMap.TEMP_SUFFIX, then renamed to the destination. It reports DOWNLOADING,
 * PROGRESS (long byte counts), DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A CANCEL action is handled at once and stops the requests for its URL made
 * before it.
 */
public class FileDownloader extends Service {

    /**
     * Result actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.example.myapp.FileDownloader.broadcast.";
    /**
     * Sent on both download and cancel intents; comparing the two times decides which requests a
     * cancel reaches.
     */
    private static final String EXTRA_TIMESTAMP = "com.example.myapp.extra.TIMESTAMP";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The latest cancel time by URL
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    // Requests not finished yet, counted on the main thread
    private int pending;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A cancel never enters the worker queue, so it takes effect while an earlier download is
        // still running; it stops the service only when nothing is pending.
        if ("com.example.myapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later cancel for the same URL replaces the stored time; a missing timestamp reads
            // as 0.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            if (pending == 0) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Increased here and decreased by a post back to the main thread, so pending is only ever
        // touched on the main thread.
        ++pending;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--pending == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * A cancel reaches a request stamped at or before it, so a request sent after the cancel still
     * runs. Example: a cancel at 1000 stops requests stamped 900 or 1000 but not 1100.
     */
    private boolean isCancelled(String url, long requestTime) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        // Without EXTRA_OVERWRITE an existing destination counts as already downloaded and no
        // connection is made.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
            send(result(request, "DOWNLOADED"));
            return;
        }
        if (isCancelled(url, requestTime)) {
            send(result(request, "CANCELLED"));
            return;
        }
        send(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.example.myapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps the status class: 404 / 100 is 4, so only 200 to 299 pass.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_failed, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.download_unacceptable_type, type));
            }
            // getContentLength() gives -1 when the server sends no length, and that value goes out
            // as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reportTime = 0;
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                // The cancel check between reads ends a running download after at most one more
                // buffer.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(url, requestTime); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - reportTime >= 500) {
                        reportTime = System.currentTimeMillis();
                        send(result(request, "PROGRESS")
                                .putExtra("com.example.myapp.extra.PROGRESS_BYTES", done)
                                .putExtra("com.example.myapp.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends on cancel; the partial temporary file is
            // removed so it never replaces the destination.
            if (isCancelled(url, requestTime)) {
                temp.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // Removing the old destination first means the rename never has to replace an existing
            // file; a failed rename becomes an ERROR carrying the destination path.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException(file.getPath());
            }
            send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Every IOException, including the status, type and rename failures thrown above,
            // removes the temporary file; toString() supplies a message for exceptions without
            // one.
            temp.delete();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(result(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String what) {
        // putExtras copies all request extras, so receivers get the URL, destination path and
        // timestamp back.
        return new Intent(BROADCAST + what).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
