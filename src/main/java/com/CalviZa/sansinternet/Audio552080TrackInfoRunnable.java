/*
 * Posted when a live stream's status page failed earlier: it closes wait dialog 3 and shows dialog
 * 2 with only the item's title and description, with every tag and status field blanked.
 */
package com.CalviZa.sansinternet;

final class Audio552080TrackInfoRunnable implements Runnable {
	final Audio552080 owner;
	final AudioItem item;
	Audio552080TrackInfoRunnable(Audio552080 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
		owner.stopBlinking();
		owner.startRefreshAnimation();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
	    owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
