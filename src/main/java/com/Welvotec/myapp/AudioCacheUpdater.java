/*
 * The map comes from the first of three sources that works: the registered instance, the file, or
 * a new empty map when the file does not exist. This lets a download be recorded before its cache
 * file exists. A registered map is changed in place, so its status listener hears the new state,
 * while a map read from disk or newly made is only written out.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * file's map (registered, read, or new when the file is missing) marks KEY downloaded at PATH and
 * is written back. It reports SAVED or ERROR with the request's extras, auto-play included.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.myapp.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try {
                    // A read failure other than a missing file leaves the try block and becomes
                    // ERROR, and nothing is written.
                    map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // The path is set first, then the flag, then the state, so a listener that setState
            // calls already finds the path and flag recorded.
            map.setFilePath(key, intent.getStringExtra("com.example.myapp.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // Written even for the registered map, so the file holds the item whether or not
            // AudioCacheService saves again.
            map.write(this, fileName);
        } catch (Exception e) {
            // Any failure, checked or runtime, becomes ERROR, and the broadcast is sent in every
            // case.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.myapp.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
