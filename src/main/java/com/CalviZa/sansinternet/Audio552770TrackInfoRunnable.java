/*
 * Runnable form of the listener's null case: it fills the screen's track-info fields from the item
 * alone, redraws the views and opens dialog 2.
 */
package com.CalviZa.sansinternet;

/**
 * Shows only the item's own title and description, with artist, album and year cleared, when there
 * is no lookup result.
 */
final class Audio552770TrackInfoRunnable implements Runnable {
	final Audio552770 audio;
	final AudioItem item;

	Audio552770TrackInfoRunnable(Audio552770 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		// Unlike the listener, this calls updateRefreshItem before showingTrackInfo is set to
		// true.
		audio.updateRefreshItem();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
