/*
 * Calls a bound screen makes on the audio cache. Every track is keyed by its source URL, and
 * StatusListener is told when a record's state changes.
 */
package com.CalviZa.sansinternet;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the audio cache.
 */
public interface AudioCacheApi {
	/**
	 * Gets the URL key and the record's new state after each change that AudioCacheMap reports.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean enqueueDownload(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	boolean isTracked(String fromUri);

	CacheItem getItem(String fromUri);

	String getFilePath(String fromUri);

	void setItemCached(String fromUri, boolean cached);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setSavedPosition(String key, int positionMs);

	void selectFile(String filename);

	void mergeCache(String filename);
}
