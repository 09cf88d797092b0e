/*
 * Turns a lookup result into the screen's track-info state. It closes dialog 3, stops the
 * blinking, copies title, artist, album, year and description into the screen's fields, redraws
 * the views and the refresh item, and then opens dialog 2.
 */
package com.CalviZa.sansinternet;

/**
 * Shows track info from a lookup. A null result clears artist, album and year, so values from an
 * earlier track are not shown again.
 */
final class Audio552770TrackInfoListener implements TrackInfoListener {
	final Audio552770 audio;
	final AudioItem item;

	Audio552770TrackInfoListener(Audio552770 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared on this path, so Shoutcast text from an earlier stream does not stay in
		// the dialog.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateRefreshItem();
		// The views are filled before dialog 2 is shown, so it opens with the current values.
		audio.showDialog(2);
	}
}
