/*
 * Reads which player type the user picked from the app's default shared preferences.
 */
package com.CalviZa.sansinternet;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast playback preferences.
 */
public class PodcastPreferences {
	/**
	 * With no stored value this falls back to STREAM; a stored string that names no PlayerType
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
