/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It records
 * each step's status in shared preferences and reports the outcome through local broadcasts. The
 * static loadedPlaylist is shared between requests: a successful LOAD sets it, EXPAND reads it and
 * replaces it with the expanded playlist, and SAVE writes it to a file. CANCEL is acted on in
 * onStartCommand, which runs before the queued work, and sets flags that the worker checks. The
 * static status helpers read the saved status, so other components can query progress without
 * binding to the service.
 */
package com.CalviZa.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552569_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. Besides the handlers, setLoadedPlaylist and
	 * getLoadedPlaylist give outside code access to it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this value for their STATUS extra,
	 * so setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, which the framework calls before onStartCommand and onHandleIntent, so
	 * every send in this class finds it set.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio552569_PlaylistManager() {
		super("Audio552569_PlaylistManager");
	}

	// Get a load playlist intent. A maximum age of 0 accepts a playlist of any age.
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component routes the intent to this service. The 0 put below overrides the
		// 86400000 default that onHandleIntent uses when the extra is absent.
		Intent intent = new Intent("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.LOAD", null, context,
				Audio552569_PlaylistManager.class);
		intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the result passes
	 * the age test; otherwise it returns null. Each path except cancel leaves FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not after the read.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load returns null. A cancel leaves the status to the caller;
				// a failure is ERROR_LOADING.
				if (playlistLoader.isCancelled()) {
					// nothing was loaded
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The playlist can either be fresh or stale. A stale
					// playlist is not returned.
					long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit, so the result is STALE and null. A negative age, from a
					// timestamp in the future, is also stale unless maxAge is 0 or less.
					if ((maxAgeMillisecs <= 0)
							|| ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
    /////////////////////////////////////////////////////////////////////////
	// Read the latest playlist status from preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.CalviZa.sansinternet.Audio552569.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// Only setStatus writes this key, and it stores an enum name(), so valueOf finds a
			// matching constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}	
		return status;
	}
	
	// Prefix of the service's action and broadcast names
	public static String getPrefix() {
		return "com.CalviZa.sansinternet.Audio552569.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a missing file name ends as ERROR_SAVING with an error broadcast;
		// fileName may be null in that broadcast.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means onDestroy sees this loader. The SAVING status set
			// just above makes onDestroy leave it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", fileName);
					// PLAYLIST_SAVED carries only the file name, not the playlist id.
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
    }

    // Update the status and save it to the shared preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.CalviZa.sansinternet.Audio552569.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS", status.name());
		// The file name and playlist id extras are added only when non-null, so receivers must
		// allow for either being absent.
		if (fileName != null) {
			intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    /////////////////////////////////////////////////////////////////////////////
	// Return the currently loaded playlist, which may be null
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// Is the playlist being expanded?
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	// These helpers depend on the saved status, so a process that ended mid-step leaves
    	// LOADING, EXPANDING or SAVING in preferences until the next setStatus.
    	PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

	// Is the playlist being loaded or expanded?
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	// Is the playlist being saved or expanded?
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is never cancelled here, so a save is not cut short. A pending
		// or running load is marked cancelled by setting its state directly.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// super.onDestroy comes last, after any loader or expander has been told to stop.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the file name is checked. An empty or missing name
				// therefore goes LOADING, then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel wins even if loadPlaylist
					// returned a playlist. The expander check can see an expander left from an
					// earlier EXPAND in this service instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Save the playlist. A loaded playlist can be used
						// to expand it.
						loadedPlaylist = playlist;
						intentBroadcast.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", fileName);
						intentBroadcast.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Use the static loaded playlist
				final Playlist loadedPlaylist = Audio552569_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = loadedPlaylist.id;
					// Each ID names a string array resource; the four arrays are passed to
					// addTracks in the order files, titles, descriptions, track types.
					final int filesResID = intent.getIntExtra(
							"com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(
							"com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra(
							"com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra(
							"com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent
							.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
					// A null name passes this test, because "".equals(null) is false. If the flag
					// is set, savePlaylist then records ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName)
							&& intent.getBooleanExtra(
									"com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel seen before expansion returns at once, without building anything or
					// broadcasting EXPANDED.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist == null) {
						// nothing to do
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the loaded playlist's id and name; the
							// remaining properties are copied onto it just below.
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources
										.getStringArray(trackTypesResID);

								// Transfer loaded playlist's properties to
								// expanded playlist
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.email = loadedPlaylist.email;
								playlistExpander.website = loadedPlaylist.website;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;

								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over a null result, so a cancel during
					// addTracks reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService keeps the expanded playlist in place of the loaded one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast
									.setAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the loaded playlist
							Audio552569_PlaylistManager.loadedPlaylist = playlist;
							intentBroadcast.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
						}
					}
				}
			} else if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Use the static loaded playlist
				final Playlist loadedPlaylist = Audio552569_PlaylistManager.loadedPlaylist;
				final String fileName = intent
						.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, fileName);
			} else if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker thread, so a CANCEL
		// waiting behind a running load would only be seen afterwards. Handling it here, on the
		// main thread, lets it reach the running loader or expander.
		if (intent != null
		    && "com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which checks the loader and expander again. The CANCEL
			// intent is still queued by super and is ignored in onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} 
}
