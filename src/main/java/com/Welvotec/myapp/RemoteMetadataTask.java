/*
 * Runs MediaMetadataRetriever on a URL off the main thread and passes the resulting Id3Tag, or
 * null on failure, to the listener on the main thread.
 */
package com.Welvotec.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, given its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, Id3Tag> {
    private final Id3TagListener listener;

    public RemoteMetadataTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Tag doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the empty header map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new Id3Tag(retriever);
        } catch (RuntimeException e) {
            // A bad URL or unreadable source ends here, so the listener gets null instead of a
            // tag.
            return null;
        } finally {
            try {
                // The retriever is released on every path, including after a failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Tag tag) {
        listener.onResult(tag);
    }
}
