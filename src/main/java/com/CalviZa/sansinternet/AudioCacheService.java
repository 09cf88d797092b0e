/*
 * Keeps a cache map of downloaded audio for one selected cache file at a time, starts and tracks
 * downloads, and has helper services load, save and update those maps on disk. A download goes
 * from download() to FileDownloader, and the service enters the foreground with a progress
 * notification. FileDownloaderReceiver then updates the map, the pending set and activeDownloads.
 * When the count returns to zero it saves the map if it changed and leaves the foreground. The
 * loader, saver and updater receivers match each result to the filename in flight and re-broadcast
 * it as an AudioCache local broadcast. Maps are shared by filename through a static registry, and
 * lastChangeTime and lastSaveTime decide whether a save is needed.
 */
package com.CalviZa.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Set in onCreate. Every broadcast this service sends or receives goes through it, so it must
   * exist before any receiver, listener or download path runs.
   */
  LocalBroadcastManager localBroadcastManager;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Name of the save in flight, or empty when idle. startSaver refuses a second save of the same
   * name, and saver results for other names are ignored.
   */
  private String savingFilename;
  /**
   * Name of the load in flight, or empty when idle. startLoader refuses a repeat of the same name,
   * and loader cancel and error results only count when they match it.
   */
  private String loadingFilename;
  /**
   * The file whose map is held in audioCacheMap. It is empty until setCurrentFile runs, and each
   * download started here is tagged with it.
   */
  private String currentFilename = "";
  /**
   * A load to start once the running save finishes, is cancelled or fails. It is cleared as soon
   * as that load starts, so it runs at most once.
   */
  private String queuedLoadFilename = "";
  /**
   * Compared with lastSaveTime by hasChanges: any status change after the last completed save
   * means the map must be saved again.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * URIs whose downloads are being tracked. The set is set back to null whenever it empties, so
   * every reader checks for null first, as isPending does.
   */
  private Set<String> pendingDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Downloads counted as active. Every end path (done, cancelled, error) decrements it and clamps
   * it at zero. Reaching zero triggers the save and removes the foreground notification.
   */
  private int activeDownloads;
  /**
   * Optional extra receiver of status changes. It is called after the STATUS_CHANGE broadcast, and
   * only when it is non-null.
   */
  private AudioCacheApi.StatusListener listener;

  /**
   * Registry of maps by cache filename. It is static, so maps outlive a destroyed service
   * instance. It is created lazily in registerMap; until then, lookups return null.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps;

  /**
   * Attached to every map the service adopts. It turns the map's own delete results into a DELETED
   * broadcast, or into an ERROR broadcast carrying a localized message with the path.
   */
  private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
      if (deleted)
        broadcastDeleted(fromUri, toPath);
      else
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
    }
  };

  /**
   * Initial map with no filename; onCreate replaces it only when it is null or the shared EMPTY
   * instance.
   */
  AudioCacheMap audioCacheMap = new AudioCacheMap(fileDeleteListener);

  /**
   * Attached to every adopted map. Each status change stamps lastChangeTime, broadcasts
   * STATUS_CHANGE with the state's enum name and the file, then forwards to listener.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String filePath, CacheItem.CacheState state) {
      // This stamp is what makes hasChanges true; without it, status updates would never trigger
      // saveIfChanged or an ONLY_IF_CHANGED save.
      lastChangeTime = System.currentTimeMillis();
      // Send broadcast
      Intent statusIntent = new Intent();
      statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra("com.CalviZa.sansinternet.extra.STATUS", state.name());
      statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILE", filePath);
      localBroadcastManager.sendBroadcast(statusIntent);
      if (listener != null) listener.onStatusChanged(filePath, state);
    }
  };

  /**
   * Handles AudioCacheLoader results. A plain load only counts for the current file. A merge load
   * folds the current map into the loaded one, makes that the current map, then deletes the source
   * file and flags it so mergeCache will not request it again.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        // An empty or missing filename ends the LOADED branch with no broadcast, whether or not
        // the merge flag is set.
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean success = false;
            // A merge of the current file into itself is skipped, and then no LOADED is broadcast
            // either.
            if (filename.length() > 0 && !filename.equals(currentFilename)) {
              // Only a map already in the static registry under this filename can be merged. If
              // none is found, nothing changes and success stays false.
              AudioCacheMap audioCacheMap = getMap(filename);
              if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                  audioCacheMap.deleteListener = fileDeleteListener;
                  audioCacheMap.statusListener = statusListener;
                  // The current map is passed to the loaded map's merge unless both are the same
                  // object, and then the loaded map replaces it as the current map.
                  if (audioCacheMap != AudioCacheService.this.audioCacheMap && AudioCacheService.this.audioCacheMap != null)
                    audioCacheMap.merge(AudioCacheService.this.audioCacheMap);
                  AudioCacheService.this.audioCacheMap = audioCacheMap;
                  // Registering under currentFilename makes later getMap and save calls for the
                  // current file use the merged map.
                  registerMap(currentFilename, AudioCacheService.this.audioCacheMap);
                }
                // Delete file after merge
                File file = getFileStreamPath(filename);
                String TO_PATH = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public final void onDeleted(boolean deleted) {
                    }
                  });
                  deleter.execute(TO_PATH);
                }
                // Persists the not-found flag so later mergeCache calls skip this file even after
                // a restart.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && audioCacheMaps != null)
                  audioCacheMaps.remove(filename);
                success = true;
              }
            }
            if (success) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            setCurrentFile(filename, true);
            // A finished load satisfies a queued request for the same file, so the queue entry is
            // dropped.
            if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE", false);
        // For a merge, a missing file is not an error; the flag stops future merge attempts. For a
        // plain load it is reported as an error only when it matches the load in flight.
        if (mergeAndDelete) {
          // The file was not found on disk. Remember this based on the filename.
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped silently; only a plain load in flight reports ERROR.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the save in flight. Each of the three outcomes clears
   * savingFilename so the same name can be saved again, then starts any queued load. Only SAVED
   * updates lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // For example, with lastChangeTime 5000 and the save finishing at 6000, lastSaveTime
          // becomes 6000 and hasChanges turns false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          Intent statusIntent = new Intent();
          statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.SAVED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(statusIntent);
          savingFilename = "";
          // The queued load starts only after the save has ended, and it is cleared so it runs
          // once.
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
            startLoader(queuedLoadFilename);
            queuedLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results, which concern downloads finished for a cache file other
   * than the current one. SAVED may fire the autoplay intent and always broadcasts DOWNLOADED. All
   * three outcomes release the key from the pending set and the active count when it was pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.CalviZa.sansinternet.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.CalviZa.sansinternet.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                // A cancelled PendingIntent only skips playback; the catch lets the bookkeeping
                // below still run.
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Only keys this service tracked change activeDownloads, so unrelated updates cannot
          // drive the count down.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path );
            // Decrement active download count
            activeDownloads--;
          // The clamp keeps extra decrements from going negative. At zero the map is saved if
          // changed, and stopForeground(true) also removes the notification.
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Hide the notification
            saveIfChanged();
            stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, path );
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.CalviZa.sansinternet.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancel and error only undo the tracking; no AudioCache broadcast is sent for them
          // here.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            // Decrement active download count
            activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Hide the notification
            saveIfChanged();
            stopForeground(true);
            }
          }
        }
      }
      else if ("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.CalviZa.sansinternet.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            // Decrement active download count
            activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Hide the notification
            saveIfChanged();
            stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader events. An event is handled when it is tagged with the current cache
   * file or its URI is in the current map. Each end event updates the map status and releases the
   * pending entry and the active count. DOWNLOADED events for other cache files are forwarded to
   * AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      boolean current = false;
      filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.AUDIO_CACHE_FILENAME");
      // current lets events through even for URIs the map does not hold yet. It also makes the end
      // paths decrement activeDownloads whether or not the URI is in the pending set.
      if (filename != null && filename.equals(currentFilename)) current = true;
      // Handle broadcasts
      if ("com.CalviZa.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
        // Marks the URI as downloading and tracks it as pending. The set ignores duplicates, so a
        // repeated DOWNLOADING leaves it unchanged.
        if (fromUri != null && fromUri.length() > 0 && (current || audioCacheMap.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.CalviZa.sansinternet.extra.TO_PATH");
          // Update status
          audioCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          // Track it as pending
          addPending(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.CalviZa.sansinternet.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.CalviZa.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (current || audioCacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.CalviZa.sansinternet.extra.TO_PATH");
            // Set as cached in the cache map
            audioCacheMap.setCached(fromUri, true);
            audioCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }
            // Computed before the URI is removed from the set below; checking after removal would
            // always miss it.
            boolean wasPending = current || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            // DOWNLOADED is broadcast for every handled URI, pending or not; only the count update
            // depends on wasPending.
            broadcastDownloaded(fromUri, toPath);
            if (wasPending) {
              // Decrement active download count
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                // Hide the notification
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
        // A download started under another cache file is forwarded to AudioCacheUpdater with that
        // filename, key and path, so that file's saved map gets updated, unless the current map
        // holds the URI too and has handled it above. A missing URI or path ends the handler.
        if (!current && !audioCacheMap.contains(fromUri)) {
          // Update the cache map for this file
          if (filename != null && filename.length() > 0) {
            // Get the from URI
            String key = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
            if (key == null || key.length() == 0) return;
            // Get the to path
            String path = intent.getStringExtra("com.CalviZa.sansinternet.extra.TO_PATH");
            if (path == null || path.length() == 0) return;
            // Send to AudioCacheUpdater
            Intent broadcastIntent = new Intent("com.CalviZa.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            // Include all the extras of the original broadcast
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            // Add the filename to the intent
            broadcastIntent.putExtra("com.CalviZa.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
            // Add the key to the intent
            broadcastIntent.putExtra("com.CalviZa.sansinternet.extra.KEY", key);
            // Add the path to the intent
            broadcastIntent.putExtra("com.CalviZa.sansinternet.extra.PATH", path);
            // Start the service
            ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
          }
        }
      }
      else if ("com.CalviZa.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Progress only updates the notification; the map is not touched, so progress does not
        // stamp lastChangeTime.
        String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (current || audioCacheMap.contains(fromUri))) {
          long downloaded = intent.getLongExtra("com.CalviZa.sansinternet.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.CalviZa.sansinternet.extra.TOTAL_BYTES", 0L);
          // Get the filename
          String toPath = intent.getStringExtra("com.CalviZa.sansinternet.extra.TO_PATH");
          String displayName = "";
          if (toPath != null) {
            displayName = toPath;
            // The shown name is the last path segment. For example "/files/audio/song.mp3" gives
            // "song.mp3"; a path with only backslashes is split at the last one, and a path with
            // neither separator is shown whole.
            int lastSlash = displayName.lastIndexOf('/');
            if (lastSlash < 0) lastSlash = displayName.lastIndexOf('\\');
            if (lastSlash >= 0) displayName = displayName.substring(lastSlash+1);
          }
          // Show the filename and the progress in the notification
          Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) downloaded, false).build();
          // Uses the same id as startForeground, so it replaces the foreground notification's
          // content in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.CalviZa.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (current || audioCacheMap.contains(fromUri))) {
          // Update status
          audioCacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          if (current || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            // Decrement active download count
            activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Hide the notification
            saveIfChanged();
            stopForeground(true);
            }
          }
        }
      }
      else if ("com.CalviZa.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (current || audioCacheMap.contains(fromUri))) {
          // Update status
          audioCacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
          // A downloader message goes out in the FILE extra. Without one, broadcastError sends
          // FILE as an empty string.
          String errorMessage = intent.getStringExtra("com.CalviZa.sansinternet.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.CalviZa.sansinternet.extra.FILE", errorMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          }
          else broadcastError();

          // As with cancel, the count drops for current-file events or tracked URIs, and reaching
          // zero saves and leaves the foreground.
          if (current || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            // Decrement active download count
            activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Hide the notification
            saveIfChanged();
            stopForeground(true);
            }
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service instance.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get the LocalBroadcastManager instance
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Get the notification manager
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist from API 26 on. The id "audio_cache" must match the one
    // getNotificationBuilder uses, or the notification has no channel.
    if (Build.VERSION.SDK_INT >= 26) {
      // Create notification channel
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      // Disable the dots that appear on the app icon in the home screen
      channel.setShowBadge(false);
      // Disable lights
      channel.enableLights(false);
      // Disable vibration
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Attaching statusListener here makes every status change on the initial map broadcast and
    // count as a change to save.
    if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
      audioCacheMap = new AudioCacheMap(fileDeleteListener);
    }
    audioCacheMap.statusListener = statusListener;
    // Register receivers
    // FileDownloaderReceiver
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.CalviZa.sansinternet.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.CalviZa.sansinternet.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.CalviZa.sansinternet.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.CalviZa.sansinternet.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.CalviZa.sansinternet.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }
    // AudioCacheSaverReceiver
  	if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  		saverReceiver = new AudioCacheSaverReceiver();
  		if (saverReceiver != null) {
  			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        savingFilename = "";
  		}
  	}
    // AudioCacheLoaderReceiver
  	if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  		loaderReceiver = new AudioCacheLoaderReceiver();
  		if (loaderReceiver != null) {
  			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
  		}
  	}
    // AudioCacheUpdaterReceiver
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.CalviZa.sansinternet.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no late result can touch the state being torn down.
   * saveIfChanged must run while audioCacheMap is still set, because it passes that map to the
   * saver.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The map may stay in the static registry, so its listeners are detached to stop it calling
    // back into this destroyed instance.
    if (audioCacheMap != null) {
      audioCacheMap.statusListener = null;
      audioCacheMap.deleteListener = null;
    }
    audioCacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches by action. START and SET_ITEM do nothing here. Save and load fall back to
   * currentFilename when no filename is given. START_NOT_STICKY means the system will not restart
   * the service on its own after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.CalviZa.sansinternet.AudioCache.action.START")) {
    }
    else if (action.equals("com.CalviZa.sansinternet.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.ONLY_IF_CHANGED", false);
      // For example, with ONLY_IF_CHANGED set, lastChangeTime 100 and lastSaveTime 200, hasChanges
      // is false and no save starts.
      if (!onlyIfChanged || hasChanges()) saveCache(filename);
    }
    else if (action.equals("com.CalviZa.sansinternet.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.CalviZa.sansinternet.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
      }
      startLoader(filename);
    }
    else if (action.equals("com.CalviZa.sansinternet.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.CalviZa.sansinternet.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, pendingIntent);
    }
    else if (action.equals("com.CalviZa.sansinternet.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.CalviZa.sansinternet.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * Passing a null map removes the entry. A null or empty filename is ignored, so such maps are
   * never registered.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
      if (audioCacheMaps != null) {
        if (map != null) audioCacheMaps.put(filename, map);
        else audioCacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for a null or empty name, an unregistered name, or before anything has been
   * registered.
   */
  public static AudioCacheMap getMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0 && audioCacheMaps != null)
      map = audioCacheMaps.get(filename);
    return map;
  }

  /**
   * A file with no registered map gets a new empty map, which is registered at once and filled by
   * a loader. A registered map is adopted; with load=true the previous map is merged into it
   * first. currentFilename is updated last.
   */
  private void setCurrentFile(String filename, boolean load) {
    // Get the map for the file, if it exists
    AudioCacheMap existingMap = getMap(filename);
    if (existingMap == null) {
      audioCacheMap = new AudioCacheMap(fileDeleteListener);
      audioCacheMap.statusListener = statusListener;
      registerMap(filename, audioCacheMap);
      startLoader(filename);
    }
    else {
      existingMap.deleteListener = fileDeleteListener;
      existingMap.statusListener = statusListener;
      if (load && audioCacheMap != null && existingMap != audioCacheMap) existingMap.merge(audioCacheMap);
      audioCacheMap = existingMap;
    }
    currentFilename = filename;
  }

  private boolean hasChanges() {
    // A strict comparison: a change and a save stamped in the same millisecond count as saved.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Saves under currentFilename; when that is empty, startSaver does nothing and the change stays
   * unsaved.
   */
  private void saveIfChanged() {
    boolean changed = hasChanges();
    if (changed) {
      long checkTime = System.currentTimeMillis();
      startSaver(currentFilename, audioCacheMap);
    }
  }

  /**
   * Built once and reused, so each progress update rewrites the same builder. download() resets
   * the text to empty for each new download.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading)).setCategory("service").
          setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).
          setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPending(String fromUri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  /**
   * Null-safe on both the set and the URI, since the set is dropped whenever it empties.
   */
  boolean isPending(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Same as download with no overwrite and no autoplay.
   */
  public boolean enqueueDownload(String fromUri) {
    return this.download(fromUri, false, false, null);
  }

  /**
   * Starts a download for the current cache file. It returns true for an already pending URI, a
   * cached URI whose file still exists, or a queued download. It returns false when the URI is
   * empty, the map is null, or storage is unavailable. The foreground notification and the count
   * are raised only when the downloader is started, and the URI is then marked pending.
   */
  public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // Checked first, so repeating a request for a pending URI returns true without starting a
    // second download.
    if (isPending(fromUri)) return true;
    // Check if already in the cache
    if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite && audioCacheMap.isCached(fromUri)) {
        String toPath = audioCacheMap.getPath(fromUri);
        File toFile = new File(toPath);
        // A cached entry whose file is gone falls through and is downloaded again.
        if (toFile.exists()) {
          audioCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
          intent.putExtra("com.CalviZa.sansinternet.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(intent);
          return true;
        }
      }
      // Runs after the cache check, so a cached hit still succeeds when storage is unavailable.
      if (!CacheSettings.isStorageAvailable()) return false;
      // Update status
      audioCacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
      // Enqueue this download
      // Ensure the folder exists
      File folder = new File(audioCacheMap.getFolder());
      // The result of mkdirs is ignored; an existing folder is fine.
      folder.mkdirs();
      // Generate the path for this download
      String path = audioCacheMap.generatePath(fromUri);
      // Set it in the cache map
      audioCacheMap.setPath(fromUri, path);
      // Send intent to the FileDownloader
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
      // Set the path from the cache map
      intent.putExtra("com.CalviZa.sansinternet.extra.TO_PATH", audioCacheMap.getPath(fromUri));
      intent.putExtra("com.CalviZa.sansinternet.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", autoplay);
      // Tagging with currentFilename lets FileDownloaderReceiver tell current-file events from
      // downloads started under another file.
      intent.putExtra("com.CalviZa.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
      intent.putExtra("com.CalviZa.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) intent.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
      intent.putExtra("com.CalviZa.sansinternet.extra.OVERWRITE", false);
      // Do not download text/html
      ArrayList<String> excluded = new ArrayList<>();
      excluded.add("text/html");
      intent.putStringArrayListExtra("com.CalviZa.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", excluded);
      // The count is raised and startForeground called right after the downloader starts. A later
      // end event that drops the count to zero stops the foreground again.
      startService(intent);
      // Show download progress in a notification
      Notification notification = getNotificationBuilder().setContentText("").build();
      // Increment active download count
      activeDownloads++;
      // Show the notification
      startForeground(R.id.audio_download_notification, notification);

      // Add to pending downloads
      addPending(fromUri);
      return true;
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The pending set and count are released later,
   * when FileDownloaderReceiver gets the CANCELLED event.
   */
  public void cancelDownload(String fromUri) {
    if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = audioCacheMap.getStatus(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.CalviZa.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
        intent.putExtra("com.CalviZa.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.CalviZa.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * False when there is no map.
   */
  public boolean isTracked(String fromUri) {
    boolean tracked = false;
    if (audioCacheMap != null) tracked = audioCacheMap.contains(fromUri);
    return tracked;
  }

  public boolean isCached(String fromUri) {
    boolean cached = false;
    if (audioCacheMap != null) cached = audioCacheMap.isCached(fromUri);
    return cached;
  }

  /**
   * Returns an empty string when there is no map.
   */
  public String getFilePath(String fromUri) {
    return audioCacheMap != null ? audioCacheMap.getPath(fromUri) : "";
  }

  /**
   * Returns true once a cached URI is found with storage available, before any deletion has
   * finished. A file already missing is marked not cached right away, without a DELETED broadcast.
   */
  public boolean deleteCachedFile(final String fromUri) {
    boolean deleting = false;
    if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
      if (CacheSettings.isStorageAvailable() && audioCacheMap.isCached(fromUri)) {
        deleting = true;
        String path = audioCacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            final String finalPath = path;
            // The callback records the deletion in this map, which stays registered after the
            // service has been destroyed.
            final AudioCacheMap map = audioCacheMap;
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
              @Override
              public final void onDeleted(boolean success) {
                if (success) {
                  // Set the item as not cached in the cache map
                  map.setCached(fromUri, false);
                  // Update the status
                  map.setStatus(fromUri, CacheItem.CacheState.READY);
                  broadcastDeleted(fromUri, finalPath );
                } else {
                  // Broadcast the error
                  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, finalPath));
                }
              }
            });
            deleter.execute(path);
          }
          else {
            // Set the item as not cached in the cache map
            audioCacheMap.setCached(fromUri, false);
            // Update the status
            audioCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          }
        }
      }
    }
    return deleting;
  }

  /**
   * Saves the current map under the given name; startSaver ignores empty names and a save already
   * running for that name.
   */
  private void saveCache(String filename) {
    startSaver(filename, audioCacheMap);
  }

  /**
   * Asks the loader to merge a file into the current map, skipping the current file and any file
   * flagged not found. The merge itself completes in AudioCacheLoaderReceiver.
   */
  public void mergeCache(String filename) {
    if (filename.length() > 0) {
      if (filename.length() <= 0 || filename.equals(currentFilename)) return;
      boolean notFound = false;
      if (filename != null && filename.length() > 0) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        // The flag key is "notfound_" followed by the filename, as written by markNotFound.
        if (preferences != null) notFound = preferences.getBoolean("notfound"+"_"+filename, false);
      }
      if (!notFound) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
        intent.putExtra("com.CalviZa.sansinternet.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Switching from file A to B registers and saves A's map under A, then adopts B without merging,
   * so A's entries do not leak into B. With no current file, B is adopted with load=true instead.
   */
  public void selectFile(String filename) {
    if (filename.length() > 0) {
      // Save the current cache filename if it's not blank
      if (audioCacheMap != null) {
        // Selecting the already current file does nothing.
        if (filename.equals(currentFilename)) return;
        if (currentFilename == null || currentFilename.length() <= 0) {
          setCurrentFile(filename, true);
          return;
        }
        registerMap(currentFilename, audioCacheMap);
        saveCache(currentFilename);
      }
      setCurrentFile(filename, false);
    }
  }

  /**
   * Runs one save per filename at a time. Registering the map first places it in the static
   * registry under that name; savingFilename is set before the saver starts so its result can be
   * matched.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerMap(filename, map);
      intent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
      savingFilename = filename;
      // Start saving the cache map for the filename
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Skips a name already loading. Starting a load that was queued clears the queue entry so the
   * saver receiver will not start it again.
   */
  void startLoader(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
    }
  }

  /**
   * Each setter here does nothing when there is no map. Status changes made through them stamp
   * lastChangeTime through statusListener.
   */
  public void setItemCached(String fromUri, boolean cached) {
    if (audioCacheMap != null) audioCacheMap.setCached(fromUri, cached);
  }

  public void setItemStatus(String fromUri, CacheItem.CacheState status) {
    if (audioCacheMap != null) audioCacheMap.setStatus(fromUri, status);
  }

  public void setItemProgress(String fromUri, int progress) {
    if (audioCacheMap != null) audioCacheMap.setProgress(fromUri, progress);
  }

  /**
   * Resets or sets the saved playback position of the item under key, its URL.
   */
  public void setSavedPosition(String key, int positionMs) {
    if (audioCacheMap != null) audioCacheMap.setSavedPosition(key, positionMs);
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no map.
   */
  public CacheItem getItem(String fromUri) {
    return audioCacheMap != null ? audioCacheMap.getItem(fromUri) : CacheItem.empty();
  }

  /**
   * Each helper sends a local broadcast with CATEGORY_DEFAULT, the same category the service adds
   * to its own filters.
   */
  void broadcastCancelled(String filename) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.CANCELLED");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  void broadcastLoaded(String filename) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.LOADED");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  /**
   * Sends FILE as an empty string, so receivers cannot tell which file failed.
   */
  void broadcastError() {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.ERROR");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILE", "");
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  /**
   * Carries the message in ERROR_MESSAGE and the URI in FILE.
   */
  void broadcastErrorMessage(String fromUri, String errorMessage) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.ERROR");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.ERROR_MESSAGE", errorMessage);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  void broadcastDeleted(String fromUri, String path) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.DELETED");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  void broadcastDownloaded(String fromUri, String path) {
    Intent statusIntent = new Intent();
    statusIntent.setAction("com.CalviZa.sansinternet.AudioCache.broadcast.DOWNLOADED");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", fromUri);
    statusIntent.putExtra("com.CalviZa.sansinternet.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(statusIntent);
  }

  /**
   * Writes "notfound_" plus the filename as true; for example "a.cache" becomes
   * "notfound_a.cache". apply() writes in the background, so the method returns before the flag is
   * on disk.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
  		if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound"+"_"+filename, true);
          editor.apply();
        }
  		}
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, not onBind, when clients bind again later.
    return true;
  }

}
