/*
 * Keeps track URLs mapped to CacheItem records, in insertion order, and stores them as JSON:
 * read() builds a map from a file and write() writes one. Every setter creates the record on first
 * use, changes it only when the value differs, and then calls the status listener, so listeners
 * hear only real changes. setPath also deletes the file that the old path named. generatePath and
 * getFolder decide where a new download goes.
 */
package com.CalviZa.sansinternet;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one audio cache file, keyed by the track's URL. Every change of a record goes to
 * the status listener; a file the map replaces is deleted and reported to the delete listener.
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write it on their worker
 * threads, so every method is synchronized.
 */
public class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * One shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Not final and may stay null; setPath then skips the report but still deletes the file.
	 */
	FileDeleteListener deleteListener;
	/**
	 * Null until someone assigns it; changed() checks for null, so a map without a listener works
	 * the same.
	 */
	AudioCacheApi.StatusListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a map that write() stored. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(File file) throws IOException {
		// The whole file is read into memory first, because JSONObject parses complete text.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			// Text that is not a JSON object, or a record missing any of the five fields, throws
			// JSONException, which becomes an IOException below.
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A map from read() has no delete listener and no status listener until a caller sets
			// them.
			final AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				final String key = keys.next();
				final JSONObject o = json.getJSONObject(key);
				final CacheItem item = new CacheItem();
				item.cached = o.getBoolean("cached");
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// also reported as a bad file.
				item.status = CacheItem.CacheState.valueOf(o.getString("status"));
				item.fileName = o.getString("path");
				item.progress = o.getInt("progress");
				item.savedPosition = o.getInt("position");
				map.items.put(key, item);
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache file " + file, e);
		}
	}

	/**
	 * Writes the records to the file, through a temporary file so a failed write leaves the old one.
	 */
	synchronized void write(File file) throws IOException {
		final JSONObject json = new JSONObject();
		try {
			// Each record becomes an object with five fields under its URL key; the field names
			// must match the ones read() expects.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("status", item.status.name())
						.put("path", item.fileName).put("progress", item.progress).put("position", item.savedPosition));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		// The temporary file sits next to the target, for example audio_cache.dat.tmp, so the
		// rename stays within one folder.
		final File temp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		// renameTo returns false instead of throwing, so this check turns a failed replace into an
		// IOException.
		if (!temp.renameTo(file))
			throw new IOException("Can't replace " + file);
	}

	/**
	 * Takes over the other map's records, which are the newer ones; a record without a file keeps
	 * this map's file.
	 */
	void merge(AudioCacheMap other) {
		// A self-merge would change nothing and only fire the listener again for every record.
		if (other == null || other == this)
			return;
		final Map<String, CacheItem> others;
		// The other map's records are copied under its own lock, and that lock is released before
		// this map's lock is taken, so the two locks are never held together.
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				final CacheItem from = entry.getValue();
				// setPath runs first, so a file at this map's older path is deleted and reported;
				// an empty path from the other map leaves this map's path unchanged.
				if (from.fileName.length() > 0)
					setPath(entry.getKey(), from.fileName);
				final CacheItem item = itemFor(entry.getKey());
				// The values are copied into this map's own record rather than sharing the other
				// map's object, so a later change in one map does not reach the other.
				item.cached = from.cached;
				item.status = from.status;
				item.progress = from.progress;
				item.savedPosition = from.savedPosition;
				// Fires for every merged record, even one whose values were already equal.
				changed(entry.getKey(), item);
			}
		}
	}

	/**
	 * Gets the record or creates it; every setter goes through here, so setting any field for an
	 * unknown URL adds a record.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changed(String fromUri, CacheItem item) {
		if (statusListener != null)
			statusListener.onStatusChanged(fromUri, item.status);
	}

	synchronized boolean contains(String fromUri) {
		// A null URL counts as absent and is never passed to the map.
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * The record itself, or an empty one for an unknown URL.
	 */
	synchronized CacheItem getItem(String fromUri) {
		// Returns the live record, not a copy; changing it directly does not call the status
		// listener.
		final CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
		final CacheItem item = itemFor(fromUri);
		if (item.status != status) {
			item.status = status;
			changed(fromUri, item);
		}
	}

	synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	synchronized void setCached(String fromUri, boolean cached) {
		final CacheItem item = itemFor(fromUri);
		if (item.cached != cached) {
			item.cached = cached;
			changed(fromUri, item);
		}
	}

	/**
	 * The local file's path; "" when there is none.
	 */
	synchronized String getPath(String fromUri) {
		return getItem(fromUri).fileName;
	}

	/**
	 * A file at the path this one replaces is deleted.
	 */
	synchronized void setPath(String fromUri, String path) {
		final CacheItem item = itemFor(fromUri);
		final String old = item.fileName;
		// Setting the same path again changes nothing and notifies no one.
		if (!old.equals(path)) {
			item.fileName = path;
			final File oldFile = new File(old);
			// Only a file that exists at a non-empty old path is deleted. For example, moving from
			// x.mp3 to x-1.mp3 deletes x.mp3 and reports whether the delete succeeded.
			if (old.length() > 0 && oldFile.exists()) {
				final boolean deleted = oldFile.delete();
				if (deleteListener != null)
					deleteListener.onFileDeleted(fromUri, old, deleted);
			}
			// The listener is told after the path changes and gets the record's status, which may
			// itself be unchanged.
			changed(fromUri, item);
		}
	}

	synchronized void setProgress(String fromUri, int progress) {
		final CacheItem item = itemFor(fromUri);
		if (item.progress != progress) {
			item.progress = progress;
			changed(fromUri, item);
		}
	}

	synchronized void setSavedPosition(String fromUri, int positionMs) {
		final CacheItem item = itemFor(fromUri);
		if (item.savedPosition != positionMs) {
			item.savedPosition = positionMs;
			changed(fromUri, item);
		}
	}

	/**
	 * The folder of the downloaded files, in the app's part of the external storage.
	 */
	String getFolder() {
		// Built from the external storage root on every call; it reads no map state, which is why
		// it is not synchronized.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.CalviZa.sansinternet/files/audio_cache").getPath();
	}

	/**
	 * A path in the folder, named after the URL's file name, that no file and no other record uses.
	 */
	synchronized String generatePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// Every character other than a letter, a digit, a dot, an underscore or a hyphen becomes
		// an underscore; a URL with no last segment gets the name audio.
		name = name != null && name.length() > 0 ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
		final int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the base, so .mp3 has no extension and the number goes
		// after it; track.mp3 splits into track and .mp3.
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getFolder(), name);
		// Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, until neither an existing file
		// nor another URL's record uses the path; the URL's own record never blocks it.
		for (int n = 1; file.exists() || isUsed(file.getPath(), fromUri); n++)
			file = new File(getFolder(), base + "-" + n + extension);
		return file.getPath();
	}

	private boolean isUsed(String path, String fromUri) {
		// A linear scan of every record, run under the lock that generatePath holds.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(path))
				return true;
		return false;
	}
}
