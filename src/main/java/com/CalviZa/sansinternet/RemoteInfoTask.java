/*
 * Reads the artist, album and year tags of a remote URL in the background and hands the result to
 * the listener when the task ends; the result is null both when the read fails and when the file
 * has no tags.
 */
package com.CalviZa.sansinternet;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file track.
 */
public class RemoteInfoTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read, with an empty header map; tests register fake tags under
			// this same URL and empty-map key.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.of(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// Runs on both paths so the retriever is freed. The catch is there because release is
			// declared to throw IOException.
			try {
				retriever.release();
			}
			catch (IOException e) {
				// Nothing to release
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfoLoaded(info);
	}
}
