/*
 * Tests AudioCacheService through the same path the screens use: the service comes from its
 * LocalBinder's reference, the shared cache file is selected, and the Host runs the helper
 * services the cache starts. Downloads are served by LocalServer. Results are read from local
 * broadcasts that a Broadcasts receiver records, and each wait counts from the number already
 * received. setUp resets the broadcast manager and registers a null map for the shared file, so
 * every test starts from a fresh manager and an empty map.
 */
package com.CalviZa.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/** AudioCacheService as the screens use it: bound through its LocalBinder, with its helper services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * This prefix comes before every action and extra name the app uses.
	 */
	private static final String P = "com.CalviZa.sansinternet.";
	private static final String URL = "http://media.sansinternet.example/audio552552/morning-show.mp3";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A new Host per test, so no service instance carries over between tests.
	 */
	private final Host host = new Host();
	private LocalServer server;
	private AudioCacheService cache;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// The reset has to come before any receiver is registered, so that the fresh manager holds
		// only this test's receivers.
		Broadcasts.reset();
		// Storage is reported as mounted for code that checks the external storage state before it
		// writes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The short body is what the first test reads back from disk byte for byte.
		server = new LocalServer().answer(URL, 200, "audio/mpeg", "ID3 morning show");
		// The map registry is static, and lives on from test to test in this process.
		AudioCacheService.registerMap("audio_cache.dat", null);
		cache = selectSharedFile();
		// This receiver is registered after the file is selected, so in every test the counts
		// start at zero.
		broadcasts = new Broadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED",
				P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "FileDownloader.broadcast.CANCELLED");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Binds a cache service and selects the shared cache file, as a screen does, and lets its loader run. */
	private AudioCacheService selectSharedFile() throws Exception {
		// host.service creates the instance if needed; onBind returns the LocalBinder, and
		// serviceRef holds the service itself.
		AudioCacheService service = (AudioCacheService) ((LocalBinder) host.service(AudioCacheService.class).onBind(new Intent())).serviceRef.get();
		// The loader's receiver is registered before selectFile, so its broadcast cannot come
		// before anyone listens.
		Broadcasts loaded = new Broadcasts(P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		service.selectFile("audio_cache.dat");
		host.startServices();
		// Either loader broadcast ends the wait; on a fresh run no file exists yet, and either
		// outcome leaves the service ready.
		loaded.await(1);
		return service;
	}

	private Intent download() throws Exception {
		// Waiting for the count so far plus one works for the second and later downloads in a test
		// too.
		int before = broadcasts.received.size();
		// True means the download request was accepted.
		assertTrue(cache.download(URL, false, false, null));
		host.startServices();
		return broadcasts.await(before + 1);
	}

	@Test
	public void aDownloadEndsOnDiskAndPinned() throws Exception {
		assertEquals(P + "AudioCache.broadcast.DOWNLOADED", download().getAction());
		assertEquals("ID3 morning show", new String(Files.readAllBytes(new File(cache.getFilePath(URL)).toPath()), "UTF-8"));
		assertTrue(cache.isCached(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).status);
		// After the download finishes, the service must leave the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadToPlayPlaysTheFileWithoutTheNetwork() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "Audio552552/playlist_994587_503402_552552";
		Playlist playlist = builder.loadResources(context, R.array.Audio552552_track_files, R.array.Audio552552_track_titles,
				R.array.Audio552552_track_descriptions, R.array.Audio552552_track_types).build();
		// Registering the playlist lets AudioService find it by the id in the play intent.
		AudioService.onPlaylistLoaded(playlist);
		// Every source reports 1000 ms, so the player can prepare the downloaded file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
		// The third argument asks for autoplay; the pending intent starts AudioService on track 1
		// once the file is on disk.
		assertTrue(cache.download(URL, false, true, PendingIntent.getService(context, 1, play, 0)));
		host.startServices();
		broadcasts.await(1);
		// The second round of starts runs the AudioService start that the pending intent sent
		// after the download broadcast.
		host.startServices();
		// Idling the main looper lets the player finish preparing.
		shadowOf(Looper.getMainLooper()).idle();
		AudioService audio = host.service(AudioService.class);
		assertSame(playlist.itemAt(1), audio.getCurrentItem());
		assertTrue(audio.isPlaying());
		// Not streaming shows that the track plays from the downloaded file rather than the
		// network.
		assertFalse(audio.isStreaming());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// A 200 answer with an HTML type must be refused even though its status is a success.
		server.answer(URL, 200, "text/html; charset=utf-8", "<html>Not found</html>");
		Intent error = download();
		assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
		// The error's extra must name the refused type.
		assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).status);
		assertFalse(cache.isCached(URL));
		assertFalse(new File(cache.getFilePath(URL)).exists());
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		// The 300 ms delay keeps the download running long enough for the cancel to reach it.
		server.delay(300);
		cache.download(URL, false, false, null);
		host.startServices();
		cache.cancelDownload(URL);
		host.startServices();
		broadcasts.await(1);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URL).status);
		assertFalse(new File(cache.getFilePath(URL)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		download();
		String path = cache.getFilePath(URL);
		assertTrue(cache.deleteCachedFile(URL));
		// The first broadcast is DOWNLOADED and the second is DELETED.
		assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.await(2).getAction());
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(URL));
	}

	@Test
	public void aDeletionThatEndsAfterTheServiceIsGoneIsStillRecorded() throws Exception {
		download();
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		assertTrue(cache.deleteCachedFile(URL));
		// The service is destroyed right after the delete is asked for; the statically registered
		// map must still show the file as not cached once the deletion ends.
		host.stop(AudioCacheService.class);
		Screens.settle(host, () -> !map.isCached(URL));
	}

	@Test
	public void aSavedMapLoadsBackWithTheSameRecords() throws Exception {
		download();
		String path = cache.getFilePath(URL);
		// This round of starts runs the save that the download queued; its SAVED broadcast is the
		// second one.
		host.startServices();
		assertEquals(P + "AudioCache.broadcast.SAVED", broadcasts.await(2).getAction());
		host.stop(AudioCacheService.class);
		// A null map replaces the one held in memory, so the records that follow can only have
		// come from the saved file.
		AudioCacheService.registerMap("audio_cache.dat", null);

		// A new service instance is created here, because stop removed the old one from the Host.
		cache = selectSharedFile();
		assertTrue(cache.isCached(URL));
		assertEquals(path, cache.getFilePath(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).status);
	}

	@Test
	public void aScreensCacheFileMergesIntoTheSharedOneAndGoes() throws Exception {
		download();
		host.startServices();
		broadcasts.await(2);
		String other = "http://media.sansinternet.example/audio552552/episode1.mp3";
		// A second map with a single downloaded record, written to a screen's own cache file,
		// stands in for what a screen saved on its own.
		AudioCacheMap local = new AudioCacheMap(null);
		local.setCached(other, true);
		local.setStatus(other, CacheItem.CacheState.DOWNLOADED);
		local.setPath(other, "/sdcard/episode1.mp3");
		File file = context.getFileStreamPath("Audio552552_cache.dat");
		local.write(file);

		cache.mergeCache("Audio552552_cache.dat");
		host.startServices();
		// The order is DOWNLOADED, SAVED, then LOADED from the merge.
		assertEquals(P + "AudioCache.broadcast.LOADED", broadcasts.await(3).getAction());
		assertTrue(cache.isCached(other));
		assertEquals("/sdcard/episode1.mp3", cache.getFilePath(other));
		// The merge adds records; the shared file's own record must survive it.
		assertTrue(cache.isCached(URL));
		// The screen's file is deleted after the merge.
		Screens.settle(host, () -> !file.exists());
		// Merged once, the file is not looked for again.
		int started = host.started.size();
		cache.mergeCache("Audio552552_cache.dat");
		host.startServices();
		// No new service start may be asked for on the second merge.
		assertEquals(started, host.started.size());
	}

	@Test
	public void anEarlyReturnLeavesNoNotificationUp() throws Exception {
		// An empty URL is refused before the service goes to the foreground, so no notification
		// was ever posted.
		assertFalse(cache.download("", false, false, null));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		download();
		// A second request for a URL already downloaded is still accepted.
		assertTrue(cache.download(URL, false, false, null));
		download();
		// However each call ended, the service must end up out of the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadOfAnotherCacheFileThatTheCurrentMapHoldsPlaysOnce() throws Exception {
		// The current map now holds the URL as queued, while the broadcast below names another
		// cache file.
		cache.setItemStatus(URL, CacheItem.CacheState.QUEUED);
		Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
		// The broadcast is sent with CATEGORY_DEFAULT, as the downloader would send it, so the
		// service's receivers match it.
		Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Audio552552_cache.dat").putExtra(P + "extra.FROM_URI", URL)
				.putExtra(P + "extra.TO_PATH", "/sdcard/morning-show.mp3").putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(context, 1, play, 0));
		LocalBroadcastManager.getInstance(context).sendBroadcast(downloaded);
		shadowOf(Looper.getMainLooper()).idle();
		host.startServices();
		// The sleep gives worker threads time to post; the second idle and round of starts pick up
		// what they queued.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		host.startServices();
		int plays = 0;
		for (Intent intent : host.started)
			plays += AudioService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
		// Both the current map and the named file could react to this download, but the autoplay
		// intent must start AudioService exactly once.
		assertEquals(1, plays);
	}
}
