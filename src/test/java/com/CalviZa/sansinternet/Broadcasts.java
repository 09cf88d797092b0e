/*
 * Collects the local broadcasts whose actions it was built with into a list. await idles the main
 * looper until enough have come, because local broadcasts sent from worker threads are delivered
 * there. reset clears the process-wide manager between tests.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, and waits for them while worker threads run. */
class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Intents sent with CATEGORY_DEFAULT match through this category, and intents with no
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	/**
	 * The support library keeps one LocalBroadcastManager for the process, which outlives a test;
	 * a new one keeps the receivers of earlier tests' services away.
	 */
	static void reset() throws ReflectiveOperationException {
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// With the field set to null, the next getInstance call builds a new manager.
		instance.set(null, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Runs the main looper until the n-th broadcast (counting from 1) has come, and returns it. */
	Intent await(int n) {
		// A 20 s limit fails the test with the broadcasts received so far, instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (received.size() < n) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("Only " + received.size() + " of " + n + " broadcasts came: " + received);
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Earlier broadcasts stay in the list, so n counts from the start of the test.
		return received.get(n - 1);
	}

	/** The actions received so far, without the common prefix. */
	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}
}
