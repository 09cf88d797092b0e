/*
 * Keeps the ad area hidden: show empties the given container and sets it GONE so it takes no
 * layout space, and skips a null container; nothing is ever loaded.
 */
package com.CalviZa.sansinternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app carries no ad SDK, so this shows no ad and leaves the ad
 * container empty.
 */
public class AdLoader {
	static void show(Activity activity, LinearLayout adContainer) {
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing was loaded, so there is nothing to reset.
	 */
	static void reset() {
	}
}
