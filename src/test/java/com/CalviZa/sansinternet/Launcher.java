/*
 * Starts every launcher activity of the package as a launcher would, while one LocalServer answers
 * each screen's podcast feed at a URL made from the activity's simple name. For each screen,
 * Screens.settle runs services and the main looper until the list passes three rows. The list is
 * then laid out, its rows are printed, and the decor view is saved as a PNG. Screens.host must run
 * first, since it resets shared state and binds the services the screens use.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start in Robolectric, its host here: brings up each launcher entry as a launcher does,
 * prints its title and rows, and draws it to target/NAME.png. A LocalServer stands in for the
 * network, serving each screen's podcast feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
	@Test
	public void start() throws Exception {
		Host host = Screens.host();
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		assertFalse(entries.isEmpty());
		try (LocalServer network = new LocalServer()) {
			for (ResolveInfo entry : entries) {
				// Simple class name: for example, x.y.Audio552552 gives Audio552552, which makes
				// both the feed path audio552552/podcast.xml and the PNG name.
				String name = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1);
				network.feed("http://media.sansinternet.example/" + name.toLowerCase() + "/podcast.xml");
				Intent launch = new Intent(main).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
				RecyclerView list = Screens.list(screen);
				// Waiting for more than three rows gives the feed's episodes time to arrive;
				// settle fails the test after 20 seconds.
				Screens.settle(host, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
				// Re-measures at the current bounds, so the rows bound while settling are laid out
				// before drawing.
				list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
				list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
				System.out.println(screen.getTitle());
				for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
					AudioItem item = (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i);
					System.out.println("  " + (i + 1) + ". " + item.title + "  <" + item.url + ">");
				}
				View window = screen.getWindow().getDecorView();
				// The bitmap takes the decor view's size, which the w360dp-h640dp qualifier sets.
				Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(picture));
				try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
					assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
				}
			}
		}
	}
}
