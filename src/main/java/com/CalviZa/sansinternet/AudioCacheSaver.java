/*
 * Saves one cache file on IntentService's worker thread. The map that AudioCacheService holds for
 * the requested name is written to the app's private file of the same name, and a local broadcast
 * ending in SAVED or ERROR reports the result together with the file name. A map has to be
 * registered first; without one the file is left alone and the reply is ERROR.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name to that file in the
 * app's private files. It runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification of the cache's foreground helpers.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setOnlyAlertOnce(true).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entered in onCreate, once per service instance, because a service started with
		// startForegroundService has to call startForeground soon after it starts.
		startForeground(R.id.audio_cache_saver_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.CalviZa.sansinternet.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// true also removes the notification once the queue is done.
		stopForeground(true);
		super.onDestroy();
	}
}
