package com.CalviZa.sansinternet;

/*
 * Handles results of the metadata fetch for a track.
 */
final class Audio552552MetadataListener implements MetadataFetchTask.MetadataListener
{
    private final Audio552552 owner;
    private final AudioItem item;

    Audio552552MetadataListener(Audio552552 act, AudioItem it)
    {
        owner = act;
        item = it;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only ERROR_NOT_A_STATUS_PAGE and ERROR_UNREACHABLE record the URL. Any other error leaves lastHtml unchanged.
        if (error == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE || error == MetadataFetchTask.ERROR_UNREACHABLE)
        {
            owner.lastHtml = url;
        }
    }
}
