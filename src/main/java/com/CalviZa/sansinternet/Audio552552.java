/*
 * Shows a list of audio tracks and drives playback and caching through two bound services,
 * mirroring their state in a control bar of buttons, seek bar, time labels and title. The playlist
 * is either built directly from resource arrays or loaded and expanded by a playlist-manager
 * service, which hands the result back through a static holder and a local broadcast; the
 * receivers then swap the playlist field, sync it into the audio service and refresh the
 * RecyclerView adapter. Playback commands go to the audio service as started-service intents, and
 * its state comes back as local broadcasts that update the controls. onStart binds both services
 * and registers three receivers, and onStop saves the playlist, cancels cache syncing, unbinds and
 * unregisters, so the two must stay paired. Row context menus set sounds through a staged
 * permission flow, share, show track info dialogs and manage downloads.
 */
package com.CalviZa.sansinternet;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552552 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuCreator {
	/**
	 * When the cache service connects it is pointed at this file, and the activity's own cache
	 * file below is merged into it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_LOCAL_FILENAME = "Audio552552_cache.dat";

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the source has not been looked up yet; onCreate fills it, and share text falls back
	 * to the source name it identifies.
	 */
	int sourceId = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Together with pendingTrackIndex this carries a sound request across the permission dialog,
	 * the runtime permission prompt and the system settings screen; -1 in both means nothing is
	 * pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each showToast call replaces the text of the toast on screen rather
	 * than queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Starting colour only; applyToolbarTheme replaces both colours once the toolbar theme or
	 * swatch is known.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound turns true when the connection arrives, while serviceBinding turns true as soon
	 * as a bind is requested, so onStart does not bind twice and onStop can unbind a bind still in
	 * flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick to alternate the current-time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * replaced or blanked.
	 */
	private String statusText;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the label when the flag is true and hides it otherwise, then flips
			// the flag, so ticks alternate; stopBlinking stops the timer and forces the label
			// visible again.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * At most one sync runs at a time: refreshAdapter cancels the previous task before starting a
	 * new one, and onStop cancels it too.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it, and it is cleared when results arrive.
	 */
	MetadataTask metadataTask;
	/**
	 * The item whose info was asked for; it is saved as a parcelable so the request can be resumed
	 * after the activity is recreated.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Compared against in isNewBadUrl and carried in saved state under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
	 * so the dialog content is rebound after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the resource arrays describe a playlist the manager must expand; it picks the
	 * loading path in onCreate and decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index passed in by the launching intent as "AutoPlayTrack"; -1 means none, and it is
	 * consumed once by refreshAdapter or the service connection.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retaining state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;
	/**
	 * The spinner can be requested before the options menu exists; refreshSpinning records that
	 * request until onCreateOptionsMenu finds the refresh item, and refreshAvailable decides
	 * whether that item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshAvailable;

	/**
	 * Snapshot of what the track info dialog shows, held in fields so onPrepareDialog can bind it
	 * and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Receives the audio service's local broadcasts and turns them into control updates: state
	 * changes, seek position, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so these controls only follow the
			// service while it holds this activity's list.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.CalviZa.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.CalviZa.sansinternet.extra.STATE");
				intent.getIntExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no state, so the service
				// must always send a state name with this action.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// A new track is loading: take its title from the service, show the pause
					// button, stop blinking and reset the position to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop drops the seek bar reference, so a stop arriving after a restart
						// looks the view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlinking();
						// The title is blanked only when it shows something other than the
						// no_track message, so that message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// updateControls reloads duration and position and restarts the one-second
						// progress updater.
						updateControls();
						updatePlayControls(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayControls(false);
						// While paused the current time blinks until the next Preparing, Stopped
						// or Playing state calls stopBlinking.
						if (blinker != null)
							blinker.start();
						break;
				}
				// Rows are redrawn on every state change so each can show its own playing or
				// paused marker.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.CalviZa.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateControls sets from the service's duration.
					final int pos = intent.getIntExtra("com.CalviZa.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.CalviZa.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String text = intent.getStringExtra("com.CalviZa.sansinternet.extra.NOW_PLAYING_TEXT");
				final String displayText;
				// Empty text shows the no_track message. If the service is stopped and the title
				// is something else, the text is blanked; otherwise it is shown as sent. For
				// example, a stopped service with the title "Song" turns any new text into "".
				if (text == null || text.length() == 0)
					displayText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					displayText = "";
				else
					displayText = text;
				setTrackTitle(displayText);
			}
			else if ("com.CalviZa.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.CalviZa.sansinternet.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.CalviZa.sansinternet.extra.ERROR_MESSAGE");
				// A missing message leaves the current title as it is.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.CalviZa.sansinternet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the playlist manager's results. A failed load falls back to expanding the
			// playlist from the resource arrays, and only load and expand results replace the
			// playlist field.
			final String action = intent.getAction();
			if ("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean isSameAsService;
				// Worked out before the field is replaced, because afterwards playlist refers to
				// the loaded object. It is also true when the service holds no playlist at all.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					isSameAsService = true;
				else
					isSameAsService = false;
				// The modes come from preferences before the swap and are copied onto the loaded
				// list, so the user's shuffle and repeat choices survive a reload.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands its result over through a static holder instead of intent
				// extras.
				final Playlist loadedPlaylist = Audio552552_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and playback state over to the loaded
					// list and gives it to the service.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Stores the loaded list back through the manager's SAVE action.
					savePlaylist();
					// Ensure that the player has the loaded playlist
					if (isSameAsService) {
						// isSameAsService can only be true when audioService was non-null when it
						// was computed.
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}

					updateControls();

					// updateControls stops blinking when the service holds another list, so a
					// pause on this list restarts the blink here.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
						blinker.start();
				}
			}
			else if ("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that nothing is saved here because the expand
				// request already asks the manager to save, and controls and blinking are left
				// alone.
				final boolean isSameAsService;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					isSameAsService = true;
				else
					isSameAsService = false;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio552552_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Ensure that the player has the loaded playlist
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// The spinner stops even when no playlist came back, ending the refresh started by
				// expandPlaylist.
				stopRefreshSpin();
			}
			else if ("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only an expansion error stops
				// the spinner, since only expansion starts it.
				final String statusStr = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache service's per-track records in line with the files on disk and with the
	 * player, off the UI thread. The activity field must be set before execute, as refreshAdapter
	 * does, and the task returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio552552 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean updated = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With keepCached off every file is treated as missing, so pinned records are
				// unpinned and DOWNLOADED ones are reset to NONE.
				final boolean keepCached = CacheSettings.isKeepCachedEnabled();
				final boolean overrideQueueLimit = CacheSettings.isQueueLimitOverridden();
				// With the audio service at hand, play-state records are also updated; without it
				// only the file checks in the second loop run.
				if (activity.audioService != null) {
					// When the service holds another list, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					final boolean isAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem mediaPlayerItem = isAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Cancellation is checked before each item, so a cancel from refreshAdapter or
					// onStop ends the loop early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							final String url = item.url;
							final boolean isCurrentItem = item.matches(mediaPlayerItem);

							// If the item is tracked in the DB
							if (activity.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// It was pinned
								if (cacheItem.cached) {
									// A pinned record whose file is gone, or whose file is not
									// checked, is unpinned.
									final boolean fileExists;
									if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filepath = activity.audioCacheService.getFilePath(url);
										final File file = new File(filepath);
										fileExists = file.exists();
									}
									else
										fileExists = false;
									if (!fileExists) {
										activity.audioCacheService.setItemCached(url, false);
										updated = true;
									}
								}
								// It was unpinned but its status is DOWNLOADED
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// If file cache can be restored and the file is present, mark it as pinned
									final boolean fileExists;
									// An unpinned DOWNLOADED record is pinned again when its file
									// is still there and reset to NONE otherwise; either way it
									// counts as an update.
									if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filepath = activity.audioCacheService.getFilePath(url);
										final File file = new File(filepath);
										fileExists = file.exists();
									}
									else
										fileExists = false;
									if (fileExists)
										activity.audioCacheService.setItemCached(url, true);
										// File cannot be restored; mark as not cached
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									updated = true;
								}

								// Check if queued item can start playing/downloading
								final CacheItem.CacheState status = cacheItem.status;
								// The status comes from the record fetched before the updates
								// above. With the queue limit overridden, queued tracks that are
								// cacheable and not live are handed to the download queue at once.
								if (overrideQueueLimit && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive())
										activity.audioCacheService.enqueueDownload(item.url);
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any row other than the
									// player's current track of this list is stale and becomes
									// STOPPED; for example a row left marked after the player
									// moved to another list.
									if (!(isAudioService && isCurrentItem)) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Update media player status
							// If the item is the one being used by the media player and the service is one of ours
							if (isAudioService && isCurrentItem) {
								// The player's current row mirrors the service: STREAMING or
								// PLAYING while it plays, PAUSED while paused; other player states
								// leave the record alone.
								if (activity.audioService.isPlaying()) {    // Playing or Streaming
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				// No audio service bound
				else {
					// Same file checks as above without any player state; records that need no
					// change skip the update flag through continue.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							final String url = item.url;

							// If the item is tracked in the DB
							if (activity.audioCacheService.isTracked(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// It was pinned
								if (cacheItem.cached) {
									// If the file presence is to be checked, and the file is missing
									boolean fileExists;
									if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filepath = activity.audioCacheService.getFilePath(url);
										final File file = new File(filepath);
										fileExists = file.exists();
									}
									else
										fileExists = false;
									// A pinned record whose file is present needs nothing, so the
									// update flag is skipped.
									if (fileExists)
										continue;   // File exists; do nothing
									activity.audioCacheService.setItemCached(url, false);
								}
								// It was unpinned but its status is DOWNLOADED
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									// If file cache can be restored and the file is present, mark it as pinned
									final boolean fileExists;
									if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final String filepath = activity.audioCacheService.getFilePath(url);
										final File file = new File(filepath);
										fileExists = file.exists();
									}
									else
										fileExists = false;
									if (fileExists)
										activity.audioCacheService.setItemCached(url, true);
										// File cannot be restored; mark as not cached
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								else
									continue;
								// Reached only after a pinned record was unpinned or a DOWNLOADED
								// record was repinned or reset.
								updated = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it back from the untyped result.
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(final Object results) {
			final Boolean updated = (Boolean) results;
			// The list is redrawn only when a record changed and the task was not cancelled in the
			// meantime.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Moves the seek bar and current-time label to the service position and posts itself again
	 * after 1000 ms while the service plays, so the chain ends by itself on pause or stop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the action name "audio_event" from the activity type.
	 */
	private static final String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0)
			return;
		playTrack(position);
		final String eventAction = getEventAction();
		final String eventLabel = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current in the activity's list, hands that list to the service and sends
	 * PLAY with the row index. If the service is not bound yet, the same intent is used to bind
	 * and the controls are updated later by onServiceConnected.
	 */
	private final void playTrack(final int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Needs both a row in the adapter and a service reference; without either nothing is sent.
		if (playItem != null && audioService != null) {
			// Ensure that the player will start with the current playlist
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", position);
			startService(i);
			// Dropping the cached title view makes updateControls replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Publishes a playlist description through the manager's static holder, then asks the manager
	 * to expand it from the resource arrays. The result returns as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh spinner runs meanwhile.
	 */
	private final void expandPlaylist() {
		Intent i = new Intent("com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552552_PlaylistManager.class);

		// Name, policy, modes and owner must match the values onCreate uses for the non-expandable
		// list.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio552552/playlist_994587_503402_552552";
		builder.policy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerId = getClass().getName(); // Tag the playlist with my classname

		Audio552552_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives resource ids, the same four arrays onCreate reads directly when the
		// list needs no expansion.
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552552_track_files);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552552_track_titles);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552552_track_descriptions);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552552_track_types);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552552_playlist.json");
		// The manager saves to the JSON file after expanding, so the EXPANDED handler does not
		// save again.
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		startRefreshSpin();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552552_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Request codes 1, 2 and 3 pick ringtone, notification or alarm, and the same codes are used
	 * as permission request codes so onRequestPermissionsResult can map the answer back. The
	 * pending fields are cleared at once when the permission is already granted and otherwise kept
	 * until the answer arrives.
	 */
	private final void requestSetSound(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else {
			// When the system says an explanation is due, a confirm dialog comes first: OK
			// requests the permission, while Cancel, any other button or dismissal clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				// Show an explanation to the user first; the permission is requested if they agree
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio552552.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			else
				// Request permission
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, a source that is
	 * not live, and telephony when a ringtone is wanted. Each failure shows a long toast, and only
	 * when all pass is the set-ringtone service started with the item, the playlist folder and the
	 * sound type.
	 */
	private final void setAsRingtone(final int requestedIndex, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(requestedIndex))
					audioItem = playlist.itemAt(requestedIndex);
				if (audioItem != null) {
					// getSoundTypeLabel throws for types other than the three RingtoneManager
					// types that requestSetSound and onRequestPermissionsResult pass.
					if (audioItem.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected reads back. Positions outside the playlist get no menu.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6: track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry needs telephony, the same check setAsRingtone makes.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private final void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text as title, then any of artist, album and year in brackets, then the URL for
	 * shareable items, all wrapped in the listening_to string. For example title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". Without a title only the URL is used.
	 */
	private final String formatNowPlaying(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlaying = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum)
							nowPlaying += ", " + album;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else if (hasYear)
						nowPlaying += year;
					nowPlaying += ")";
				}
				if (item.isShareable()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0)
				nowPlaying = item.url;
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Only a phone type of NONE counts as no telephony; when there is no TelephonyManager at all
	 * the device is treated as having telephony.
	 */
	private final boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the service holds a list that isSameAs this activity's list; most controls
	 * and broadcasts are gated on it.
	 */
	private final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position; -1 marks an item not built by onCreateTrackMenu
		// and goes to the superclass.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// From Android M the sound groups first need permission to write system settings
			// through the settings screen, then storage permission in requestSetSound.
			case 1: // Ringtone
				if (ringtoneEnabled)
					if (canWriteSettings())
						requestSetSound(1, position);
					else
						requestWriteSettings(1, position);
				break;
			case 2: // Notification sound
				if (notificationEnabled)
					if (canWriteSettings())
						requestSetSound(2, position);
					else
						requestWriteSettings(2, position);
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
					if (canWriteSettings())
						requestSetSound(3, position);
					else
						requestWriteSettings(3, position);
				break;
			// Builds the share text for the selected row rather than for the playing track.
			case 4: // Share
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							Toast.makeText(Audio552552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Audio552552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (i != null)
						startActivity(i);
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						// The selected item is remembered so that onPrepareDialog, run by
						// showDialog, can start the info fetch for it.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			// Both groups play the row now.
			case 14: // Play now
			case 15:
				playTrack(position);
				final String eventAction = getEventAction();
				final String eventLabel = getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the service holds this playlist and the item is
					// the current track.
					if (isSame && playlist.isCurrent(position)) {
						// Pause and stop only act on the service's current track when the service
						// holds this list.
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					if (isSame && playlist.isCurrent(position)) {
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;
			// On the current track of this list the player seeks to 0 and the saved position is
			// reset. On any other row only the saved position is reset, which needs a bound cache
			// service; the list is then redrawn to show the new progress.
			case 18: { // Replay
				boolean replayed = false;
				if (audioService != null && playlist != null) {
					final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					if (isSame && playlist.isCurrent(position)) {
						audioService.startTrackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setSavedPosition(playlist.keyAt(position), 0);
						replayed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.keyAt(position), 0);
						replayed = true;
					}
					// Update the progress in the GUI
					if (replayed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			// Downloads the track and starts it when the download ends. Each PLAY PendingIntent
			// gets a fresh request code, because PendingIntents with the same code and intent are
			// treated as one and would share extras.
			case 11: // Download and play
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// Only cacheable tracks from a source that is not live can be downloaded.
						final int requestCode = IdGenerator.next();

						// Create a PendingIntent so that the download knows exactly which Audio552552 object to call
						final String itemTitle = audioItem.title;
						Intent svcIntent = new Intent("com.CalviZa.sansinternet.audio.action.PLAY", null, this, AudioService.class);
						svcIntent.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", position);
						svcIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							svcIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_ID", playlist.id);
						svcIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio552552_PlaylistManager.getPreferencesName());
						if (itemTitle != null && !itemTitle.isEmpty())
							svcIntent.putExtra("com.CalviZa.sansinternet.extra.TITLE", itemTitle);
						// Pass the load intent to prompt the service to reload the playlist if it's unloaded
						// when the download completes.
						Intent loadIntent = Audio552552_PlaylistManager.buildLoadIntent(this, "Audio552552_playlist.json");
						// The wrapped LOAD intent lets the service reload this list from its JSON
						// file if it is no longer loaded when the download completes.
						svcIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio552552.this, IdGenerator.next(), loadIntent, 0));

						PendingIntent svcPendingIntent = PendingIntent.getService(Audio552552.this, requestCode, svcIntent, 0);
						if (svcPendingIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action is sent as a started-service intent carrying the same
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, svcPendingIntent);
							}
							else {
								Intent i = new Intent("com.CalviZa.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", audioItem.url);
								i.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", true);
								i.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT", svcPendingIntent);
								startService(i);
							}
							final String downloadEventAction = getEventAction();
							final String downloadEventLabel = getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(Audio552552.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// Queues the download only, with autoplay off when the service is started
						// by intent.
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(audioItem.url);
						else {
							Intent i = new Intent("com.CalviZa.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", audioItem.url);
							i.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			// Deletes the cached file, either directly or through the service's DELETE action.
			case 19: // Delete cached file
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.url);
						else {
							Intent i = new Intent("com.CalviZa.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", audioItem.url);
							startService(i);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when a guard above did nothing.
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
	 * extra and chooses where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552552_activity_title);
		// The controls are inflated from a stub; if inflation gives no view the stub is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// The list is assumed to be in the layout; later code uses recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (sourceId == -1)
			sourceId = SourceNames.getSourceId(this);
		boolean trackInfoPending;
		// Restores dialog and title state; a saved track info request makes trackInfoPending true
		// even if the dialog itself was not showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restores the refresh menu state so onCreateOptionsMenu can rebuild the spinner.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no automatic playback.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already busy, expandable lists are loaded from their saved JSON
		// and other lists are built straight from the resources. When it is busy, for example
		// after a rotation mid-load, no new request is made and its broadcast is awaited.
		if (!Audio552552_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552552_track_types, R.array.Audio552552_track_files);
			// While a track info dialog is open or pending the saved list is requested with a
			// maximum age of 0 rather than one day.
			if (playlistExpandable) {
				refreshAvailable = true;
				// 86400000 ms is one day
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Non-expandable lists are built here from the four resource arrays and shown at
				// once, without a manager round trip.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio552552/playlist_994587_503402_552552";
				Playlist.Builder resourceBuilder = builder.loadResources(this, R.array.Audio552552_track_files, R.array.Audio552552_track_titles,
					R.array.Audio552552_track_descriptions, R.array.Audio552552_track_types);
				resourceBuilder.policy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// Without saved state the flags are worked out again; the spinner resumes only if the
			// manager is expanding.
			if (savedInstanceState == null)
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio552552_track_types, R.array.Audio552552_track_files);
			if (Audio552552_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyToolbarTheme to take the accent from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
	 * now allowed the pending sound request continues to the storage check; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int reqCode, int res, Intent data) {
		if (reqCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSetSound(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(reqCode, res, data);
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the answer is true.
	 */
	private final boolean canWriteSettings() {
		boolean writePermitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			writePermitted = Settings.System.canWrite(this);
		return writePermitted;
	}

	/**
	 * Stores the sound request, then asks the user to grant settings access; OK opens this app's
	 * write-settings page, and Cancel or dismissal clears the request.
	 */
	private final void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Ask for permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.CalviZa.sansinternet"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument.
	 */
	private final void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Cancels any info fetch and drops the item and service references as the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	private final void updatePlayControls(final boolean isPlaying) {
		// The pause button shows only while playing this list; any other case, including the
		// service playing another list, shows play.
		final boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for null, and true when the value differs from lastHtml. Fed an item URL, it decides
	 * between a fresh metadata fetch and posting the info runnable directly.
	 */
	private final boolean isNewBadUrl(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * The track info request has ended, so a later cancel finds no task to act on.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * The new track info opens at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 binds the track info fields to its views when it is shown. One built for an earlier
	 * track is dropped, so that it is built and bound anew.
	 */
	void bindTrackInfo() {
		removeDialog(2);
	}

	/**
	 * Called with fetched metadata; the task references are cleared, and the dialog work is posted
	 * to uiHandler, whose Handler was created with the activity and so runs its work on that
	 * thread.
	 */
	final void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the result dialog is shown.
					removeDialog(3);
					String trackInfoString = "";
					// A null info or the shared empty instance means no stream data, so only the
					// item title is used.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						final String newLine = System.getProperty("line.separator");
						// A stream name is added below the title after two line breaks.
						trackInfoTitle = info.getStreamName().length() > 0 ? item.title + newLine + newLine + info.getStreamName() : item.title;
						// Status 0 reads as offline and any other value as online; then current
						// and unique listeners, peak, maximum and bitrate follow, one per line.
						trackInfoString = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = trackInfoString;
					// Artist, album and year are blanked so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.url);
				}
			});
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
	 * Each is built once and reused until removeDialog, with onPrepareDialog run on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				final LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request builds it
				// again.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = dlg;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 gets its fields bound; dialog 3 starts the info request for gettingTrackInfo each
	 * time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section shows only when its field is non-empty, and the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Artist
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					// Album
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					// Year
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					// Shoutcast
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					// Description
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout; the offset is 0 for
							// new info and the saved value after recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
				// The fetch depends on the item: live sources get stream metadata when the URL
				// passes isNewBadUrl and a runnable otherwise, assets are read from the APK, and
				// other tracks are fetched from their URL. No item posts the error runnable.
				final AudioItem item = gettingTrackInfo;
				if (item != null)
					if (item.source.isLive()) {
						if (isNewBadUrl(item.url)) {
							gettingTrackInfo = item;
							final Audio552552MetadataListener listener = new Audio552552MetadataListener(this, item);
							final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							metadataTask = fetchTask;
							fetchTask.execute(item.url);
						}
						else
							uiHandler.post(new Audio552552TrackInfoRunnable(this, item));
					}
					else {
						gettingTrackInfo = item;
						final Audio552552TrackInfoListener listener = new Audio552552TrackInfoListener(this, item);
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;
							try {
								final String filename = item.url;
								// A playlist still being reloaded after a restart gives no folder.
								final String path = playlist != null ? playlist.folder : null;
								// A folder "music" and file "a.mp3" give "music/a.mp3"; a null or
								// empty folder leaves the filename alone.
								String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetTask.execute(descriptor);
							}
							catch (IOException e) {
								// If the asset cannot be opened the request is abandoned and an
								// error is posted instead of a result.
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfo = null;
								if (uiHandler != null)
									uiHandler.post(new Audio552552ErrorRunnable(this));
							}
						}
						else {
							final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							metadataTask = remoteTask;
							remoteTask.execute(item.url);
						}
					}
				else {
					if (uiHandler != null)
						uiHandler.post(new Audio552552ErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Stores the list position and current track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	/**
	 * On returning to the activity an expandable list is refreshed: an EXPANDED status expands
	 * again, a SAVED status reloads with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Audio552552_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that state is being retained for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Creates or updates the adapter, starts a cache sync when both services are bound, restores
	 * the saved scroll position and then runs any pending auto-play.
	 */
	private final void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, Audio552552.this, Audio552552.this, playlist, R.layout.audio_list_row_audio552552));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// With both services at hand, the rows' cache records are brought in line with the files
		// and the player.
		if (playlist != null && audioService != null && audioCacheService != null) {
			// Only the latest sync is kept running.
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		// Restore the position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The index comes from savePosition, defaulting to the first row.
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null) {
			// The index is used once, whether or not playback was started, so a later refresh does
			// not play it again.
			if (autoPlayIndex >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only while the player is preparing, stopped or paused on another
				// list, so an already playing track is not interrupted.
				if (audioService.isPreparing() || audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						|| (audioService.isPaused() && !isSame))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (autoPlayPending) {
				// Pending auto-play starts track 0 only while the service is preparing or paused
				// on another list.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame))
					playTrack(0);
			}
			else
				return;
			// Reached only when auto-play was considered; the pending flag is then cleared.
			autoPlayPending = false;
		}
	}

	/**
	 * The dialog scroll offset is read from the live view only while the dialog shows; otherwise
	 * no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (gettingTrackInfo != null)
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Track info shown in the dialog
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", refreshAvailable);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the list's playback
	 * state name and current index, into this activity's private preferences. commit writes before
	 * returning.
	 */
	private final void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the position of the list
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds both services under one flag and registers each receiver once, then refreshes the
	 * controls; onStop undoes every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.CalviZa.sansinternet.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound together with the audio service, so onStop unbinds both
			// on the same condition.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when missing, since onStop unregisters them and sets them to
		// null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.CalviZa.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.CalviZa.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.CalviZa.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.CalviZa.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.CalviZa.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Shows stopped controls until the service connects.
		updateControls();
	}

	/**
	 * Asks the manager for the saved JSON list; the answer returns as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. The age is in milliseconds, and callers pass one day or 0.
	 */
	private final void loadPlaylist(final long maxAgeMillis) {
		final Intent i = new Intent("com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.LOAD", null, this, Audio552552_PlaylistManager.class);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552552_playlist.json");
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private final String getSoundTypeLabel(int ringtoneType) {
		final int typeStringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}

	/**
	 * The stored name wins and defaults to OFF; Enum.valueOf throws if a stored name matches no
	 * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private final Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private final Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Modes live in this named file, apart from getPreferences which holds the list position and
	 * track.
	 */
	private final SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.CalviZa.sansinternet.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * With the menu item present its action view becomes a ProgressBar and the pending flag is
	 * cleared; otherwise the request is recorded for onCreateOptionsMenu.
	 */
	private final void startRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Clears both the visible spinner and any pending spin request.
	 */
	private final void stopRefreshSpin() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		refreshSpinning = false;
	}

	/**
	 * The seek bar is looked up on every call, since onStop clears the reference; without it
	 * nothing is updated.
	 */
	private final void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// With this list playing the bar is enabled and its maximum is the track duration;
		// otherwise everything resets to stopped, with the no_track title and a redrawn list.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached or it shows nothing or the
				// no_track message, so an error or blanked title stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				final int pos = audioService.getPosition();
				String currentTime;
				if (pos != -1) {
					seekBar.setProgress(pos);
					currentTime = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				String trackLength = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTime(trackLength);
				// Starts the one-second updater while playing.
				if (audioService.isPlaying())
					// Update the progress bar
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				seekBar.setProgress(0);
			}

			// A fresh listener is installed on each call. User drags seek only when the service
			// holds this list, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayControls(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's list; on connect it may be swapped for the service's own instance, so both
	 * can then be one object, which setShuffleMode allows for.
	 */
	private Playlist playlist;

	/**
	 * Stores the service, refreshes controls, resumes blinking if paused on this list, reconciles
	 * playlists, runs any auto-play and redraws the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; the reference obtained can be
			// null, which the checks below allow for.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
				blinker.start();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service currently has no playlist
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// A service with no list or an empty list gets this activity's list.
					audioService.setPlaylist(playlist);
					// Don't start playing automatically
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// If the service has the current playlist, make sure the adapter has it too
				else if (playlist.isSameAs(servicePlaylist)) {
					// When the service already holds the same list, the activity adopts the
					// service's instance so the adapter shows its current track and state.
					playlist = servicePlaylist;
					// Don't auto-start when loading
					audioService.startTrackIndex = 0;
					audioService.setAutoPlay(false);
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play requested before the bind finished starts here.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	// Brings the loaded playlist in line with the one held by the audio service
	private final void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Applies only when the service already holds a list.
				Playlist.syncState();
				// When the service's copy is the same list but does not match this.playlist, the
				// loaded list's current index is moved to the track in the player. A list that
				// isSameAs fails for is left out and the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					// Get the index of the item that's either playing or loaded into the player
					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if its item is the player's current track.
					// Otherwise the loaded list is searched by item, then by URL; -1 leaves the
					// loaded list's index as it was. For example, a track moved from index 2 to 5
					// is found at 5 and becomes current.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						final AudioItem currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							index = loadedPlaylist.indexOf(currentServiceItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUrl(currentServiceItem.url);
						}
						else
							index = -1;
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The loaded list takes on the player's state, so the rows show it.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached unless the service holds a different list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Views are found lazily and cached; setTrackTitle's view is dropped in onStop and playTrack
	 * and found again on next use.
	 */
	private final void setTotalTime(final String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private final void setCurrentTime(final String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private final void setTrackTitle(final String trackTitle) {
		// The text is stored even when the view is missing, so saved state and later checks still
		// see it.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Stops the blink only when the label has been found, and leaves it visible.
	 */
	private final void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Publishes this list through the manager's static holder, then asks it to write the JSON
	 * file.
	 */
	private final void savePlaylist() {
		Intent intent = new Intent("com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.SAVE", null, this, Audio552552_PlaylistManager.class);
		intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552552_playlist.json");
		Audio552552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// On every connect the service is pointed at the shared cache file and the local one
			// is merged in.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.mergeCache(CACHE_LOCAL_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	private AudioCacheApi cacheConnection;

	/**
	 * -1 takes the accent from the toolbar theme's primary colour; any other value is used as is.
	 * The inactive colour is the theme-adjusted accent when a toolbar theme exists and equals the
	 * accent otherwise.
	 */
	private final void applyToolbarTheme(final int primaryColor) {
		if (primaryColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int primaryAccent = ThemeUtils.primaryColorOf(ThemeUtils.resolveTheme(this, toolbarTheme));
				accentColor = primaryAccent;
			}
		}
		else
			accentColor = primaryColor;
		inactiveColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int adjustedAccent = ThemeUtils.adjustAccent(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
			inactiveColor = adjustedAccent;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the inactive colour; the icon update methods recolour them
		// by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sequential shows the shuffle icon in the inactive colour and shuffle tints the current icon
	 * with the accent; any other mode falls back to the inactive icon.
	 */
	private final void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view == null)
			return;
		final int color;
		switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on both the activity's list and the service's list, shuffling each when
	 * shuffle is turned on, then updates the icon, stores the mode and shows any toast text.
	 */
	private final void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// When the two lists are one instance only one shuffle happens, and with no activity list
		// the service's list is still shuffled.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both are one instance, only the activity's copy is shuffled here.
				boolean adapterIsPlaylistSource = playlist != null ? !servicePlaylist.isSameInstance(playlist) : true;
				if (adapterIsPlaylistSource)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One-track uses the repeat-one icon and all-tracks the repeat icon, both with the accent; off
	 * uses the repeat icon with the inactive colour.
	 */
	private final void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		int color;
		switch (repeatMode) {
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Unlike shuffle, repeat goes through the service's own setter rather than its list.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Play resends this list to the service starting at its current index; prev and next go to the
	 * service only when it holds this list, and shuffle and repeat cycle their modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Ensure that the player will start with the current playlist
				audioService.setPlaylist(playlist);
				audioService.startTrackIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a list playback starts at index 0.
				final int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", currentIndex);
				i.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
				startService(i);

				final String eventAction = getEventAction();
				final String eventLabel = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				// With another list playing, prev and next only move this list's current row and
				// redraw; nothing is played.
				playlist.playPrevious();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, toasting the new state.
			final Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles off, then one track, then all tracks, then off again.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Codes 1 to 3 are the sound requests from requestSetSound. An empty result, as when the
	 * prompt is interrupted, sets nothing, and the pending request is cleared in every case,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the list, stops cache syncing, unbinds both services and unregisters all three
	 * receivers, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is already saving or expanding, since expansion
		// saves by itself.
		if (playlistExpandable && !Audio552552_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding does not stop playback, because the service was also started. A bind still in
		// flight, or lost with a disconnect, is unbound too.
		if (serviceBound || serviceBinding) {
			// Both connections are unbound under one flag because onStart binds them together.
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			cacheBound = false;
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next start finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * Share is kept as an always-shown icon or removed; the refresh item is kept only when the
	 * list is expandable, and a pending spin is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpin();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass's three-argument form builds its own menu entries.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A colour of -1 means no toolbar colour and leaves the controls background as it was; the
	 * accent is handed on, where -1 means taking it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, final int accent) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
				musicControlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(accent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		final int id = item.getItemId();
		if (id == R.id.share) {
			String text = "";
			// Share text comes from the service's now-playing text and URL when it has a track,
			// otherwise from this list's current item, and finally from the source name.
			if (audioService != null && audioService.hasTrack()) {
				// Use the now playing text, if there is a track
				final String nowPlayingText = audioService.getNowPlayingText();
				// The no_track message is not shared as a title.
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlayingText);
				final AudioItem currentItem = audioService.getCurrentItem();
				// Append the current URL
				if (currentItem != null && currentItem.isShareable()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				text = formatNowPlaying(playlist.getCurrentItem());
			if (text.length() == 0)
				text = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(i);
			processed = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			processed = true;
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		}
		else if (id == R.id.refresh) {
			// The list position is saved first so refreshAdapter can scroll back after the
			// expanded list arrives.
			savePosition();
			expandPlaylist();
			final String eventAction = getEventAction();
			final String eventLabel = getActivityTitleForAnalytics();
			processed = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			// The shuffle choices leave processed false, so the superclass also sees the item and
			// its result is returned.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			// Repeat choices need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem repeatModeItem = repeatMenu.findItem(itemId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
