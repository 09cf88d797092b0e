/*
 * Exercises the Audio552552 screen end to end against one local feed, with the host running the
 * player, cache and ringtone services. The tests cover the expanded playlist, playback controls,
 * shuffle and repeat, seeking, the track info dialog for streams, assets and remote files,
 * auto-play from an intent, a rotation during loading, and the context menu's ringtone, share,
 * download, cancel and delete items, plus how cached downloads survive a sync.
 */
package com.CalviZa.sansinternet;

import static com.CalviZa.sansinternet.Screens.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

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

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/** The Audio552552 screen as the app starts it, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio552552Test {
	private static final String FEED = "http://media.sansinternet.example/audio552552/podcast.xml";
	private Host host;
	private LocalServer server;
	private AudioService player;
	private Audio552552 screen;

	@Before
	public void setUp() throws Exception {
		host = Screens.host();
		// Taken from the host before launch, so the tests watch the same service instance the
		// screen binds to.
		player = host.service(AudioService.class);
		server = new LocalServer().feed(FEED);
	}

	private void launch() {
		screen = Screens.launch(Audio552552.class, host, 5);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void thePlaylistAppearsExpanded() {
		launch();
		assertEquals("Morning", screen.getTitle().toString());
		// The three fixed rows come before the feed's two episodes.
		assertEquals(Arrays.asList("Morning station tone", "Morning show", "Morning live radio", "Episode 1", "Episode 2"), Screens.rows(screen));
	}

	@Test
	public void aTapPlaysTheRow() {
		launch();
		Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		Screens.settle(host, player::isPlaying);
		assertEquals("Morning show", player.getCurrentItem().title);
		assertEquals("Morning show", text(R.id.track_title));
		// The pause button shows while playing.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseNextAndPrevious() {
		launch();
		// Play with nothing chosen starts at row 0.
		screen.findViewById(R.id.play).performClick();
		Screens.settle(host, player::isPlaying);
		assertEquals("Morning station tone", player.getCurrentItem().title);
		screen.findViewById(R.id.pause).performClick();
		Screens.settle(host, player::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		Screens.settle(host, player::isPlaying);
		assertEquals("Morning show", player.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		// Both conditions are checked together, so the wait lasts until the previous track is
		// actually playing.
		Screens.settle(host, () -> player.isPlaying() && player.getCurrentItem().title.equals("Morning station tone"));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
		launch();
		// The indicators step through modes and announce each one with a toast, while the menu
		// items set a mode directly.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		// Only repeat mode is checked in preferences, where it is stored under its enum name.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void dragTheSeekBarToSeek() {
		launch();
		Screens.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		Screens.settle(host, player::isPlaying);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 30000 ms; the label then shows 30000 / 1000 = 30 s
		// as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Screens.settle(host, () -> "0:30".equals(text(R.id.time_current)));
		assertEquals(30000, player.getPosition());
	}

	/** Picks Track info on the row and waits for the track info dialog. */
	private View trackInfo(int position) {
		// Context menu item 6 is Track info.
		Screens.select(screen, position, 6);
		Screens.settle(host, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		// The dialog is left open here, so a test that calls this twice has to dismiss it in
		// between.
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void trackInfoOfAStreamShowsTheStation() {
		launch();
		server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html",
				"<html><body>3,1,10,100,2,128,The Morning Song</body></html>");
		View info = trackInfo(2);
		assertEquals("Morning live radio\n\nThe Morning Song", text(info, R.id.title_text));
		assertEquals("Online\n3 listeners now, 2 unique\nPeak: 10 listeners\nMaximum: 100 listeners\n128 kbit/s", text(info, R.id.shoutcast_text));
	}

	@Test
	public void anUnreachableStationShowsTheTitleAndIsNotAskedAgain() {
		launch();
		// The page has too few comma fields, so parsing fails and the station lines stay hidden.
		server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html", "no status here");
		View info = trackInfo(2);
		assertEquals("Morning live radio", text(info, R.id.title_text));
		assertEquals("", text(info, R.id.shoutcast_text));
		// Without this, the next wait would find the old dialog still showing.
		ShadowDialog.getLatestDialog().dismiss();
		// Even a valid page leaves the title unchanged: the station is not asked again.
		server.answer("http://stream.sansinternet.example:8000/7.html", 200, "text/html", "3,1,10,100,2,128,Song");
		assertEquals("Morning live radio", text(trackInfo(2), R.id.title_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() {
		launch();
		// Same FileDescriptor key as the asset test for the other screens.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		View info = trackInfo(0);
		assertEquals("Morning station tone", text(info, R.id.title_text));
		assertEquals("Ann", text(info, R.id.artist_text));
		assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() {
		launch();
		String url = "http://media.sansinternet.example/audio552552/morning-show.mp3";
		// Registered under the URL and empty header map that RemoteInfoTask uses; artist is never
		// registered, so it reads "" below.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		View info = trackInfo(1);
		assertEquals("Mornings", text(info, R.id.album_text));
		assertEquals("2026", text(info, R.id.year_text));
		assertEquals("", text(info, R.id.artist_text));
	}

	@Test
	public void aRequestedTrackPlaysOnceThePlaylistIsExpanded() {
		// The AutoPlayTrack extra of 1 plays row 1 once the playlist has expanded.
		Screens.launch(Robolectric.buildActivity(Audio552552.class, new Intent(RuntimeEnvironment.getApplication(), Audio552552.class).putExtra("AutoPlayTrack", 1)), host, 5);
		Screens.settle(host, player::isPlaying);
		assertEquals("Morning show", player.getCurrentItem().title);
	}

	@Test
	public void turningTheScreenWhileAnAssetsInfoLoadsDuringARefresh() {
		ActivityController<Audio552552> controller = Screens.launch(Robolectric.buildActivity(Audio552552.class), host, 5);
		// Delaying server answers by 3000 ms keeps the refresh expanding while the asset's info
		// loads, and the screen is turned during that window.
		server.delay(3000);
		Audio552552 turned = Screens.turnWhileAnAssetsInfoLoads(controller, host, Audio552552_PlaylistManager::isExpanding);
		assertEquals(turned.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtone() throws Exception {
		launch();
		// The permission is granted before picking item 1, which runs SetRingtoneService.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Broadcasts result = new Broadcasts(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
		Screens.select(screen, 0, 1);
		Screens.settle(host, () -> !result.received.isEmpty());
		// The error message is the assertion's text, so a failure shows why the service broadcast
		// ERROR.
		assertEquals(result.received.get(0).getStringExtra(P + "SetRingtoneService.ERROR_MESSAGE"), P + "SetRingtoneService.RINGTONE_SET", result.received.get(0).getAction());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
		// Reading through the default ringtone URI shows that the default was set to the inserted
		// row and that bytes were copied into it.
		try (InputStream in = screen.getContentResolver().openInputStream(ringtone)) {
			assertEquals(4044, in.available());
		}
	}

	@Test
	public void shareTheRow() {
		launch();
		Screens.select(screen, 1, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to", the title and the track URL.
		assertEquals("Listening to Morning show http://media.sansinternet.example/audio552552/morning-show.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadThenDeleteFromTheContextMenu() {
		launch();
		String url = "http://media.sansinternet.example/audio552552/morning-show.mp3";
		server.answer(url, 200, "audio/mpeg", "ID3 morning show");
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Item 12 starts the download and item 19 deletes it.
		Screens.select(screen, 1, 12);
		Screens.settle(host, () -> cache.isCached(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		Screens.select(screen, 1, 19);
		Screens.settle(host, () -> !cache.isCached(url));
		assertFalse(file.exists());
	}

	@Test
	public void cancelADownloadFromTheContextMenu() {
		launch();
		String url = "http://media.sansinternet.example/audio552552/morning-show.mp3";
		// The 500 ms delay keeps the download running long enough for item 13 to cancel it.
		server.answer(url, 200, "audio/mpeg", "ID3 morning show").delay(500);
		AudioCacheService cache = host.service(AudioCacheService.class);
		Screens.select(screen, 1, 12);
		Screens.select(screen, 1, 13);
		Screens.settle(host, () -> cache.getItem(url).status == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void theCacheSyncKeepsDownloadsWhoseFilesAreThere() throws Exception {
		String show = "http://media.sansinternet.example/audio552552/morning-show.mp3", episode = LocalServer.episode(FEED, 1);
		// Two downloads with real temp files, only one marked cached, registered under the
		// player's cache file name before launch so the service uses this map.
		AudioCacheMap shared = new AudioCacheMap(null);
		for (String url : Arrays.asList(show, episode)) {
			File file = File.createTempFile("download", ".mp3");
			shared.setPath(url, file.getPath());
			shared.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		}
		shared.setCached(show, true);
		AudioCacheService.registerMap(AudioService.CACHE_FILENAME, shared);
		launch();
		// The sync finds the episode's file on disk and marks it cached too.
		Screens.settle(host, () -> shared.isCached(episode));
		assertTrue(shared.isCached(show));
		// Row 1 is the show, already cached, so its row reads "Downloaded".
		assertEquals("Downloaded", text(Screens.list(screen).findViewHolderForAdapterPosition(1).itemView, R.id.row_state));
	}
}
