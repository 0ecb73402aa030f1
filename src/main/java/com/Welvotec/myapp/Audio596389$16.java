package com.Welvotec.myapp;

/**
 * Only error codes -3 and -1 keep the error text in lastBadHtml.
 */
final class Audio596389$16 implements ShoutcastReader.Listener {
	 Audio596389$16(Audio596389 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio596389 audio;
	final AudioItem item;

	@Override
	public void onInfo(ShoutcastInfo shoutcastInfo) {
		Audio596389.fetchTrackInfo(audio, item, shoutcastInfo);
	}

	@Override
	public void onError(String str, int i) {
		if (i == -3 || i == -1) {
			audio.lastBadHtml = str;
		}
	}
}
