/*
 * Resolves the app's display name in two steps: pick a string resource id, then turn it into text.
 */
package com.Welvotec.myapp;

import android.content.Context;

/**
 * The app's own name, as the screens put it into the text they share.
 */
public class AppInfo {

    /** The resource id of the app's label (R.string.app_name when the manifest gives none). */
    public static int getAppLabelIndex(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The app's name from the label id that getAppLabelIndex gave. */
    public static String getAppName(Context context, int labelIndex) {
        return context.getString(labelIndex);
    }
}
