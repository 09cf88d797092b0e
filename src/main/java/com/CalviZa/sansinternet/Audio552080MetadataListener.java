package com.CalviZa.sansinternet;

final class Audio552080MetadataListener implements MetadataFetchTask.PlaylistLoadListener {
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
	 * Only statuses -3 and -1 keep the returned HTML; other error codes are dropped here.
	 */
	@Override
	public final void onError(String badHTML, int status) {
        if ((status == -3) ||
            (status == -1)) {
            owner.lastBadHtml = badHTML;
        }
    }
}
