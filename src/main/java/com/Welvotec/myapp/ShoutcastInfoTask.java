/*
 * Fetches a Shoutcast server's status page in the background, splits the page body into seven
 * comma-separated fields and builds a ShoutcastInfo from them. Each failure is recorded in
 * errorText and errorCode by fail(), and doInBackground then returns null. onPostExecute runs on
 * the main thread after doInBackground and turns that null into onError, so those two fields are
 * only read after they are written.
 */
package com.Welvotec.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (7.html) of the Shoutcast server of a live stream, given the stream's URL,
 * and hands the listener a ShoutcastInfo, or an error with the page text and a negative code.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    /** The page could not be read. */
    private static final int ERROR_IO = -2;
    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** A field of the status page is not a number. */
    static final int ERROR_BAD_NUMBER = -3;

    /**
     * Gets the result on the main thread.
     */
    public interface Listener {
        /**
         * Gets a fully parsed status; numbers the page gives as missing or non-numeric never reach
         * here.
         */
        void onInfo(ShoutcastInfo info);

        /** html is the page text, or the reason when there is no page. */
        void onError(String html, int errorCode);
    }

    // The body holds: current listeners, status, peak, max, unique listeners, bitrate, title.
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Called on the main thread from onPostExecute.
     */
    private final Listener listener;
    /**
     * Written by fail() on the worker thread and read in onPostExecute.
     */
    private String errorText;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String page;
        try {
            page = read(new URL(new URL(urls[0]), "/7.html"));
        } catch (IOException e) {
            return fail(e.toString(), ERROR_IO);
        }
        Matcher body = BODY.matcher(page);
        // Limit 7 keeps any commas inside the title, so "12,1,40,100,9,128,My Song, Live" gives
        // the title "My Song, Live". A page without a body gives no fields.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            // Fewer than seven fields means the page is not a status page; the page text is kept
            // for the listener.
            return fail(page, ERROR_NOT_STATUS_PAGE);
        }
        try {
            // Spaces around each number are trimmed before parsing, so " 128 " reads as 128.
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(page, ERROR_BAD_NUMBER);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfo(info);
        } else {
            listener.onError(errorText, errorCode);
        }
    }

    /**
     * Returns null so that each caller can return it as the task's result in one statement.
     */
    private ShoutcastInfo fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String read(URL url) throws IOException {
        // Uses HttpURLConnection, so only http and https stream URLs work here.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server sends the stream instead of the page to clients that are no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered before decoding, so a multi-byte character split between
            // reads is decoded correctly.
            return out.toString("UTF-8");
        } finally {
            // Releases the connection whether or not reading succeeded.
            connection.disconnect();
        }
    }
}
