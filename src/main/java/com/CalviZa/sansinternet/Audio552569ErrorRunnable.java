/*
 * Runnable that, when run, removes the owner's DIALOG_LOAD_TRACK_INFO dialog and shows a long
 * toast saying track info could not be retrieved.
 */
package com.CalviZa.sansinternet;

import android.widget.Toast;

final class Audio552569ErrorRunnable implements Runnable
{
    private final Audio552569 owner;
    
    Audio552569ErrorRunnable(Audio552569 act)
    {
        owner = act;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(Audio552569.DIALOG_LOAD_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
