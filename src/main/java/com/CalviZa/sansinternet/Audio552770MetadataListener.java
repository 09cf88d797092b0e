package com.CalviZa.sansinternet;

/**
 * Listener for one item's metadata fetch. It shows Shoutcast info and keeps the HTML only when the
 * error code is -3 or -1.
 */
final class Audio552770MetadataListener implements MetadataFetchTask.PlaylistLoadListener {
	final Audio552770 audio;
	final AudioItem item;

	Audio552770MetadataListener(Audio552770 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int fetchedFromUrlConnError) {
		// Keep the HTML of a failed fetch
		if ((fetchedFromUrlConnError == -3)
				|| (fetchedFromUrlConnError == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
