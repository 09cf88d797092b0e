/*
 * Measures an ImageView so that its drawable keeps its intrinsic proportions, using layout
 * attributes read once in the constructor. onMeasure first works out the room for content: the
 * spec sizes less padding, optionally capped by a fraction of a named ancestor's size. It then
 * hands exact specs, derived from the drawable, to ImageView's own measuring. When there is no
 * drawable, no adjust bit is set, or a needed intrinsic size is not positive, the incoming specs
 * pass through unchanged.
 */
package com.CalviZa.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int relativeToId;
	/**
	 * Fractions of the relativeTo ancestor's size. Both default to 1.0, and when both stay at 1.0
	 * the ancestor is never looked up.
	 */
	private final double widthRatio, heightRatio;
	private final boolean adjustHeight;
	private final boolean adjustWidth;

	 public AspectRatioImageView(Context context, AttributeSet attrs) {
	     this(context, attrs, 0);
	 }

	public AspectRatioImageView(
	     Context context,
	     AttributeSet attrs,
	     int defStyle)
	 {
	    super(context, attrs, defStyle);
	    TypedArray a = context.obtainStyledAttributes(
	        attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // The adjust attribute is a bit set: 1 adjusts height, 2 adjusts width, 3 does both. The default 0
	    // adjusts nothing.
	    this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust,
	        0) & 1) == 1;
	    this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust,
	        0) & 2) == 2;
	    // -1 when the attribute is unset, which turns the ancestor cap off.
	    this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
	    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    a.recycle();
	 }

	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		 int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		 int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		 int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		 final int paddingX = getPaddingLeft() + getPaddingRight();
		 final int paddingY = getPaddingTop() + getPaddingBottom();
		 // Room for the image itself: the spec size in whatever mode, less padding.
		 double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		 double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		 if (this.relativeToId != -1) {
			 if ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)) {
				 // Walks up from the direct parent and stops at the first ancestor whose id
				 // matches. If none matches, the loop ends at a null parent and the limits stay as
				 // they were.
				 View relativeToView = (View)getParent();

				 while (relativeToView != null) {
					if (relativeToView.getId() == this.relativeToId) {
						ViewGroup.LayoutParams layoutParams = relativeToView.getLayoutParams();

						if (layoutParams != null) {
							// A positive fixed layout width wins over the measured one.
							// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
							// measured width. E.g. width 400, ratio 0.5 and padding 20 give a cap
							// of 180.
							double relativeToWidth = (layoutParams.width > 0)? layoutParams.width : relativeToView.getMeasuredWidth();
							double relativeToHeight = 0;
							double widthRatioSize = ((relativeToWidth * widthRatio) - paddingX);
							double heightRatioSize = 0;

							if (layoutParams.height > 0) {
								relativeToHeight = layoutParams.height;
								heightRatioSize = ((relativeToHeight * heightRatio) - paddingY);
							} else {
								relativeToHeight = relativeToView.getMeasuredHeight();
								heightRatioSize = ((relativeToHeight * heightRatio) - paddingY);
							}

							// The ratio size can only lower a limit, and a non-positive result is
							// ignored.
							if ((widthRatioSize > 0.0) && (maxWidth > widthRatioSize)) {
								maxWidth = widthRatioSize;
							}

							if ((heightRatioSize > 0.0) && (maxHeight > heightRatioSize)) {
								maxHeight = heightRatioSize;
							}
						}

						// Stops at the matched ancestor even when it has no layout params.
						break;
					}

					relativeToView = (View)relativeToView.getParent();
				}
	        }
		}

		 Drawable d = getDrawable();

		 if (d != null) {
			 if (this.adjustHeight && this.adjustWidth) {
				double drawableWidth = d.getIntrinsicWidth();
				double drawableHeight = d.getIntrinsicHeight();

				if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
					// Scales uniformly by the smaller factor so the image fits both limits. E.g.
					// room of 300x200 and a 100x50 drawable give factors 3 and 4, so 3 is used,
					// for exact specs of 300x150 plus padding. Adding 0.5 before the int cast
					// rounds to the nearest pixel.
					final double widthRatio = Math.abs(maxWidth / drawableWidth);
					final double heightRatio = Math.abs(maxHeight / drawableHeight);
					final double ratio = Math.min(widthRatio, heightRatio);
					super.onMeasure(MeasureSpec.makeMeasureSpec(
						((int)((drawableWidth * ratio) + 0.5) + paddingX),
						MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
						((int)((drawableHeight * ratio) + 0.5) + paddingY),
						MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			 } else if (this.adjustHeight) {
				double drawableWidth = d.getIntrinsicWidth();

				// Intrinsic sizes are -1 for drawables without one, so the positive check guards
				// the division. E.g. room width 200 and a 400x300 drawable give 200*300/400 = 150
				// plus vertical padding, while the width spec passes on as given.
				if (drawableWidth > 0.0) {
					// keep width, adjust height
					double drawableHeight = d.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
						((int)(((maxWidth * drawableHeight) / drawableWidth) + 0.5) + paddingY),
						MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			 } else if (this.adjustWidth) {
				// keep height, adjust width
				double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight > 0.0) {
					double drawableWidth = d.getIntrinsicWidth();
					// Mirror of the height case: a 400x300 drawable in 150 of height gets a width
					// of 150*400/300 = 200 plus horizontal padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
						((int)(((maxHeight * drawableWidth) / drawableHeight) + 0.5) + paddingX),
						MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			 } else {
				 // nothing to adjust
				 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			 }
		 } else {
			 // no image, don't worry about aspect ratio then
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		 }
	}
}
