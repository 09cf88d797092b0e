/*
 * Shared helpers for screen tests. host prepares static state and Robolectric shadows, then binds
 * the screen services. launch and awaitRows start an activity and settle until its list shows a
 * given row count. The menu helpers lay out the list, build a row's context menu and deliver a
 * chosen item. settle is the loop that moves work forward: it starts the services the host holds,
 * idles the main looper and sleeps briefly so worker threads can post results. host must be called
 * before launching, because it resets Broadcasts and the audio cache registration.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Brings a screen up as the app starts it, with the host running its services, and works it as a user does. */
class Screens {
	static final String P = "com.CalviZa.sansinternet.";

	/** A clean process state, mounted storage, and the host's media info: every track is a minute long. */
	static Host host() throws ReflectiveOperationException {
		Broadcasts.reset();
		AudioCacheService.registerMap(AudioService.CACHE_FILENAME, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives every file-descriptor source the same key, asset, so the media info provider below
		// covers players opened from descriptors.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// MediaInfo takes a duration of 60000 ms and a preparation delay of 0, for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = new Host();
		host.bindScreenServices();
		return host;
	}

	/** Starts the screen and waits until its playlist has the given number of rows. */
	static <A extends Activity> A launch(Class<A> type, Host host, int rows) {
		return launch(Robolectric.buildActivity(type), host, rows).get();
	}

	static <A extends Activity> ActivityController<A> launch(ActivityController<A> screen, Host host, int rows) {
		// setup takes the activity through create, start, resume and visible before the rows are
		// awaited.
		awaitRows(screen.setup().get(), host, rows);
		return screen;
	}

	static void awaitRows(Activity activity, Host host, int rows) {
		// The count must match exactly, so a list that is still short, or one with extra rows,
		// keeps settle waiting.
		settle(host, () -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == rows);
	}

	/**
	 * Refreshes the screen, opens an asset's track info while the manager expands, and turns the
	 * screen; returns the screen it is recreated as, with its playlist back.
	 */
	static <A extends Activity> A turnWhileAnAssetsInfoLoads(ActivityController<A> screen, Host host, Predicate<ContextWrapper> expanding) {
		screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// Waits until the caller's predicate reports expanding, so the track info opens
		// mid-expansion.
		settle(host, () -> expanding.test(screen.get()));
		select(screen.get(), 0, 6);
		screen.recreate();
		// Android shows the open loading dialog again here; Robolectric's recreate leaves it to the test.
		screen.get().showDialog(3);
		awaitRows(screen.get(), host, 5);
		return screen.get();
	}

	/** Runs the services the app starts and the main looper until done, while worker threads work. */
	static void settle(Host host, BooleanSupplier done) {
		// A 20-second deadline is checked on each pass; fail throws AssertionError, which ends the
		// loop.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!done.getAsBoolean()) {
				if (System.currentTimeMillis() > end)
					fail("The screen did not settle");
				host.startServices();
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			// One more pass after done holds runs any services and posts that the final step
			// triggered before returning.
			host.startServices();
			shadowOf(Looper.getMainLooper()).idle();
		}
		catch (ReflectiveOperationException | InterruptedException e) {
			// Checked exceptions from starting services or sleeping become AssertionError, so
			// callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static RecyclerView list(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	static List<String> rows(Activity activity) {
		RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			rows.add(((AudioItem) ((AudioListAdapter) adapter).getItem(i)).title);
		return rows;
	}

	/** The context menu a long press on the row opens. */
	static ContextMenu contextMenu(Activity activity, int position) {
		RecyclerView list = list(activity);
		// A measure spec of 0 is UNSPECIFIED; laying out at 1080 by 4000 pixels binds enough rows
		// that findViewHolderForAdapterPosition finds the row.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		assertNotNull("row " + position, row);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item of the group, or null if there is none; select turns null into a
	 * failed assertion.
	 */
	static MenuItem item(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	/** Long-presses the row and picks the item of the group. */
	static void select(Activity activity, int position, int group) {
		MenuItem item = item(contextMenu(activity, position), group);
		assertNotNull("group " + group + " on row " + position, item);
		// The item goes straight to the activity's handler, as a menu would deliver it on
		// selection.
		activity.onContextItemSelected(item);
	}
}
