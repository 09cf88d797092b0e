/*
 * Runs the same scenarios on both screens, each through its own launch path, with a local server
 * feeding a podcast per screen and the host running the services. The screens are driven through
 * the Screens helpers, which wait until a condition holds, so each check follows the app's
 * background work.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The Audio552080 and Audio552770 screens as the app starts them, each through its own code. */
@RunWith(RobolectricTestRunner.class)
public class Audio552080AndAudio552770Test {
	/**
	 * Each test body loops over both screens.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio552080.class, Audio552770.class);
	private Host host;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Feeds are set up before any launch, so the first playlist load finds them.
		host = Screens.host();
		server = new LocalServer();
		for (Class<? extends Activity> screen : SCREENS)
			server.feed(feed(screen));
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static String feed(Class<? extends Activity> screen) {
		// The address comes from the lowercased class name, e.g. Audio552080 gives
		// ".../audio552080/podcast.xml".
		return "http://media.sansinternet.example/" + screen.getSimpleName().toLowerCase() + "/podcast.xml";
	}

	private static String url(Activity screen, int row) {
		return ((AudioItem) ((AudioListAdapter) Screens.list(screen).getAdapter()).getItem(row)).url;
	}

	/** Picks Track info on the row and waits for the track info dialog. */
	private View trackInfo(Activity screen, int row) {
		// Context menu item 6 is Track info.
		Screens.select(screen, row, 6);
		Screens.settle(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		// Dismissing here means the next call waits for a new dialog rather than finding this one
		// still showing; the returned views stay readable.
		ShadowDialog.getLatestDialog().dismiss();
		return info;
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// A hidden field reads as "", so a missing tag and a hidden one compare equal.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void thePlaylistAppearsThroughItsManagerAndAgainAfterRefresh() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = Screens.launch(type, host, 5);
			// Before the refresh the list holds three fixed rows and two feed episodes, so
			// "Episode 2" sits at row 4.
			assertEquals("Episode 2", Screens.rows(screen).get(4));
			server.answer(feed(type), 200, "application/rss+xml",
					"<rss><channel><item><title>Episode 3</title><enclosure url=\"http://media.sansinternet.example/e3.mp3\"/></item></channel></rss>");
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			// The new feed has one item, so the refreshed list has 3 + 1 = 4 rows, with "Episode
			// 3" at row 3.
			Screens.settle(host, () -> Screens.list(screen).getAdapter().getItemCount() == 4);
			assertEquals("Episode 3", Screens.rows(screen).get(3));
		}
	}

	@Test
	public void aTapPlaysTheRow() {
		AudioService player = host.service(AudioService.class);
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = Screens.launch(type, host, 5);
			Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
			// Waits until the player is playing the exact URL of row 1.
			Screens.settle(host, () -> player.isPlaying() && player.getCurrentItem().url.equals(url(screen, 1)));
		}
	}

	@Test
	public void trackInfoOfAStreamShowsTheStation() {
		// Answered once, before the loop, so both screens read the same station page.
		server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html", "<body>7,1,9,50,5,64,Night Song</body>");
		for (Class<? extends Activity> type : SCREENS) {
			View info = trackInfo(Screens.launch(type, host, 5), 2);
			// The dialog shows the row's title, a blank line, then the stream's title from the
			// page.
			assertEquals(true, text(info, R.id.title_text).endsWith("\n\nNight Song"));
			// Fields 7,1,9,50,5,64 become these lines: status 1 reads Online, then current and
			// unique listeners, peak, maximum and bitrate.
			assertEquals("Online\n7 listeners now, 5 unique\nPeak: 9 listeners\nMaximum: 50 listeners\n64 kbit/s", text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void anUnreachableStationShowsTheTitleAndIsNotAskedAgain() {
		for (Class<? extends Activity> type : SCREENS) {
			// Set again for each screen, so both start from an unparseable page.
			server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html", "not a status page");
			Activity screen = Screens.launch(type, host, 5);
			String title = Screens.rows(screen).get(2);
			assertEquals(title, text(trackInfo(screen, 2), R.id.title_text));
			// A valid page now, yet the same title only: the failed station is not queried a
			// second time.
			server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html", "1,1,1,1,1,1,Song");
			assertEquals(title, text(trackInfo(screen, 2), R.id.title_text));
		}
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		// Tags are registered for a FileDescriptor source with offset and length 0; the asset
		// row's lookup has to hit this key for "Sam" to show.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sam");
		for (Class<? extends Activity> type : SCREENS) {
			View info = trackInfo(Screens.launch(type, host, 5), 0);
			assertEquals("Sam", text(info, R.id.artist_text));
			// No album is registered, so the field is hidden.
			assertEquals("", text(info, R.id.album_text));
		}
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = Screens.launch(type, host, 5);
			// Keyed by row 1's URL and an empty header map, the same pair RemoteInfoTask passes to
			// setDataSource.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url(screen, 1), new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_ALBUM, "Weeknights");
			View info = trackInfo(screen, 1);
			assertEquals("Weeknights", text(info, R.id.album_text));
			// A file row has no station part, so the title is just the row text.
			assertEquals(Screens.rows(screen).get(1), text(info, R.id.title_text));
		}
	}

	@Test
	public void withNothingToLookUpTheWaitEndsInAToast() {
		for (Class<? extends Activity> type : SCREENS) {
			Activity screen = Screens.launch(type, host, 5);
			// Dialog 3 is shown with no track to look up, so it has to give up with a toast.
			screen.showDialog(3);
			Screens.settle(host, () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
			// Reset so that the second screen's toast is seen fresh and not left over from the
			// first.
			ShadowToast.reset();
		}
	}
}
