package com.Welvotec.myapp;

final class Audio596389$18 implements Runnable {

	Audio596389$18(Audio596389 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio596389 audio;
    final AudioItem item;

	/**
	 * Shows the track info dialog with only title and description. Artist, album, year and
	 * Shoutcast text are cleared.
	 */
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio596389.resetTrackInfo(audio);
		Audio596389.prepareTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio596389.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
