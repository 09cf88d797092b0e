/*
 * Shows track info for an item when only its title and description are known. It removes
 * DIALOG_LOAD_TRACK_INFO, clears the owner's fields, sets the title and description and blanks the
 * rest. It then binds them, marks the info as showing and opens DIALOG_TRACK_INFO.
 */
package com.CalviZa.sansinternet;

final class Audio552569TrackInfoRunnable implements Runnable
{
    private final Audio552569 owner;
    private final AudioItem item;

    Audio552569TrackInfoRunnable(Audio552569 act, AudioItem item)
    {
        owner = act;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio552569.DIALOG_LOAD_TRACK_INFO);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set and bound, whereas the
        // listener calls it after binding.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio552569.DIALOG_TRACK_INFO);
    }
}
