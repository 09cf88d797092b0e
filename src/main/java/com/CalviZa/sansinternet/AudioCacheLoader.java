/*
 * Loads one cache file on IntentService's worker thread. It parses the file named by the FILENAME
 * extra into an AudioCacheMap, registers it with AudioCacheService, and replies with a local
 * broadcast whose action ends in the result.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's private files and registers its map with
 * AudioCacheService before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.CalviZa.sansinternet.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
		// MERGE_AND_DELETE goes back unchanged, defaulting to false, so the receiver knows what
		// the request wanted done with the loaded map.
		broadcast.putExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
