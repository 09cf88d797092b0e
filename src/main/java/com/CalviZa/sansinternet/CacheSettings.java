/*
 * Gives fixed answers to the cache code, which always keeps files and always overrides the queue
 * limit; only the storage check reads device state.
 */
package com.CalviZa.sansinternet;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen for them: cached files are kept, and
 * a queued download starts at once, as there is no download queue limit.
 */
public class CacheSettings {
	/**
	 * The external storage that holds the cached files is mounted and writable.
	 */
	static boolean isStorageAvailable() {
		// Storage mounted read-only reports a different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isKeepCachedEnabled() {
		return true;
	}

	static boolean isQueueLimitOverridden() {
		return true;
	}
}
