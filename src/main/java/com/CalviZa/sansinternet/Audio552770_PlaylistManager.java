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

/**
 * Manage Playlist operations in a background Intent Service.
 */

public class Audio552770_PlaylistManager extends IntentService
{
    // Actions.
    static final String actionLoad = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.action.LOAD";
    static final String actionSave = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.action.SAVE";
    static final String actionExpand = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.action.EXPAND";
    static final String actionCancel = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.action.CANCEL";

    // Broadcast actions.
    static final String broadcastSaved = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String broadcastLoaded = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String broadcastNotLoaded = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcastExpanded = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String broadcastError = "com.CalviZa.sansinternet.Audio552770.PlaylistManager.broadcast.ERROR";

    // Intent Extras.
    public static final String extraStatus = "com.CalviZa.sansinternet.PlaylistManager.extra.STATUS";
    static final String extraFileName = "com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME";
    static final String extraMaxAgeMillisecs = "com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String extraFilesResId = "com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    static final String extraTitlesResId = "com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    static final String extraDescriptionsResId = "com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extraTrackTypesResId = "com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String extraPlaylistId = "com.CalviZa.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    static final String extraSaveAfterExpanding = "com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Matches the start of the action and broadcast names only; the extra names use a shorter
     * prefix without Audio552770.
     */
    public static String getActionPrefix() { return "com.CalviZa.sansinternet.Audio552770.PlaylistManager."; }

    // Use a Status variable to which various methods can refer.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The PlaylistLoader and PlaylistExpander.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager.
    private LocalBroadcastManager broadcaster;

    // The current Playlist in memory.
    private static Playlist currentPlaylist;

    /**
     * The playlist is static, so it is shared by every instance and outlives a stopped service for
     * as long as the process lives.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // User cancelled the operation.
    private volatile boolean cancelled;

    /**
     * IntentService needs a public no-argument constructor so the system can create it; the string
     * names the worker thread.
     */
    public Audio552770_PlaylistManager()
    {
        super("Audio552770_PlaylistManager");
    }

    /**
     * Static method to create a suitable intent for the loadPlaylist action.
     * @param context The application or activity context.
     * @param fileName The name of the Playlist file to load.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // To load a playlist.
        Intent i = new Intent(actionLoad, null, context, Audio552770_PlaylistManager.class);
        i.putExtra(extraFileName, fileName);
        // 0 means no age limit, overriding the one-day default applied when the extra is absent.
        i.putExtra(extraMaxAgeMillisecs, 0L);

        return i;
    }

    /**
     * Load a Playlist from a file. Use a PlaylistLoader. Add the Playlist to the cache.
     * @param fileName The name of the file containing the Playlist to load.
     * @param maxAge The maximum age of the Playlist in milliseconds, or 0 for no limit.
     * @return Playlist loaded.
     */

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // The local Playlist to return.
        Playlist playlist = null;

        // A PlaylistLoader to do the work.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The loadPlaylist will take time. Be prepared to cancel...
                long before = System.currentTimeMillis();
                loader.load(this, fileName);

                // Returns null; a failure is ERROR_LOADING, and onHandleIntent then decides
                // between the cancelled and not-loaded broadcasts.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Loading did not complete...
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // What is the age of the Playlist in milliseconds?
                long age = before - loader.timestamp;

                // Age is measured from the moment just before loading, so the load's own duration
                // doesn't count. A timestamp later than that moment gives a negative age, which is
                // also treated as stale. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
                // earlier give age 90,000,000, so the result is STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge))
                {
                    // Playlist is not recent enough.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Load the Playlist contained in the PlaylistLoader.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // Only a playlist that passed the age check is cached.
                AudioService.onPlaylistLoaded(playlist);       // Put a new Playlist in the cache.
            }
            catch (FileNotFoundException e)
            {
                // Playlist file not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static method that retrieves the current PlaylistStatus from shared preferences.
     *
     * @param context The Context in which the applications shared preferences can be found.
     * @return The PlaylistStatus retrieved.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // The local status to return.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Use shared preferences.
        SharedPreferences prefs = context.getSharedPreferences("com.CalviZa.sansinternet.Audio552770.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant breaks statuses already written.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Is a loadPlaylist or expandPlaylist operation currently in progress?
     *
     * @param context The application or activity context.
     *
     * @return True if a loadPlaylist or expandPlaylist operation is in progress, or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        // Reads the persisted status, so it can be answered without a reference to the running
        // service.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Is an expandPlaylist operation currently in progress?
     *
     * @return True if an expandPlaylist operation is in progress, or false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a savePlaylist or expandPlaylist operation currently in progress?
     *
     * @param context The application or activity context.
     *
     * @return True if a savePlaylist or expandPlaylist operation is in progress, or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Handle the cancelling of the Playlist Manager. Set the Manager's state to cancelled.
     *
     * @param intent The intent that cancelled the service.
     * @param flags Start flags. Not used.
     * @param startId The start id. Not used.
     *
     * @return An integer for onStartCommand to return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, while onHandleIntent
            // handles intents one at a time on a worker thread, so a cancel must be caught here to
            // reach the work in progress. The cancelled flag stays set for the rest of this
            // instance's life, so any expand this instance handles afterwards is reported as
            // cancelled.
            if (actionCancel.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    // Request cancellation of the loadPlaylist process.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null)
                {
                    // Request cancellation of the expandPlaylist process.
                    expander.cancel();
                }

                // Make sure the user does not have to wait until the IntentService is destroyed.
                stopSelf();
            }
        }

        // The intent, including a cancel, is still queued for onHandleIntent, which ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the Playlist.
     * @param playlist The Playlist to save.
     * @param fileName The name of the file to which the Playlist file must be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean saved = false;

        // An empty or null name and a null playlist all end in ERROR_SAVING and an error broadcast
        // carrying the name as given.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Use PlaylistLoader to save the Playlist data.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // Save the Playlist.
                    loader.save(this, fileName);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);

            // Tell the interested party that the operation completed.
            Intent intent = new Intent();
            intent.setAction(broadcastSaved);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Add data for the BroadcastReceiver.
            intent.putExtra(extraFileName, fileName);
            // LocalBroadcastManager delivers only to receivers registered in this process.
            broadcaster.sendBroadcast(intent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Pass the fileName back with the error.
            broadcastError(fileName, null);
        }
    }

    /**
     * (Re)set the status of the PlaylistManager. Save it in the service's shared preferences so
     * that the application can easily find out if something is still happening in the background.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // Use shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.CalviZa.sansinternet.Audio552770.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously before returning. The status outlives the service,
                // so if the process dies mid-operation, readStatus keeps reporting the last value
                // until the next setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error... See extraStatus to get a clear idea of what actually
     * went on.
     *
     * @param fileName The file name, if it applies to the error.
     * @param playlistId The playlistId, if it applies to the error.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(broadcastError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status set just before this call, so callers must call setStatus first.
        i.putExtra(extraStatus, status.name());

        if (fileName != null)
            i.putExtra(extraFileName, fileName);

        if (playlistId != null)
            i.putExtra(extraPlaylistId, playlistId);

        broadcaster.sendBroadcast(i);
    }

    /**
     * Stuff that happens as soon as the PlaylistManager is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the local broadcast manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If the PlaylistManager is busy and it has to be destroyed, do our best to close things
        // in an orderly fashion.

        if (status != PlaylistStatus.SAVING)
        {
            // Instruct the PlaylistLoader to stop.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            // Instruct the PlaylistExpander to stop doing things...
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle the load, expand and save actions.
     *
     * @param intent Intent to process. This refers mainly to action and extras.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Resources resources;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (actionLoad.equals(action))
            {
                // Call this as soon as possible, so that readStatus reports it.
                setStatus(PlaylistStatus.LOADING);

                // Load a Playlist from a file.
                final String fileName = intent.getStringExtra(extraFileName);
                // Without this extra the limit is one day (86,400 s × 1000 = 86,400,000 ms);
                // createLoadIntent always sends 0, which means no limit.
                final long maxAge = intent.getLongExtra(extraMaxAgeMillisecs, 86400L * 1000L);

                Playlist loadedPlaylist = null;

                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(fileName, maxAge);
                // The loader or expander can be cancelled from onDestroy without the cancelled
                // flag being set, so all three are checked.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // OK, the Playlist has been loaded. This PlaylistManager operation completed
                // successfully. The user might want to know...
                if (loadedPlaylist != null)
                {
                    Intent i = new Intent();
                    i.setAction(broadcastLoaded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save the loaded Playlist as the current Playlist.
                    currentPlaylist = loadedPlaylist;

                    // Add data for the BroadcastReceiver.
                    i.putExtra(extraFileName, fileName);
                    i.putExtra(extraPlaylistId, loadedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
                else
                {
                    // The Playlist was not loaded. There is nothing here to play.
                    Intent i = new Intent();
                    i.setAction(broadcastNotLoaded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Pass on the status.
                    i.putExtra(extraStatus, status.name());

                    // Add data for the BroadcastReceiver.
                    i.putExtra(extraFileName, fileName);
                    broadcaster.sendBroadcast(i);
                }
            }
            else if (actionExpand.equals(action))
            {
                // Call this as soon as possible!
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the playlist stored by an earlier load or expand in this
                // process; with none, the ERROR_EXPANDING branch below runs.
                final Playlist unexpandedPlaylist = currentPlaylist; // This is the current Playlist which is still not expanded!

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;

                boolean saveAfterExpanding;

                if (unexpandedPlaylist == null)
                {
                    // Nothing to expand. Still broadcast something :-)
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);  // :-(
                    return;
                }

                filesResId = intent.getIntExtra(extraFilesResId, 0);
                titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                fileName = intent.getStringExtra(extraFileName);

                saveAfterExpanding = false;

                // A missing file name is null, not "", so it passes this test; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false))
                    saveAfterExpanding = true;

                // Kept so the cancel and error broadcasts below can name the playlist even though
                // the expander may have been created.
                final String playlistId = unexpandedPlaylist.id;

                Playlist expandedPlaylist = null;

                // Be prepared to get cancelled.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // Expand the loaded Playlist from the given string array resources.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null)
                        {
                            // All four resource id extras must be supplied; 0 is not a valid
                            // resource id, and getStringArray throws Resources.NotFoundException
                            // for it.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy additional Playlist fields.
                            expander.description = unexpandedPlaylist.description;
                            expander.author = unexpandedPlaylist.author;
                            expander.genre = unexpandedPlaylist.genre;
                            expander.artwork = unexpandedPlaylist.artwork;

                            // The expander builds a new and expanded Playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand still leaves a built playlist, which is
                // discarded here.
                if (expander != null && expander.isCancelled())
                {
                    // Get out now.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService keeps the expanded playlist in place of the unexpanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);


                    if (expandedPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(broadcastExpanded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the expanded Playlist as the current Playlist.
                        currentPlaylist = expandedPlaylist;

                        // Add data for the BroadcastReceiver.
                        i.putExtra(extraPlaylistId, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // Saving happens after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the status moves on
                    // from EXPANDED to SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else
                {
                    // Not clear what the user has to do.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (actionSave.equals(action))
            {
                // Call this as soon as possible!
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(extraFileName));
            }
            else if (actionCancel.equals(action))
            {
                // The onStartCommand method deals with it.
            }
        }
    }
}
