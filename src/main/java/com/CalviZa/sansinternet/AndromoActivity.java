/*
 * Base screen: onCreate calls the subclass's setContentView hook before it looks up R.id.toolbar,
 * so a screen whose isToolbarEnabled returns true needs that view in its layout. The Up arrow
 * shows only when isParentReachable is true. Home then starts the first name from
 * getParentClassNamesArray that resolves to an activity of this package. onPostCreate passes the
 * primary colour to onToolbarSwatchReady and posts onDelayedAdLoad to the decor view, and skips
 * that call if the screen is finishing by then.
 */
package com.CalviZa.sansinternet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view and its toolbar, with Up
 * navigation to the parent screen when there is one, and calls the screen's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen's parent, named by getParentClassNamesArray, is a screen of this app.
	 */
	static class ParentChecker {
		/**
		 * Every theme of this app shows the Up button, so only the parent decides.
		 */
		boolean isReachable(Activity activity, String theme) {
			// The activity must be an AndromoActivity; the first resolvable name returns true, and
			// an empty array gives false.
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
				if (parentOf(activity, name) != null)
					return true;
			return false;
		}

		/**
		 * Returns null for the caller's own class, so a screen never counts as its own parent, and
		 * also for a class the package manager reports as unknown.
		 */
		static ComponentName parentOf(Activity activity, String name) {
			if (name.equals(activity.getClass().getName()))
				return null;
			final ComponentName parent = new ComponentName(activity, name);
			try {
				// The returned info is not used; only whether the lookup throws matters.
				activity.getPackageManager().getActivityInfo(parent, 0);
				return parent;
			}
			catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets the screen's content view.
	 */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	/**
	 * Called with the toolbar's colour and an accent colour for the screen's own controls; -1 means
	 * none.
	 */
	protected void onToolbarSwatchReady(int color, int accent) {
	}

	/**
	 * Called once the screen is up, when ads may load.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			if (getSupportActionBar() != null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own views exist now.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the window title and, when a toolbar is installed, the action bar title as well.
	 */
	void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(titleRes);
	}

	/**
	 * Finishes the options menu a screen has inflated. The app adds no items of its own to it.
	 */
	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Walks the same list as isReachable, so the arrow and its action agree; CLEAR_TOP
			// removes the activities above an existing parent instance, and finish closes this
			// screen.
			for (String name : getParentClassNamesArray()) {
				final ComponentName parent = ParentChecker.parentOf(this, name);
				if (parent != null) {
					startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				}
			}
		}
		// Other items, and Home with no resolvable parent, go to the framework.
		return super.onOptionsItemSelected(item);
	}
}
