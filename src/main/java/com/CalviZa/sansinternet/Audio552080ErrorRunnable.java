/*
 * Posted through Audio552080's handler when no track was chosen or its asset failed to open;
 * removeDialog discards dialog 3, so it is rebuilt next time.
 */
package com.CalviZa.sansinternet;

import android.widget.Toast;

final class Audio552080ErrorRunnable implements Runnable {
	final Audio552080 owner;
	Audio552080ErrorRunnable(Audio552080 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		// Closes the wait dialog and reports the failure; the track info dialog is not opened.
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
