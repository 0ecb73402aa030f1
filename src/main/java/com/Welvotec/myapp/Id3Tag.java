/*
 * Reads five text tags from a MediaMetadataRetriever once, at construction, and keeps them in
 * final fields, so later use needs no retriever.
 */
package com.Welvotec.myapp;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track, as MediaMetadataRetriever reads them. A tag the file lacks is null.
 */
public class Id3Tag {
    public final String title;
    public final String artist;
    public final String author;
    public final String album;
    public final String year;

    /**
     * Reads from the given retriever without releasing it, so the caller keeps ownership of it.
     */
    Id3Tag(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
