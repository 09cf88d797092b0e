/*
 * Measures an AspectRatioImageView built from attribute sets around a 200x100 drawable, so every
 * expected size follows the 2:1 ratio. Together the tests cover height from width, width from
 * height, both under one scale, a width cap taken from a named ancestor, and a view with no
 * drawable.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Each test instance gets its own started activity to build views in.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view in a parent, with the given attrs and a 200x100 drawable unless drawable is false. */
	private AspectRatioImageView view(String adjust, String widthRatio, boolean drawable) {
		// relativeTo is only added along with widthRatio, and it names the id that
		// namedAncestorCapsTheWidth gives to its ancestor.
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null)
			builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeTo, "@android:id/content");
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		if (drawable) {
			ShapeDrawable d = new ShapeDrawable();
			d.setIntrinsicWidth(200);
			d.setIntrinsicHeight(100);
			view.setImageDrawable(d);
		}
		// Gives the view a parent, which namedAncestorCapsTheWidth then moves under the ancestor.
		new FrameLayout(activity).addView(view);
		return view;
	}

	/**
	 * Both dimensions get the same mode.
	 */
	private static void measure(AspectRatioImageView view, int mode, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
	}

	@Test
	public void heightFollowsWidth() {
		AspectRatioImageView view = view("height", null, true);
		// The exact width of 300 decides, so the height is 300 / 2 = 150 and the offered 40 is
		// ignored.
		measure(view, MeasureSpec.EXACTLY, 300, 40);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		AspectRatioImageView view = view("width", null, true);
		// The height of 30 decides, giving a width of 30 * 2 = 60.
		measure(view, MeasureSpec.EXACTLY, 40, 30);
		assertEquals(60, view.getMeasuredWidth());
		assertEquals(30, view.getMeasuredHeight());
	}

	@Test
	public void bothFitOneScale() {
		AspectRatioImageView view = view("height|width", null, true);
		// Within a 300x300 limit, 300 wide by 150 high fits both limits at one scale.
		measure(view, MeasureSpec.AT_MOST, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheWidth() {
		AspectRatioImageView view = view("height|width", "0.5", true);
		view.setPadding(10, 0, 10, 0);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		// The view's parent gets 100x100, but the cap uses the 400-wide ancestor.
		ancestor.addView((FrameLayout) view.getParent(), new ViewGroup.LayoutParams(100, 100));
		// The ancestor's layout width of 400 is the figure the cap takes in the arithmetic below.
		new FrameLayout(activity).addView(ancestor, new ViewGroup.LayoutParams(400, 1000));
		measure(view, MeasureSpec.AT_MOST, 300, 300);
		// 400 x 0.5 - 20 = 180 wide for the drawable, so 180x90 plus the padding.
		assertEquals(200, view.getMeasuredWidth());
		// 180 / 2 = 90; there is no vertical padding to add.
		assertEquals(90, view.getMeasuredHeight());
	}

	@Test
	public void noDrawableMeasuresAsAnImageView() {
		AspectRatioImageView view = view("height|width", null, false);
		measure(view, MeasureSpec.AT_MOST, 300, 300);
		// Without a drawable there is no intrinsic size, so the view measures to 0x0 even with 300
		// available.
		assertEquals(0, view.getMeasuredWidth());
		assertEquals(0, view.getMeasuredHeight());
	}
}
