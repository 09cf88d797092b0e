/*
 * Receives loaded track info for one item and shows it on the owning activity. It removes
 * DIALOG_LOAD_TRACK_INFO, then resets and refills the owner's track-info fields. It binds them,
 * marks the info as showing, prepares the dialog and opens DIALOG_TRACK_INFO.
 */
package com.CalviZa.sansinternet;

final class Audio552569TrackInfoListener implements TrackInfoListener
{
    private final Audio552569 owner;
    private final AudioItem item;

    Audio552569TrackInfoListener(Audio552569 act, AudioItem it)
    {
        owner = act;
        item = it;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result)
    {
        owner.removeDialog(Audio552569.DIALOG_LOAD_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; the title and
        // description always come from the item, and the Shoutcast field is always blank.
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio552569.DIALOG_TRACK_INFO);
    }
}
