/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome with a local broadcast whose action begins with
 * getActionPrefix(). Each step records a PlaylistStatus both in a volatile field and, through a
 * synchronous commit, in private shared preferences, so static helpers such as isLoading can read
 * progress from any context. The last loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE use as their input, so a LOAD or setCurrentPlaylist has to come first. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the active loader or expander.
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

public class Audio552080_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or change these fields on the main thread
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// set once a cancel request has been received
	private volatile boolean cancelled;

	/**
	 * Created in onCreate, before any intent is handled, and used for every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every instance of the service and remains after the service is
	 * destroyed.
	 */
	private static Playlist currentPlaylist;


	 // name for worker thread
	 public Audio552080_PlaylistManager() {
	         super("Audio552080_PlaylistManager");
	 }

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.LOAD", null,
			context, Audio552080_PlaylistManager.class);
		loadIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns the age check off. An intent built without this extra gets a
		// 24-hour limit instead.
		loadIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	 @Override
	 public void onCreate() {
	         super.onCreate();
	         broadcastManager = LocalBroadcastManager.getInstance(this);
	 }

	 @Override
	 public void onDestroy() {
		 // A loader that is writing a file (status SAVING) is left alone; only a pending or
		 // running load is marked cancelled.
		 if ((this.status != PlaylistStatus.SAVING)
			&& (this.loader != null)
			&& (this.loader.isPending() || this.loader.isRunning())) {
			 loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		 }
		 if (this.expander != null) {
			 if (this.expander.isPending() || this.expander.isRunning()) {
				 expander.cancel();
			 }
		 }

		 // let super clean up
		 super.onDestroy();
	 }

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// get starting time
				long timeNow = System.currentTimeMillis();

				// read playlist file from disk
				this.loader.load(this, filename);

				// only a completely read file is checked for its age and parsed
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The loader's timestamp is compared with the time taken before reading. E.g.
					// with the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier
					// is STALE. A timestamp in the future gives a negative age and is STALE too.
					long playlistLoadElapsedTimeMillis = timeNow - this.loader.timestamp;

					// check if we're expecting an age check
					if (maxAgeMillis > 0) {
						if ((playlistLoadElapsedTimeMillis < 0) || (playlistLoadElapsedTimeMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
    						return null;
						}
					}

					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
	 			setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}

	private static final String PREFS_NAME = "com.CalviZa.sansinternet.Audio552080.PlaylistManager";

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// A missing entry yields UNKNOWN. A present one holds a constant name exactly as
				// setStatus wrote it.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
	    return "com.CalviZa.sansinternet.Audio552080.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio552080_PlaylistManager.currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a status read right after setStatus returns
				// already sees the new value in the preferences.
				sharedPreferencesEditor.commit();
	        }
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so callers call setStatus before this.
		broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
	    return Audio552080_PlaylistManager.currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts both here and in isSaving; an expand can be followed by a save of its
		// result.
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	@Override
	 protected void onHandleIntent(Intent intent) {
        if (intent != null) {
	         final String action = intent.getAction();

	         if ("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.LOAD".equals(action)) {
		 		setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
				// This default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				final long maxAgeMillis = intent.getLongExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				Playlist playlist = null;

	            // A null or empty file name fails at once with ERROR_LOADING and an error
	            // broadcast that carries no playlist id.
	            if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
		 		else {
		 			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
		 			return;
		 		}

	 			// Cancellation outranks the result: even a playlist that loaded completely is
	 			// reported as CANCELLED_LOADING if a cancel was flagged in the meantime.
	 			if (cancelled
	 				|| ((this.loader != null) && this.loader.isCancelled())
	 				|| ((this.expander != null) && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		     		broadcastError(filename, null);
	 			}
	 			else {
	 				if (playlist != null) {
						// handle Intent
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the input for later EXPAND and SAVE requests.
							Audio552080_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", filename);
		                     broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
	 				}
		            else
		            {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS", status.name());
		                broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
		             }
	 			}
				return;
			}

	 		if ("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.EXPAND".equals(action)) {
		 		setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				boolean saveWhenDoneExpanding = false;
				String filename = "";
		 		// EXPAND works on the playlist from the last LOAD, EXPAND or setCurrentPlaylist;
		 		// with none, it ends in ERROR_EXPANDING.
		 		Playlist inPlaylist = Audio552080_PlaylistManager.currentPlaylist;

				if (inPlaylist != null) {
					final String playlistId = inPlaylist.id;
					// Four string-array resource ids, each defaulting to 0 when its extra is
					// absent; their arrays are given to the expander as the new tracks.
					final int filesResId = intent.getIntExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
					// Saving is requested only with a non-empty name and the flag set. A missing
					// FILENAME extra gives null, which passes this test but makes savePlaylist
					// report ERROR_SAVING.
					saveWhenDoneExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra("com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	     				broadcastError(null, inPlaylist.id);
						return;
					}
		 			else if (inPlaylist != null) {
			 			Resources res = getResources();
						if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (this.expander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the input's id, name, description,
                                // language, category and origin.
                                this.expander.description = inPlaylist.description;
                                this.expander.language = inPlaylist.language;
                                this.expander.category = inPlaylist.category;
                                this.expander.origin = inPlaylist.origin;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                         	}
						}
					}

	 				// the cancelled flag was checked above; this checks the expander itself
		 			if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 					broadcastError(null, playlistId);
						return;
					}
		            else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			 			// AudioService keeps the expanded playlist in place of the input one.
			 			AudioService.onPlaylistExpanded(playlist);
		            }
		            else {
			 			setStatus(PlaylistStatus.ERROR_EXPANDING);
	 		     		broadcastError(null, playlistId);
						return;
		            }

					// Sent after AudioService already has the expanded playlist. currentPlaylist
					// is replaced so that a following SAVE writes the expanded version.
					if (playlist != null) {
						// handle Intent
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio552080_PlaylistManager.currentPlaylist = playlist;
		                     broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

		            // Runs after the PLAYLIST_EXPANDED broadcast, so listeners get it before
		            // PLAYLIST_SAVED or the save error.
		            if (saveWhenDoneExpanding) {
			 			savePlaylist(playlist, filename);
		            }
				}
				else
	            {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
     				broadcastError(null, null);
				}

	 			return;
			}

		    if ("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.SAVE".equals(action)) {
		 		setStatus(PlaylistStatus.SAVING);

		 		// SAVE writes the current playlist; with none, or with no file name, savePlaylist
		 		// reports ERROR_SAVING.
		 		Playlist playlist = Audio552080_PlaylistManager.currentPlaylist;
		 		final String filename = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			 	return;
			}

			if ("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
	 	}
 	    }
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread because queued intents reach onHandleIntent one at a
			// time, so a CANCEL would otherwise wait behind the work it is meant to stop. The
			// flags are then seen by the worker; the intent itself still goes to super and reaches
			// the empty CANCEL branch.
			if ("com.CalviZa.sansinternet.Audio552080.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}

	 	return super.onStartCommand(intent, flags, startId);
	 }

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
	 		setStatus(PlaylistStatus.SAVING);
	 		// Replaces the field, so from here on onDestroy and onStartCommand see this saving
	 		// loader.
	 		this.loader = new Playlist.PlaylistLoader(playlist);

	 		if (this.loader == null) {
	 			return;
	 		}

			try {
				this.loader.save(this, filename);
	 			setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
		 		return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached on bad arguments and on an IOException from save. The status is set before
		// broadcastError so the error broadcast carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
 		broadcastError(filename, null);
	}
}
