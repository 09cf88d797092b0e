/*
 * Holds the artist, album and year tags read by a MediaMetadataRetriever.
 */
package com.CalviZa.sansinternet;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	String artist;
	String album;
	String year;

	/**
	 * The tags the retriever read; null when the file has none.
	 */
	static TrackInfo of(MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returning null when all three tags are missing lets listeners treat an untagged file the
		// same way as a failed read.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}
}
