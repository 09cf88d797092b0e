/*
 * A plain record whose package-visible fields callers read and write directly; a new one is NONE,
 * with an empty file name and zero progress and saved position.
 */
package com.CalviZa.sansinternet;

/**
 * One record of the audio cache, kept under its track's URL.
 */
public class CacheItem {
	enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	// Pinned: the downloaded file is kept
	boolean cached;
	CacheState status = CacheState.NONE;
	// The local file's path
	String fileName = "";
	// Download progress
	int progress;
	// Saved playback position in ms
	int savedPosition;

	static CacheItem empty() {
		return new CacheItem();
	}
}
