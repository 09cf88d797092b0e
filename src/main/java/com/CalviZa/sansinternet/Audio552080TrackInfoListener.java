/*
 * Receives the tags that AssetInfoTask or RemoteInfoTask read for one Audio552080 track and writes
 * them into the screen's trackInfo fields. It then opens dialog 2, whose onPrepareDialog copies
 * those fields into its views.
 */
package com.CalviZa.sansinternet;

final class Audio552080TrackInfoListener implements TrackInfoListener {
	final Audio552080 owner;
	final AudioItem item;
	Audio552080TrackInfoListener(Audio552080 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	/**
	 * Fills the fields shown by dialog 2. A null info blanks artist, album and year so values from
	 * an earlier track are not shown. The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
        // 3: wait-for-track-info dialog
        owner.removeDialog(3);
		owner.stopBlinking();
        // The title and description come from the playlist item, not from the tags.
        owner.trackInfoTitle = item.title;

		if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
		}
		else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
		}

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.refreshList();
        // The flag is set before showDialog(2) because onPrepareDialog fills the views only while
        // it is true.
        owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		// 2: track info dialog
		owner.showDialog(2);
	}
}
