/*
 * Names the app as the source for share text, using its label string resource when there is one.
 */
package com.CalviZa.sansinternet;

import android.content.Context;

/**
 * The name of where the audio comes from, for the "listening to" share text: the app's own label.
 */
public class SourceNames {
	/**
	 * The string resource of the source's name.
	 */
	static int getSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getSourceName(Context context, int sourceId) {
		// labelRes is 0 when the label is not a string resource, so the package manager's label is
		// used instead.
		return sourceId > 0 ? context.getString(sourceId) : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
