/*
 * Tests AudioService on its own, through a ServiceController rather than the Host. It plays the
 * Audio552552 playlist with Robolectric's MediaPlayer, and every source reports a length of 1 s.
 * Each command is sent as a start intent with a track index, and the main looper is then idled so
 * that prepare, playback and completion callbacks run. Results are read from the STATE_CHANGED and
 * ERROR broadcasts and from the service's getters.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService playing the Audio552552 playlist with Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.CalviZa.sansinternet.";
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// The broadcast manager is reset before the receiver below is registered, so broadcasts
		// from earlier tests' services are not counted.
		Broadcasts.reset();
		// The host's part: each track's media info; the asset, opened by descriptor, is 1 s long.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.name = "Audio552552/playlist_994587_503402_552552";
		builder.ownerId = "com.CalviZa.sansinternet.Audio552552";
		playlist = builder.loadResources(RuntimeEnvironment.getApplication(), R.array.Audio552552_track_files, R.array.Audio552552_track_titles,
				R.array.Audio552552_track_descriptions, R.array.Audio552552_track_types).build();
		broadcasts = new Broadcasts(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR");
		// The service is only created; the commands below start it.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		// Every command uses start id 1.
		controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastState() {
		Intent last = broadcasts.received.get(broadcasts.received.size() - 1);
		return last.getStringExtra(P + "extra.STATE");
	}

	@Test
	public void playsPausesAndMovesToTheNextTrack() {
		send(service.getPlayAction(), 0);
		// The first broadcast is Preparing and the last is Playing, so one play goes through both
		// states before send returns.
		assertEquals("Preparing", broadcasts.received.get(0).getStringExtra(P + "extra.STATE"));
		assertEquals("Playing", lastState());
		assertSame(playlist.itemAt(0), service.getCurrentItem());
		// The 1000 ms comes from the media info provider.
		assertEquals(1000, service.getDuration());
		send(service.getPauseAction(), 0);
		assertEquals("Paused", lastState());
		send(service.getNextAction(), 0);
		assertEquals("Playing", lastState());
		assertSame(playlist.itemAt(1), service.getCurrentItem());
		// Track 1 streams, because no cached file exists for it.
		assertEquals(true, service.isStreaming());
	}

	@Test
	public void aPlayForAPlaylistIdFindsTheListAManagerLoaded() {
		AudioService.onPlaylistLoaded(playlist);
		// With its own playlist cleared, the service can only get one from the id registered by
		// onPlaylistLoaded.
		service.setPlaylist(null);
		controller.withIntent(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		assertSame(playlist.itemAt(2), service.getCurrentItem());
	}

	@Test
	public void repeatOnePlaysTheCompletedTrackAgain() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// The 1500 ms run passes the track's 1000 ms end once; four broadcasts, with Playing last
		// and the same item current, show that the track started again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(4, broadcasts.received.size());
		assertEquals("Playing", lastState());
		assertSame(playlist.itemAt(1), service.getCurrentItem());
	}

	@Test
	public void shuffleWithRepeatAllPlaysEveryTrackOncePerRoundInAShuffledOrder() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 0);
		Set<List<Integer>> orders = new HashSet<>();
		for (int round = 0; round < 20; round++) {
			// Each round reshuffles, then steps next once per track.
			playlist.shuffle();
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < playlist.size(); i++) {
				send(service.getNextAction(), 0);
				order.add(playlist.indexOf(service.getCurrentItem()));
			}
			// Within one round no index may repeat: for example, with five tracks, five steps must
			// give five distinct indexes.
			assertEquals(playlist.size(), new HashSet<>(order).size());
			orders.add(order);
		}
		// Across 20 rounds, at least two orders must differ, so a shuffle that always gives the
		// same order fails.
		assertTrue(orders.size() > 1);
	}

	@Test
	public void aFailingDataSourceSendsAnError() {
		// Setting the data source for track 2's URL throws, so the failure happens before prepare.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.itemAt(2).url), new IOException("Stream unreachable"));
		send(service.getPlayAction(), 2);
		Intent error = broadcasts.received.get(broadcasts.received.size() - 1);
		assertEquals(P + "broadcast.ERROR", error.getAction());
		assertEquals("Stream unreachable", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// After the failure, the service must be stopped, not left preparing.
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}
}
