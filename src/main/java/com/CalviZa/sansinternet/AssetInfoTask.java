/*
 * Reads a track's tags in the background from an asset file descriptor with
 * MediaMetadataRetriever, and hands the result, or null on failure, to its listener in
 * onPostExecute.
 */
package com.CalviZa.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its start offset and length select the asset's
			// range within the underlying file.
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return TrackInfo.of(retriever);
		}
		catch (RuntimeException e) {
			// A RuntimeException from setDataSource or the tag read becomes a null result.
			return null;
		}
		finally {
			// The retriever and the descriptor are both released whether the read succeeded or
			// not.
			try {
				retriever.release();
				descriptors[0].close();
			}
			catch (IOException e) {
				// Nothing was written
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfoLoaded(info);
	}
}
