/*
 * Each save runs on IntentService's worker thread while the service is in the foreground with a
 * notification on the audio_cache channel. The result goes out as a local broadcast carrying the
 * request's extras.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files directory for
 * AudioCacheService, and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService, so it enters the foreground at once
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up, not read from disk, so only a map AudioCacheService has registered
        // can be saved.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                // A missing map is turned into an IOException, so it takes the same ERROR path as
                // a failed write.
                throw new IOException("no map for " + fileName);
            }
            // write() holds the map's lock, so the file reflects one consistent moment even while
            // other threads change the map.
            map.write(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.myapp.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}
