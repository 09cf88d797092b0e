/*
 * Playback service built on MediaPlayer, with one current playlist and at most one player at a
 * time. Requests come as start intents (play, pause, stop, previous, next) or as direct calls from
 * a bound screen. playTrack builds a fresh player for each track, uses the cached file when there
 * is one and the network otherwise, and prepares it asynchronously; onPrepared then starts it.
 * Every state change is copied into the playlist and sent as STATE_CHANGED. A PLAY for a playlist
 * id that is not kept starts a load and waits for that playlist's LOADED broadcast.
 */
package com.CalviZa.sansinternet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of its playlist with MediaPlayer. It is both started, so playback outlives the
 * screens, and bound, so a screen can reach it through a LocalBinder. Every change goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; errors also end in Stopped.
	 */
	enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String ACTION_PLAY = "com.CalviZa.sansinternet.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.CalviZa.sansinternet.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.CalviZa.sansinternet.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.CalviZa.sansinternet.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.CalviZa.sansinternet.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.CalviZa.sansinternet.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.CalviZa.sansinternet.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.CalviZa.sansinternet.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.CalviZa.sansinternet.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.CalviZa.sansinternet.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.CalviZa.sansinternet.extra.PLAYLIST_LOAD_INTENT";
	// The audio cache file that the screens share
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The playlists the playlist managers loaded, by id, so that a PLAY for a playlist id finds its
	 * list while no screen holds it.
	 */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	// The index to start at when the service plays on its own
	int startTrackIndex;
	/**
	 * When true, setPlaylist starts playback as soon as a playlist is set.
	 */
	private boolean autoPlay;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and release; getDuration, getPosition, seekTo and stop check it
	 * because MediaPlayer rejects those calls on a player that is not prepared.
	 */
	private boolean prepared;
	/**
	 * Set for each track in playTrack; true when the URL is played because no local file exists.
	 */
	private boolean streaming;
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * Sent with every STATE_CHANGED broadcast; it keeps the value from the last PLAY that carried
	 * the extra.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	// A PLAY waiting for its playlist to be loaded
	private String pendingPlaylistId;
	/**
	 * Played once the pending playlist arrives; if the list has no item at that index, playTrack
	 * does nothing.
	 */
	private int pendingTrackIndex;
	/**
	 * At most one is registered: loadPlaylist replaces it, and the receiver itself or onDestroy
	 * unregisters it.
	 */
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * Called by a playlist manager, on its worker thread, with each playlist it loads.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		// A playlist without an id could never be looked up, so it is not kept; a later playlist
		// with the same id replaces the earlier one.
		if (loaded != null && loaded.id != null)
			playlists.put(loaded.id, loaded);
	}

	/**
	 * Called by a playlist manager with the playlist its expansion built, which replaces the copy
	 * kept under the same id.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and used by every broadcast, so nothing can broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action, falls through every branch and does nothing.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A PLAY without the extra keeps the player type from before.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing, so a pause during Preparing is ignored and the track
			// still starts once it is prepared.
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// playPrevious moves the playlist's index, and the track at the new index is then
				// played from the start.
				playlist.playPrevious();
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, the current track continues as it is.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				playTrack(playlist.getCurrentIndex());
		}
		// A service killed with the process is not restarted, so onStartCommand does not see a
		// null intent from a restart.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID, or of the current one; without a
	 * valid index, startTrackIndex. A paused track resumes. A playlist neither held nor kept is
	 * loaded first through PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent) {
		// A missing TRACK_INDEX falls back to startTrackIndex, and so does an index the playlist
		// rejects below.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startTrackIndex);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a different id switches playlists; the same id keeps the current list and its
		// position.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			final Playlist kept = playlists.get(playlistId);
			if (kept == null) {
				// Playback waits for the load, and the requested index is kept for that moment.
				loadPlaylist(intent, playlistId, index);
				return;
			}
			setPlaylist(kept);
		}
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			index = startTrackIndex;
		// Resumes only a paused track at the same index; any other index, or the same index while
		// Playing, restarts through playTrack.
		if (playbackState == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			playTrack(index);
	}

	private void loadPlaylist(Intent intent, final String playlistId, int index) {
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without both extras the request is dropped with no broadcast.
		if (loadIntent == null || managerPrefix == null)
			return;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		final String title = intent.getStringExtra(EXTRA_TITLE);
		// The title is shown as now-playing text while the list loads.
		if (title != null)
			setNowPlayingText(title);
		// A newer load replaces the older receiver, so only the latest pending playlist gets
		// played.
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				// The pending fields are read when the broadcast arrives, so they describe the
				// most recent loadPlaylist call.
				final Playlist kept = playlists.get(pendingPlaylistId);
				// The playlist has to be kept and the broadcast's id has to match; a broadcast for
				// another playlist leaves the receiver waiting.
				if (kept != null && pendingPlaylistId.equals(loaded.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID"))) {
					broadcastManager.unregisterReceiver(this);
					playlistLoadedReceiver = null;
					setPlaylist(kept);
					playTrack(pendingTrackIndex);
				}
			}
		};
		// The action is the manager's prefix plus broadcast.PLAYLIST_LOADED; for example, the
		// prefix x.Manager. listens for x.Manager.broadcast.PLAYLIST_LOADED.
		final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so the LOADED broadcast cannot be sent before there
		// is a listener.
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		try {
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			// A cancelled load intent sends an error but leaves the receiver and the pending
			// fields in place.
			broadcastError(e.toString());
		}
	}

	private void playTrack(int index) {
		final AudioItem item = playlist.itemAt(index);
		// An index with no item leaves the current player and index untouched.
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is built, so only one MediaPlayer exists
		// at a time.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist.folder;
				// The asset path is relative to the playlist's folder when there is one: folder f
				// and URL a.mp3 open f/a.mp3.
				final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// setDataSource is done with the descriptor when it returns, so it can be closed
				// here.
				descriptor.close();
				streaming = false;
			}
			else {
				// A downloaded file plays from the audio cache, without a connection.
				final AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
				// A record that is not marked cached gives no path, and the exists check then
				// chooses the URL; a cached record whose file is gone from storage also falls back
				// to streaming.
				final String cached = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : "";
				streaming = !new File(cached).exists();
				player.setDataSource(streaming ? item.url : cached);
			}
			// TRACK_CHANGED goes out before the state, so listeners already know the new track
			// when Preparing arrives.
			broadcast(new Intent("com.CalviZa.sansinternet.broadcast.TRACK_CHANGED"));
			setNowPlayingText(item.title);
			setState(PlaybackState.Preparing);
			// Returns at once; onPrepared or onError follows through the listeners set above.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// openFd and setDataSource throw IOException, and wrong-state calls throw
			// RuntimeException; either one stops playback and sends an error.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a replaced player, or arriving after stop, are ignored; only the current
		// player while Preparing is started.
		if (mp == player && playbackState == PlaybackState.Preparing) {
			prepared = true;
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A completion from an older player is ignored.
		if (mp != player)
			return;
		// advance with COMPLETED picks the next track; when it returns false, playback stops and
		// the player is released.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			playTrack(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	private void stop() {
		// stop() is valid only on a prepared player; an unprepared one is just released.
		if (player != null && prepared)
			player.stop();
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState state) {
		playbackState = state;
		// The playlist carries the state too, and the list adapter reads it to label the current
		// row.
		if (playlist != null)
			playlist.playbackState = state;
		final Intent intent = new Intent("com.CalviZa.sansinternet.broadcast.STATE_CHANGED");
		intent.putExtra("com.CalviZa.sansinternet.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// A null text becomes an empty one, so the getter and the broadcast extra are never null.
		nowPlayingText = text != null ? text : "";
		final Intent intent = new Intent("com.CalviZa.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.CalviZa.sansinternet.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		final Intent intent = new Intent("com.CalviZa.sansinternet.broadcast.ERROR");
		intent.putExtra("com.CalviZa.sansinternet.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto-play on, the new playlist starts playing at startTrackIndex.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The list's repeat mode becomes the service's; without auto-play, the current player
			// keeps going until something calls playTrack.
			repeatMode = playlist.repeatMode;
			if (autoPlay)
				playTrack(startTrackIndex);
		}
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	/**
	 * The item loaded in the player; null before the first track.
	 */
	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	boolean isPreparing() {
		return playbackState == PlaybackState.Preparing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	/**
	 * Playing from the network rather than from a file on this device.
	 */
	boolean isStreaming() {
		// streaming keeps its value from the last track, so it counts only while a player exists.
		return streaming && player != null;
	}

	boolean hasTrack() {
		return player != null && currentItem != null;
	}

	/**
	 * In ms; -1 while unknown.
	 */
	int getDuration() {
		// prepared becomes false on release, so this never reaches a released player.
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 while unknown.
	 */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	void seekTo(int ms) {
		if (prepared) {
			// POSITION_CHANGED is sent right after the seek is requested, not when the seek
			// finishes.
			player.seekTo(ms);
			final Intent intent = new Intent("com.CalviZa.sansinternet.broadcast.POSITION_CHANGED");
			intent.putExtra("com.CalviZa.sansinternet.extra.SEEK_POSITION", ms);
			broadcast(intent);
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		// Stored on the playlist as well, so the mode stays with the list.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is set.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
