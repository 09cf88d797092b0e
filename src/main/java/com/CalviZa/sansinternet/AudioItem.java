/*
 * Value type for one playlist track. Source, URL, title and description are set at construction,
 * while artist, album and year are filled in later. matches() defines which items count as the
 * same track, and the Parcelable code copies all seven fields in a fixed order.
 */
package com.CalviZa.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, as named in the AudioN_track_types arrays: "asset", "file" or
	 * "stream".
	 */
	enum Source {
		// A file in the app's assets, under the playlist's folder
		ASSET,
		// A remote file, played from the network or from the audio cache
		FILE,
		// A live stream
		STREAM;

		boolean isLive() {
			return this == STREAM;
		}
	}

	/**
	 * Its URL is empty and matches() is false whenever the item's own URL is empty, so this
	 * sentinel matches no item, not even itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(Source.FILE, "", "", "");

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in the order writeToParcel writes: source name, URL, title, description, then
			// artist, album and year; a change to one method has to be made in the other too.
			AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	final Source source;
	// The stream or file URL, or an asset's file name inside the playlist's folder; also the cache key
	final String url;
	String title;
	String description;
	String artist;
	String album;
	String year;

	AudioItem(Source source, String url, String title, String description) {
		this.source = source;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/**
	 * A sentinel that matches no real item.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null a gives false; matches() handles a null b.
		return a != null && a.matches(b);
	}

	/**
	 * The same track: same source, URL and title.
	 */
	boolean matches(AudioItem other) {
		// Description, artist, album and year are not compared, and TextUtils.equals lets two null
		// titles match.
		return other != null && url.length() > 0 && source == other.source && url.equals(other.url)
				&& TextUtils.equals(title, other.title);
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * Only a remote file can be downloaded into the audio cache.
	 */
	boolean isCacheable() {
		return source == Source.FILE;
	}

	/**
	 * An asset's URL is a name inside the app that a recipient cannot open, so it is not shared.
	 */
	boolean isShareable() {
		return source != Source.ASSET && url.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The source is written as its name, so createFromParcel can rebuild it with valueOf.
		out.writeString(source.name());
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
