/*
 * Handles only the SET_DOWNLOADED action. It uses the registered map for AUDIO_CACHE_FILENAME, or
 * reads it from the private file, or starts an empty one when the file does not exist, and
 * registers it. It then marks KEY as cached and DOWNLOADED at PATH, writes the file, and
 * broadcasts SAVED with the path and the autoplay extras, or ERROR. Both replies carry KEY, so a
 * receiver can match a reply to its download.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the current one: it marks the URL
 * as downloaded and pinned at its path in that file's map, loading the file when no map is
 * registered for it, and saves the file. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Prefix of every extra key, used in requests and replies alike.
	 */
	private static final String EXTRA = "com.CalviZa.sansinternet.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.CalviZa.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		final File file = getFileStreamPath(filename);
		Intent broadcast;
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(file);
				}
				catch (FileNotFoundException e) {
					// A missing file means a new cache, not an error; any other read failure goes
					// to ERROR.
					map = new AudioCacheMap(null);
				}
				// Registered before it is changed, so later requests for the same file reuse this
				// map instead of reading the file again.
				AudioCacheService.registerMap(filename, map);
			}
			// setPath comes first, so a file at the record's old path is deleted before the record
			// is marked cached; a map read or created here has no delete listener, so that
			// deletion is not reported.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			broadcast = new Intent("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA + "PATH", path);
			// The autoplay flag and intent from the request are handed back with the path to
			// whoever receives SAVED.
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcast = new Intent("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
