/*
 * Runnable that holds one Audio552770 and, when run, first removes dialog 3 and then shows the
 * toast; since it works on a dialog and a Toast, run() belongs on the main thread.
 */
package com.CalviZa.sansinternet;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio552770ErrorRunnable implements Runnable {
	final Audio552770 audio;

	Audio552770ErrorRunnable(Audio552770 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
