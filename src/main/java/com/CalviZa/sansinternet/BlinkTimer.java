/*
 * The tick runs the blink action and then posts itself again, so one posting from start() keeps a
 * half-second loop going on the main looper until stop() removes it.
 */
package com.CalviZa.sansinternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkTimer(final Runnable blink) {
		tick = new Runnable() {
			@Override
			public void run() {
				blink.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start() {
		// The flag stops a second start() from posting a second tick, which would run the blink
		// action twice per interval.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
