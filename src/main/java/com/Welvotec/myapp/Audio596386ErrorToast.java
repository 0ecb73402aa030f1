package com.Welvotec.myapp;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, using owner as the Context.
 */
final class Audio596386ErrorToast implements Runnable {
    Audio596386ErrorToast(Audio596386 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    private final Audio596386 owner;
}
