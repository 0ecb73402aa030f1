/*
 * A mutable record of one cached track's download or play state, pin flag, file path and stored
 * position; copy() gives a separate object with the same four values.
 */
package com.Welvotec.myapp;

/**
 * One track's entry in an AudioCacheMap, keyed there by the track's URL. AudioCacheMap.getItem
 * hands out a copy, so a caller reads a snapshot that later changes do not touch.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and play states set by the screens.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public State state = State.NONE;
    // True while the downloaded file is kept for offline play
    public boolean pinned;
    // Full path of the downloaded file, "" when none was chosen yet
    public String filePath = "";
    // Stored playback position
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Package-private, so only code in this package takes copies; a field-by-field copy is enough
     * because every field is a primitive, an enum or an immutable String.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
