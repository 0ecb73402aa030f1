/*
 * Reads the podcast playback type from the app's private shared preferences, falling back to
 * STREAM when none is stored.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved podcast settings.
 */
public class PodcastPreferences {
    static final String PREFS_NAME = "com.example.myapp.PodcastPreferences";
    static final String PLAYBACK_TYPE = "PLAYBACK_TYPE";

    /**
     * The saved playback type, STREAM when none is saved.
     */
    public static PlaybackType getPlaybackType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaybackType constant.
        return PlaybackType.valueOf(prefs.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
