/*
 * Drives each of the four screen-specific playlist manager services through Robolectric with LOAD,
 * EXPAND and CANCEL intents. It checks the broadcasts they send and the playlist each leaves in
 * its static holder. A Manager row bundles a screen's action and broadcast names, its four
 * resource arrays and the setter and getter of its holder, so every test runs the same steps over
 * all four. run starts the service, waits on Broadcasts.await for the n-th broadcast, then
 * destroys the service; setUp calls Broadcasts.reset before each test.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four playlist managers, each through its own intents and broadcasts, on its own screen's arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this one prefix, while actions and broadcasts carry the screen name.
	 */
	private static final String EXTRA = "com.CalviZa.sansinternet.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();

	static final class Manager {
		final String screen;
		final Class<? extends Service> type;
		final int[] arrays;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> getPlaylist;

		Manager(String screen, Class<? extends Service> type, int[] arrays, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
			this.screen = screen;
			this.type = type;
			this.arrays = arrays;
			this.setPlaylist = setPlaylist;
			this.getPlaylist = getPlaylist;
		}

		/**
		 * The result is the package prefix, the screen, then .PlaylistManager.broadcast. and the
		 * name, so each manager's broadcasts are distinct.
		 */
		String broadcast(String name) {
			return "com.CalviZa.sansinternet." + screen + ".PlaylistManager.broadcast." + name;
		}

		Intent intent(String action) {
			Intent intent = new Intent("com.CalviZa.sansinternet." + screen + ".PlaylistManager.action." + action);
			// Each screen names its own file, for example Audio552552_playlist.json, so the four
			// managers save to separate files.
			return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		}

		Broadcasts broadcasts() {
			return new Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"), broadcast("PLAYLIST_EXPANDED"),
					broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
		}
	}

	/**
	 * Audio552569 keeps its playlist behind setLoadedPlaylist and getLoadedPlaylist where the
	 * others use set and getCurrentPlaylist; the method references hide that difference from the
	 * tests.
	 */
	static final List<Manager> MANAGERS = Arrays.asList(
			new Manager("Audio552552", Audio552552_PlaylistManager.class, new int[] {R.array.Audio552552_track_files,
					R.array.Audio552552_track_titles, R.array.Audio552552_track_descriptions, R.array.Audio552552_track_types},
					Audio552552_PlaylistManager::setCurrentPlaylist, Audio552552_PlaylistManager::getCurrentPlaylist),
			new Manager("Audio552569", Audio552569_PlaylistManager.class, new int[] {R.array.Audio552569_track_files,
					R.array.Audio552569_track_titles, R.array.Audio552569_track_descriptions, R.array.Audio552569_track_types},
					Audio552569_PlaylistManager::setLoadedPlaylist, Audio552569_PlaylistManager::getLoadedPlaylist),
			new Manager("Audio552080", Audio552080_PlaylistManager.class, new int[] {R.array.Audio552080_track_files,
					R.array.Audio552080_track_titles, R.array.Audio552080_track_descriptions, R.array.Audio552080_track_types},
					Audio552080_PlaylistManager::setCurrentPlaylist, Audio552080_PlaylistManager::getCurrentPlaylist),
			new Manager("Audio552770", Audio552770_PlaylistManager.class, new int[] {R.array.Audio552770_track_files,
					R.array.Audio552770_track_titles, R.array.Audio552770_track_descriptions, R.array.Audio552770_track_types},
					Audio552770_PlaylistManager::setCurrentPlaylist, Audio552770_PlaylistManager::getCurrentPlaylist));

	/** Starts the manager with the intent as the app does, waits for the n-th broadcast, and ends the service. */
	static Intent run(Manager m, Intent intent, Broadcasts broadcasts, int n) {
		// create, then onStartCommand with flags 0 and start id 1, as for a first startService.
		ServiceController<? extends Service> service = Robolectric.buildService(m.type, intent).create().startCommand(0, 1);
		// The count n includes broadcasts this Broadcasts object received in earlier runs, which
		// is why later steps of a test pass 3 after 2.
		Intent last = broadcasts.await(n);
		service.destroy();
		return last;
	}

	/** Expands the screen's arrays from the unexpanded playlist the screen builds, saving after expanding. */
	static Intent expand(Manager m) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		// substring(5) drops the first five characters, so Audio552552 ends the name with 552552.
		builder.name = m.screen + "/playlist_994587_503402_" + m.screen.substring(5);
		builder.ownerId = "com.CalviZa.sansinternet." + m.screen;
		// Seeds the manager's holder with this unexpanded playlist before the EXPAND intent is
		// built.
		m.setPlaylist.accept(builder.build());
		// The four array ids go in as files, titles, descriptions and types, matching the order of
		// m.arrays.
		return m.intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3])
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	String feedUrl(Manager m) {
		// Index 3 of the files array is used as the feed URL; the expand test expects indexes 0 to
		// 2 as the three tracks before the feed's episodes.
		return context.getResources().getStringArray(m.arrays[0])[3];
	}

	/**
	 * One string per item, title then URL, so whole playlists compare with a single assertEquals.
	 */
	static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			titles.add(playlist.itemAt(i).title + " " + playlist.itemAt(i).url);
		return titles;
	}

	@Before
	public void setUp() throws ReflectiveOperationException {
		Broadcasts.reset();
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		for (Manager m : MANAGERS) {
			// A fresh test has no saved file, so the first broadcast is PLAYLIST_NOT_LOADED with
			// status NOT_FOUND.
			Intent notLoaded = run(m, m.intent("LOAD"), m.broadcasts(), 1);
			assertEquals(m.broadcast("PLAYLIST_NOT_LOADED"), notLoaded.getAction());
			assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandSavesAndTheSavedPlaylistLoadsBack() throws Exception {
		for (Manager m : MANAGERS) {
			// A new server per manager serves that screen's feed URL; closing it between managers
			// clears the proxy.
			try (LocalServer server = new LocalServer().feed(feedUrl(m))) {
				Broadcasts broadcasts = m.broadcasts();
				// EXPAND with SAVE_AFTER_EXPANDING yields two broadcasts, expanded then saved,
				// checked in that order next.
				run(m, expand(m), broadcasts, 2);
				assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
				Playlist expanded = m.getPlaylist.get();
				// A PLAY for the playlist's id, from no screen, finds the expanded list.
				ServiceController<AudioService> player = Robolectric.buildService(AudioService.class,
						new Intent("com.CalviZa.sansinternet.audio.action.PLAY").putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_ID", expanded.id)).create().startCommand(0, 1);
				// assertSame shows the player resolves the id to the very object in the manager's
				// holder.
				assertSame(expanded, player.get().getPlaylist());
				player.destroy();
				String[] titles = context.getResources().getStringArray(m.arrays[1]);
				// Expects five items: the three array tracks, the first with tone.wav as its URL,
				// then the feed's two episodes with URLs from LocalServer.episode.
				assertEquals(Arrays.asList(titles[0] + " tone.wav", titles[1] + " " + context.getResources().getStringArray(m.arrays[0])[1],
						titles[2] + " " + context.getResources().getStringArray(m.arrays[0])[2],
						"Episode 1 " + LocalServer.episode(feedUrl(m), 1), "Episode 2 " + LocalServer.episode(feedUrl(m), 2)), titles(expanded));

				// 86400000 ms is one day, so the file just saved counts as fresh; the await is for
				// 3 because two broadcasts were already counted.
				Intent loaded = run(m, m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), broadcasts, 3);
				assertEquals(m.broadcast("PLAYLIST_LOADED"), loaded.getAction());
				// Loading yields a new object that is equal by isSameAs and by titles, and whose
				// folder is the screen name.
				assertNotSame(expanded, m.getPlaylist.get());
				assertTrue(m.getPlaylist.get().isSameAs(expanded));
				assertEquals(titles(expanded), titles(m.getPlaylist.get()));
				assertEquals(m.screen, m.getPlaylist.get().folder);
			}
		}
	}

	@Test
	public void aFeedThatCannotBeFetchedIsLeftOut() throws Exception {
		Manager m = MANAGERS.get(0);
		// The feed answers 500, yet the expand still sends its two broadcasts and keeps only the
		// three array tracks.
		try (LocalServer server = new LocalServer().answer(feedUrl(m), 500, "text/plain", "down")) {
			Broadcasts broadcasts = m.broadcasts();
			run(m, expand(m), broadcasts, 2);
			assertEquals(3, m.getPlaylist.get().size());
		}
	}

	@Test
	public void anOlderFileThanTheMaximumAgeIsStale() throws Exception {
		for (Manager m : MANAGERS) {
			try (LocalServer server = new LocalServer().feed(feedUrl(m))) {
				Broadcasts broadcasts = m.broadcasts();
				run(m, expand(m), broadcasts, 2);
				// Sleeping 20 ms makes the saved file older than the 10 ms maximum age used below.
				Thread.sleep(20);
				Intent notLoaded = run(m, m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), broadcasts, 3);
				assertEquals(m.broadcast("PLAYLIST_NOT_LOADED"), notLoaded.getAction());
				assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
			}
		}
	}

	@Test
	public void aCancelledExpandEndsCancelledWithOneError() {
		for (Manager m : MANAGERS) {
			Broadcasts broadcasts = m.broadcasts();
			// CANCEL, then EXPAND and LOAD, reach one service instance with start ids 1 to 3; all
			// three commands run before the await.
			ServiceController<? extends Service> service = Robolectric.buildService(m.type, m.intent("CANCEL")).create().startCommand(0, 1);
			service.withIntent(expand(m)).startCommand(0, 2);
			service.withIntent(m.intent("LOAD")).startCommand(0, 3);
			// Both statuses are checked by arrival order: the expand ends cancelled first, then
			// the load.
			broadcasts.await(2);
			service.destroy();
			assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aCancelledManagerCancelsItsNextLoad() {
		for (Manager m : MANAGERS) {
			Broadcasts broadcasts = m.broadcasts();
			ServiceController<? extends Service> service = Robolectric.buildService(m.type, m.intent("CANCEL")).create().startCommand(0, 1);
			// With no EXPAND between them, the cancel applies to this LOAD, which reports through
			// the ERROR broadcast.
			service.withIntent(m.intent("LOAD")).startCommand(0, 2);
			Intent error = broadcasts.await(1);
			service.destroy();
			assertEquals(m.broadcast("ERROR"), error.getAction());
			assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		}
	}
}
