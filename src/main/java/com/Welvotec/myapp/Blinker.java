/*
 * Calls a given Runnable on the main thread every 500 ms between start() and stop(), through a
 * Runnable that reposts itself on one shared main-thread Handler.
 */
package com.Welvotec.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(), for example to
 * blink a view.
 */
public class Blinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first keeps a repeated start() from running two tick chains at once; the first
        // tick comes one interval after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
