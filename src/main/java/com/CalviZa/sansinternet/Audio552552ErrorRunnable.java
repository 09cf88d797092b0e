/*
 * Runnable that, when run, removes dialog 3 from the owning activity and shows a long toast saying
 * track info could not be retrieved.
 */
package com.CalviZa.sansinternet;

import android.widget.Toast;

final class Audio552552ErrorRunnable implements Runnable
{
    private final Audio552552 owner;
    
    Audio552552ErrorRunnable(Audio552552 act)
    {
        owner = act;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
