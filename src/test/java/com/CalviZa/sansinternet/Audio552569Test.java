/*
 * Robolectric tests that open the Audio552569 screen through a shared Host and drive it the way a
 * user would. They cover reloading its list when the feed is gone, row clicks that start
 * AudioService, a permission dialog that opens the write-settings page, a tag dialog, an autoplay
 * extra, a rotation during a refresh, and context choices on the playing track. Each test gets a
 * fresh Host and a LocalServer that serves the feed, and the server is closed afterwards. The
 * player is the Host's single live AudioService, so the test reads the same instance the screen is
 * bound to.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Arrays;

/** The Audio552569 screen as the app starts it, for the jobs where its code differs from Audio552552's. */
@RunWith(RobolectricTestRunner.class)
public class Audio552569Test {
	private static final String FEED = "http://media.sansinternet.example/audio552569/podcast.xml";
	private static final String SHOW = "http://media.sansinternet.example/audio552569/evening-show.mp3";
	private Host host;
	private LocalServer server;
	private AudioService player;

	@Before
	public void setUp() throws Exception {
		host = Screens.host();
		// Host.service keeps one instance per class, so this is the same AudioService the screen
		// plays through.
		player = host.service(AudioService.class);
		server = new LocalServer().feed(FEED);
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void itsManagerExpandsThenLoadsItsPlaylist() {
		Screens.launch(Audio552569.class, host, 5);
		// Expanding again could no longer fetch the feed: the second screen loads the saved file.
		server.answer(FEED, 404, "text/plain", "gone");
		Audio552569 again = Screens.launch(Audio552569.class, host, 5);
		// The rows must match exactly, order included, so any change in how the saved file is read
		// back or ordered fails here.
		assertEquals(Arrays.asList("Evening station tone", "Evening show", "Evening live radio", "Episode 1", "Episode 2"), Screens.rows(again));
	}

	@Test
	public void thePlayersBroadcastsReachIt() {
		Audio552569 screen = Screens.launch(Audio552569.class, host, 5);
		// Position 1 is the second row; the later asserts expect it to hold the track titled
		// "Evening show".
		Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		Screens.settle(host, player::isPlaying);
		// The title, the visible pause button and the row's "Playing" state only change on the
		// screen if the player's broadcasts reach it.
		assertEquals("Evening show", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", ((TextView) Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state)).getText().toString());
	}

	@Test
	public void theWriteSettingsScreenOpensForThisApp() {
		Audio552569 screen = Screens.launch(Audio552569.class, host, 5);
		// Marking the write-settings operation as errored for this uid and package makes the
		// screen see the permission as missing, so its choice shows a dialog first.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		Screens.select(screen, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle(host, () -> true);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		// The positive button must start the system's manage-write-settings page with a package
		// URI for this app.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.CalviZa.sansinternet", settings.getDataString());
	}

	@Test
	public void trackInfoShowsTheTags() {
		Audio552569 screen = Screens.launch(Audio552569.class, host, 5);
		// Metadata is keyed on a descriptor-based data source at offset 0, the form the screen's
		// asset is opened in.
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Eve");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
		Screens.select(screen, 0, 6);
		// The dialog may not exist yet when the selection returns, so the test waits until the
		// latest dialog is a showing AlertDialog before reading it.
		Screens.settle(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Eve", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2025", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album was registered, so the album field must be hidden rather than shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void aRequestedTrackPlaysOnceThePlaylistIsExpanded() {
		// The extra asks for track 1 at launch; the screen must wait until the playlist is
		// expanded before playing it, or the wrong item or none would play.
		Screens.launch(Robolectric.buildActivity(Audio552569.class, new Intent(RuntimeEnvironment.getApplication(), Audio552569.class).putExtra("AutoPlayTrack", 1)), host, 5);
		Screens.settle(host, player::isPlaying);
		assertEquals("Evening show", player.getCurrentItem().title);
	}

	@Test
	public void turningTheScreenWhileAnAssetsInfoLoadsDuringARefresh() {
		ActivityController<Audio552569> screen = Screens.launch(Robolectric.buildActivity(Audio552569.class), host, 5);
		// A 3 s delay on the server keeps the refresh running while the screen is turned.
		server.delay(3000);
		Audio552569 turned = Screens.turnWhileAnAssetsInfoLoads(screen, host, Audio552569_PlaylistManager::isExpanding);
		// The new screen, not the destroyed one, must show the failure toast.
		assertEquals(turned.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseStopAndReplayActOnlyOnTheCurrentTrack() {
		Audio552569 screen = Screens.launch(Audio552569.class, host, 5);
		AudioCacheService cache = host.service(AudioCacheService.class);
		Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		Screens.settle(host, player::isPlaying);
		// The position is set to 30 s both in the player and in the cache record, so a later reset
		// to the start can be seen in both.
		player.seekTo(30000);
		cache.setSavedPosition(SHOW, 30000);
		// A hand-built context item with group 17 and id 0 goes straight to onContextItemSelected;
		// playback must go on, so it must not act on the current track, although the later select
		// that stops playback uses the same value 17.
		RoboMenuItem stopOther = new RoboMenuItem(0);
		stopOther.setGroupId(17);
		screen.onContextItemSelected(stopOther);
		Screens.settle(host, () -> true);
		assertTrue(player.isPlaying());
		Screens.select(screen, 1, 18);
		// This selection must bring the position back under 1 s and clear the saved position to 0.
		Screens.settle(host, () -> player.getPosition() < 1000);
		assertEquals(0, cache.getItem(SHOW).savedPosition);
		Screens.select(screen, 1, 16);
		Screens.settle(host, player::isPaused);
		Screens.select(screen, 1, 17);
		Screens.settle(host, () -> player.getPlaybackState() == AudioService.PlaybackState.Stopped);
	}
}
