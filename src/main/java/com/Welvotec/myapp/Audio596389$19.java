package com.Welvotec.myapp;

import android.widget.Toast;

final class Audio596389$19 implements Runnable {
	 Audio596389$19(Audio596389 audio) {
		this.audio = audio;
	}

	final Audio596389 audio;

	/**
	 * Removes dialog 3 and shows a toast saying track info could not be fetched.
	 */
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
