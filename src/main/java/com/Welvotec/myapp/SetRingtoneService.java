/*
 * Copies one track into a new MediaStore audio entry marked with the chosen sound type and makes
 * it the system default for that type. Each intent is handled on the IntentService worker thread.
 * The track is read from an app asset, a cached download or the web, in that order of preference.
 * Any failure removes the half-made entry and sends ERROR; success sends RINGTONE_SET.
 */
package com.Welvotec.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist's track as the ringtone, notification or alarm sound: adds a file of that kind to
 * MediaStore in the external storage folder of that kind, copies the track into it (an asset of the
 * playlist folder, a cached download or a remote file) and makes it the default. Tells the outcome with
 * the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.example.myapp.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.example.myapp.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.example.myapp.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.example.myapp.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.example.myapp.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below succeeds, so exactly one broadcast is sent for each
        // intent.
        String result = BROADCAST_ERROR;
        Uri sound = null;
        try {
            // Notification and alarm sounds go to their own public folders, and every other type
            // goes to Ringtones.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three sound flags is true, matching the type; IS_MUSIC stays
            // false so the entry is kept apart from the music collection.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // MediaStore makes the file in external storage (API 29+), or is told where it is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet on older devices, which need a real path in
                // DATA.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            // The source is opened before the entry is inserted, so a source that cannot be opened
            // leaves no entry to remove.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // Runs only after the copy has finished and both streams are closed, so the default
            // never points at a partly written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set " + (item != null ? item.uri : null) + " as sound type " + type, e);
            // An entry inserted before the failure is deleted so no empty or partial sound stays
            // in MediaStore.
            if (sound != null) {
                getContentResolver().delete(sound, null, null);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset uri is relative to the playlist folder, for example folder
        // "Audio596386/playlist_0" and uri "first_light.ogg" give
        // "Audio596386/playlist_0/first_light.ogg".
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        // The screens' download cache, while AudioCacheService has it loaded.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // A cache entry counts only if its file still exists on disk; otherwise the track is
        // fetched again from its URL.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }
}
