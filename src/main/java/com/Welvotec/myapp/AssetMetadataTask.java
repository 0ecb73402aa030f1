/*
 * Builds an Id3Tag from an asset track in doInBackground and hands it to the listener in
 * onPostExecute. The result is null when the retriever rejects the data.
 */
package com.Welvotec.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored in the app's assets, given its AssetFileDescriptor, which it
 * closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Id3Tag> {
    private final Id3TagListener listener;

    public AssetMetadataTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Tag doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Offset and length are passed because an asset's
            // descriptor can point into a larger packed file, so the descriptor alone would start
            // at the wrong place.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new Id3Tag(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Both the retriever and the descriptor are freed on every path. An IOException
                // from close is ignored because the result is already decided.
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Tag tag) {
        listener.onResult(tag);
    }
}
