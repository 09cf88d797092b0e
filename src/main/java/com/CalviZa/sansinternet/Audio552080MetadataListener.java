/*
 * Links a MetadataFetchTask to one Audio552080 track: a loaded status goes to showTrackInfo, and
 * some failures record the stream URL in lastBadHtml.
 */
package com.CalviZa.sansinternet;

final class Audio552080MetadataListener implements MetadataFetchTask.MetadataListener {
	final Audio552080 owner;
	final AudioItem item;
	Audio552080MetadataListener(Audio552080 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastInfo info) {
   		owner.showTrackInfo(item, info);
	}

	/**
	 * Only ERROR_NOT_A_STATUS_PAGE and ERROR_UNREACHABLE keep the stream's URL; other error codes are dropped here.
	 */
	@Override
	public final void onError(String url, int status) {
        if ((status == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE) ||
            (status == MetadataFetchTask.ERROR_UNREACHABLE)) {
            // Once the URL is recorded, the next info request for the same stream skips fetching
            // and shows only the item's own title and description.
            owner.lastBadHtml = url;
        }
    }
}
