package com.Welvotec.myapp;

/**
 * Fills the track info fields from the tag. The dialog is shown only after the fields are set and
 * the view is prepared.
 */
final class Audio596389$17 implements TrackTagListener {
	 Audio596389$17(Audio596389 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio596389 audio;
	final AudioItem item;

	@Override
	public void onTagRead(TrackTag mp3DecoderTag) {
		audio.removeDialog(3);
		Audio596389.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null tag clears artist, album and year, so values from an earlier track are not shown.
		if (mp3DecoderTag != null) {
			audio.trackInfoArtist = mp3DecoderTag.artist;
			audio.trackInfoAlbum = mp3DecoderTag.album;
			audio.trackInfoYear = mp3DecoderTag.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio596389.updateTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio596389.prepareTrackInfoView(audio);

		audio.showDialog(2);
	}
}
