package com.CalviZa.sansinternet;

/**
 * The styleable attribute sets that the app's custom views read by index.
 */
final class StyledAttributes {
	static final class Styleable {
		// adjust, heightRatio, relativeTo, widthRatio: the indexes AspectRatioImageView reads.
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
