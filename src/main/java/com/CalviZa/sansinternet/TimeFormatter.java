/*
 * Turns a millisecond count into minutes and seconds for the player's time labels.
 */
package com.CalviZa.sansinternet;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss", e.g. 75000 as "1:15".
 */
public class TimeFormatter {
	static String format(int millis) {
		// Negative times show as "0:00", and minutes never roll over into hours, e.g. 3723000
		// gives "62:03".
		final int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
