/*
 * Parses a Shoutcast status page into listener counts, status, bitrate and stream title, and
 * formats those figures as the lines the track info dialog shows. A parse failure throws, while
 * empty() supplies a shared placeholder that holds zeros and an empty name.
 */
package com.CalviZa.sansinternet;

import android.content.Context;

/**
 * A live stream's Shoutcast status, as its /7.html page gives it.
 */
public class ShoutcastInfo {
	/**
	 * A single shared instance, so identity checks against empty() work.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	// 0 means offline
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	// kbit/s
	int bitrate;
	private String streamName = "";

	/**
	 * The one "no station data" value; callers compare it by identity.
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads the page's comma-separated fields: current listeners, status, peak listeners, max
	 * listeners, unique listeners, bitrate and the stream's current title, which may hold commas.
	 */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped first, e.g. "<body>7,1,9,50,5,64,Night Song</body>" leaves
		// "7,1,9,50,5,64,Night Song"; the limit of 7 keeps any commas in the title inside the last
		// field.
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page without six fields throws the same exception type as a non-numeric field does, so
		// callers catch only NumberFormatException.
		if (fields.length < 6)
			throw new NumberFormatException("Not a Shoutcast status page");
		final ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.status = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		// A page with exactly six fields has no title, so the name stays empty.
		info.streamName = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}

	String getStreamName() {
		return streamName;
	}

	/**
	 * The status lines that the track info dialog shows.
	 */
	String describe(Context context) {
		final String newLine = System.getProperty("line.separator");
		// Any status other than 0 reads as online. The current-listeners line takes two figures,
		// e.g. 7 and 5 become "7 listeners now, 5 unique".
		return context.getString(status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine
				+ context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newLine
				+ context.getString(R.string.metadata_peak_listeners, peakListeners) + newLine
				+ context.getString(R.string.metadata_max_listeners, maxListeners) + newLine
				+ context.getString(R.string.metadata_bitrate, bitrate);
	}
}
