package com.Welvotec.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to an ad network, which is not part of this project: it shows no
 * ad and leaves the ad container empty.
 */
public class AdHelper {

    /** Would load an ad into the container; shows none. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads shown; there are none. */
    public static void resetAds() {
    }
}
