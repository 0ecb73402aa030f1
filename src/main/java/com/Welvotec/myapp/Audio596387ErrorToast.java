/*
 * A Runnable that closes the owner's getting-track-info progress dialog and shows a long toast
 * saying track info could not be fetched.
 */
package com.Welvotec.myapp;

import android.widget.Toast;

final class Audio596387ErrorToast implements Runnable {
    Audio596387ErrorToast(Audio596387 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio596387.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    private final Audio596387 owner;
}
