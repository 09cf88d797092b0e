/*
 * Resolves theme attributes to resource ids and colours, builds standalone themes from styles and
 * derives an accent colour at half opacity.
 */
package com.CalviZa.sansinternet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the activity's theme attributes.
 */
public class ThemeUtils {
	/**
	 * The resource a theme attribute points to, or 0.
	 */
	static int resolveAttrRes(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// resolveRefs is true so references are followed to the final resource; 0 tells callers
		// the attribute was not found.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme resolveTheme(Context context, int themeRes) {
		// A new theme built from the app's resources, so applying the style leaves the context's
		// own theme unchanged.
		final Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	static int primaryColorOf(Resources.Theme theme) {
		final TypedValue value = new TypedValue();
		// White stands in when the theme defines no colorPrimary.
		return theme.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : Color.WHITE;
	}

	/**
	 * The inactive variant of an accent colour: half as opaque.
	 */
	static int adjustAccent(Resources.Theme theme, int color) {
		// Keeps the RGB bits and halves only the alpha, e.g. 0xFF3F51B5 becomes 0x7F3F51B5, since
		// 255 / 2 is 127.
		return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
	}

	static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// Black stands in when the attribute does not resolve.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
	}
}
