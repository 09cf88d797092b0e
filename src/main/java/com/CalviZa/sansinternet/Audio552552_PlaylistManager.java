/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Loading
 * goes through loadPlaylist; expanding builds a larger playlist from string-array resources and
 * may chain into savePlaylist; saving writes the static currentPlaylist. Progress is kept in the
 * volatile status field and also persisted in private SharedPreferences, so the static getStatus
 * helpers can read it from any ContextWrapper. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the running loader and expander, and onDestroy cancels whatever is
 * still pending or running.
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

public class Audio552552_PlaylistManager extends IntentService
{
    /**
     * Actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on as
     * soon as the intent arrives.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions sent back to receivers. BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the status name at the time of
     * sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.CalviZa.sansinternet.Audio552552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit for a load. When the extra is absent, onHandleIntent falls back to 24 hours
     * (86,400,000 ms); a value of 0 or less turns the check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.CalviZa.sansinternet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.CalviZa.sansinternet.Audio552552.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. Successful loads and expansions replace it, and
	 * the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;	
	/**
	 * Also reassigned by savePlaylist to write a playlist, which is why onDestroy leaves the
	 * loader alone while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus also writes it to shared preferences for the static
	 * readers.
	 */
	private volatile PlaylistStatus status;
	
	public Audio552552_PlaylistManager()
	{
		super("Audio552552_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates Intent to request playlist data from given file name
	 * @param ctx - Context
	 * @param path - name of the playlist file
	 * @return Intent
	 */
	static Intent buildLoadIntent(Context ctx, String path)
	{
		Intent result;
		
		result = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio552552_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, path);
		// Don't use local playlist if it was created more than given length of time ago.
		// 0 disables the age check.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * Reads the persisted status rather than asking a running service instance, so it works from
	 * any component holding a ContextWrapper.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING;
    }

    public static String getPreferencesName()
	{
		return PREFS_NAME + ".";
	}
	
	static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Reads the stored status; defaults to UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			if (settings.contains(PREFS_STATUS_KEY))
			{
				// The stored string is the enum name written by setStatus, so valueOf maps it back
				// to the same constant.
				result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Ensure singleton instance of LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A saving loader is not cancelled, because savePlaylist reuses the loader field for
		// writing. Otherwise, only a pending or running loader or expander is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells the receiver which operation ended, for example
		// CANCELLED_LOADING or ERROR_SAVING; the file name and id are added only when known.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Sets the field first, then persists the name with commit(), which writes synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Handles the load, expand and save actions and broadcasts the results.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// buildLoadIntent always supplies 0, which skips the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist result = null;

				// A null or empty file name skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					result = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after loadPlaylist returns. The service flag or
					// a cancelled loader or expander turns the outcome into a CANCELLED_LOADING
					// error broadcast, even when a playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (result != null)
						{
	                        if (result != null)
	                        {
	                            Intent loadIntent = new Intent();
	                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The shared current playlist is replaced before the broadcast is
	                            // sent, so a receiver calling getCurrentPlaylist already gets the
	                            // new one.
	                            currentPlaylist = result;
	                            loadIntent.putExtra(EXTRA_FILENAME, filename);
	                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                            broadcastManager.sendBroadcast(loadIntent);
	                        }							
						}
						else
						{
							// A null result that was not cancelled means stale data, a missing
							// file or a failed load, as set by loadPlaylist.
							Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// EXPANDING is set before any check, so a missing current playlist still passes
				// through this status on its way to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist, so a load must have succeeded,
				// or setCurrentPlaylist must have been called, beforehand.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					String playlistId, filename;
					int titlesResId, descriptionsResId, filesResId, trackTypesResId;
					Playlist expandedPlaylist;
					boolean saveAfterExpanding = false;
					
					playlistId = unexpandedPlaylist.id;
					expandedPlaylist = null;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name also passes this test, since "".equals(null) is false;
					// savePlaylist then turns it into ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled)
					{
						expandedPlaylist = null;	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The expander takes the unexpanded playlist's id and name, copies its
							// description, artwork, category and version, and then adds tracks
							// from the four string arrays named by the resource-id extras.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.artwork = unexpandedPlaylist.artwork;
								expander.category = unexpandedPlaylist.category;
								expander.version = unexpandedPlaylist.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during addTracks or build is seen through the
					// expander; the built playlist is discarded and CANCELLED_EXPANDING is
					// broadcast.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService keeps the expanded playlist in place of the unexpanded
							// one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent expandIntent = new Intent();
								expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared current one before the
								// broadcast, so a later ACTION_SAVE_PLAYLIST writes the expanded
								// version.
								currentPlaylist = expandedPlaylist;
								expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandIntent);
							}
							// Saving runs inside the same request, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
							// queued intent is handled.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever the shared current playlist is when this intent is handled; a
				// null playlist or a null or empty file name yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Every intent, including a cancel, is still passed to super.onStartCommand and
				// queued; a cancel then reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Loads a playlist from the given file.
	 * Returns null if the data is older than maxAgeMillisecs (when positive),
	 * or if loading fails or is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		// This local shadows the status field. Only the catch blocks assign it, and setStatus then
		// copies it into the field and preferences.
		PlaylistStatus status;
		
		// Each load puts a new loader in the shared field so that onStartCommand and onDestroy can
		// cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the age is measured from when loading began.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = loadTime - loader.timestamp;
					// Example: with maxAgeMillisecs 3,600,000, loadTime 10,000,000 and timestamp
					// 5,000,000, age is 5,000,000, which is over the limit, so the result is
					// STALE. A timestamp later than loadTime gives a negative age and is also
					// STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// Loader exists, but data is stale - not an error condition
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the fresh playlist before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled loader returns null here with the status still LOADING;
				// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				return result;
			}
			catch (FileNotFoundException e)
			{
				// A missing file is kept apart from other read errors so that receivers of
				// BROADCAST_PLAYLIST_NOT_LOADED can see NOT_FOUND.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return result;
	}
	
	/**
	 * Writes the playlist through a loader built around it and broadcasts BROADCAST_PLAYLIST_SAVED
	 * on success. A null playlist, a null or empty file name, or an IOException each end in
	 * ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// The loader is stored in the shared field, which is why onDestroy does not cancel
				// the loader while the status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent saveIntent = new Intent();
						saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
						saveIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(saveIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
