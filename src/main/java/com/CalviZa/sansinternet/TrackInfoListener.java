/*
 * Called back once a track's tags have been read.
 */
package com.CalviZa.sansinternet;

/**
 * Receives a file's tags on the main thread; null when there are none.
 */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
