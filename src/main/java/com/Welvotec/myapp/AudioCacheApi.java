/*
 * Holds the callback type through which changes to a cache item's state reach a listener.
 */
package com.Welvotec.myapp;

/**
 * The offline cache as AudioCacheService offers it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of an item in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
