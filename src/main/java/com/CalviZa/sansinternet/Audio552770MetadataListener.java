/*
 * Callback for one item's metadata fetch that keeps the screen and the item, so a result is shown
 * for the track that started the fetch and not for whichever track is selected when the result
 * arrives.
 */
package com.CalviZa.sansinternet;

/**
 * Listener for one item's metadata fetch. It shows Shoutcast info and keeps the stream's URL only when the
 * error is ERROR_NOT_A_STATUS_PAGE or ERROR_UNREACHABLE.
 */
final class Audio552770MetadataListener implements MetadataFetchTask.MetadataListener {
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
	public final void onError(String url, int error) {
		// Keep the URL of a failed fetch
		if ((error == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE)
				|| (error == MetadataFetchTask.ERROR_UNREACHABLE)) {
			// Other error codes leave lastBadHtml as it was, so the field holds the last URL that
			// failed in one of these two ways.
			audio.lastBadHtml = url;
		}
	}
}
