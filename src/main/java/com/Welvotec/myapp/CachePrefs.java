/*
 * Holds two static flags, both true from the start, that callers read through the getters; the
 * fields are package-private, so only this package can change them.
 */
package com.Welvotec.myapp;

/**
 * The offline cache settings that AudioCacheService and the screens read. The app has no
 * settings screen for them, so they keep these values.
 */
public class CachePrefs {

    static boolean enabled = true;
    static boolean autoDownload = true;

    /**
     * Whether tracks are downloaded and kept for offline play.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether downloads still QUEUED when the app last stopped are started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
