/*
 * Reads an audio item, an asset folder and a ringtone type from the intent, inserts a media store
 * row in the matching public folder, copies the track's bytes into it and then makes the row the
 * default sound for that type. Each step that can fail throws, and the single catch turns any
 * IOException or RuntimeException into the ERROR broadcast, so callers always get exactly one
 * local broadcast per non-null intent.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the media store, in the external storage's ringtone, notification or alarm
 * folder, and makes it the default sound of that type. It broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.CalviZa.sansinternet.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is nothing to copy, and no broadcast is sent.
		if (intent == null)
			return;
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means a phone ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// Live streams have no finite file to copy, so they fail here and come back as ERROR
			// with this message.
			if (item == null || item.source.isLive())
				throw new IOException("Not a file: " + (item != null ? item.url : null));
			// The URL's last path segment names the file, e.g. ".../morning-show.mp3" gives
			// "morning-show.mp3"; its extension also picks the MIME type below.
			final String name = Uri.parse(item.url).getLastPathSegment();
			// Alarm and notification types get their own folders; every other type value lands in
			// the ringtones folder.
			final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// For the three known types exactly one of these flags is true; any other type value
			// leaves all three false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			final Uri collection;
			// From Android Q the media store places the file from RELATIVE_PATH. Older versions
			// need an absolute DATA path, so the folder is created first and the collection is
			// chosen from that path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the storage's folder for the type.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			else {
				final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				collection = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
			}
			final Uri uri = getContentResolver().insert(collection, values);
			// A null row means nothing was inserted, so the copy cannot start.
			if (uri == null)
				throw new IOException("The media store did not take " + name);
			// Both streams close before the default is set below, so the new ringtone never points
			// at a half-written file. The loop copies 16 KiB chunks until read returns -1.
			try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			// Only reached after the copy finished without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e) {
			// The message can be null, e.g. for an exception thrown without one.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		// Both outcomes carry the DEFAULT category, so a receiver's filter has to list it for the
		// broadcast to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The track's bytes, from the assets or from the network.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset tracks are opened relative to the folder when one is given, e.g. folder "tones"
		// and url "a.mp3" give "tones/a.mp3"; a null or empty folder uses the url as the asset
		// path.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		return new URL(item.url).openStream();
	}
}
