/*
 * Handles load requests one at a time on IntentService's worker thread. The outcome is never
 * returned, only broadcast locally.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache map file from the app's files directory for AudioCacheService, registers the map
 * under the file's name, and then reports LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (the file name and the MERGE_AND_DELETE flag).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // registerMap is called only when the whole file parsed. On any exception nothing is
            // registered.
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCapacity()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // A damaged file
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get the file name and flag
        // back without extra bookkeeping.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.myapp.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
