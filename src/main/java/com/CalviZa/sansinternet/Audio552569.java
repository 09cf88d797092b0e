/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound AudioService
 * and keeps each row's download state in step with a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by the
 * Audio552569_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache sync, unbinds and unregisters, so these live only between the two
 * calls. The playback bar is refreshed by updatePlaybackUi and AudioServiceReceiver, while the
 * menus set ringtones after permission steps, share, download and show track info dialogs.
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

public class Audio552569 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuCreator {

    /**
     * Group ids for context menu entries. Each entry is added with the track's position as its
     * item id, so onContextItemSelected picks the action from the group and the track from the id.
     * The ringtone, notification and alarm groups carry the same values, 1, 2 and 3, that the
     * permission flow uses as request codes.
     */
    static final int CONTEXT_MENU_GROUP_TRACK_RINGTONE = 1;

    static final int CONTEXT_MENU_GROUP_TRACK_NOTIFICATION_SOUND = 2;

    static final int CONTEXT_MENU_GROUP_TRACK_ALARM_SOUND = 3;

    static final int CONTEXT_MENU_GROUP_TRACK_SHARE = 4;

    static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids of the two managed dialogs. showDialog creates each one once through onCreateDialog, and
     * onPrepareDialog refills it on every show; removeDialog makes the next show create it afresh.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Saved-state keys.
     */
    private static final String SAVED_GETTINGTRACKINFO = "GettingTrackInfo";

    private static final String SAVED_LASTBAD7HTML = "LastBad7Html";

    private static final String SAVED_NEEDREFRESHACTION = "NeedRefreshAction";

    private static final String SAVED_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_SHOWINGTRACKINFO = "ShowingTrackInfo";

    /**
     * Saves refreshSpinning, which holds a spinner that was asked for before the refresh menu item
     * existed.
     */
    private static final String SAVED_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";

    private static final String SAVED_STATUSTEXT = "StatusText";

    private static final String SAVED_TRACKINFOALBUM = "TrackInfoAlbum";

    private static final String SAVED_TRACKINFOARTIST = "TrackInfoArtist";

    private static final String SAVED_TRACKINFODESCRIPTION = "TrackInfoDescription";

    private static final String SAVED_TRACKINFOSCROLLY = "TrackInfoScrollY";

    private static final String SAVED_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";

    private static final String SAVED_TRACKINFOTITLE = "TrackInfoTitle";

    private static final String SAVED_TRACKINFOYEAR = "TrackInfoYear";

    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * The last swatch colour that was not -1, painted as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored across recreation, and several paths compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Binding is
     * asynchronous, so nearly every use checks it for null; while it is null the play, pause and
     * stop controls do nothing and prev/next only move the playlist selection.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so it is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;

    private boolean cacheServiceBound;

    /**
     * The bound cache service. Where it is needed but null, the download and delete menu actions
     * start AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver here is registered on this in-process manager, so only broadcasts sent
     * through the same local manager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache sync runs at a time: refreshAdapter cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated body of the track info dialog. onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text, reset to 0 for each new track and restored after the
     * description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, filled by fillTrackInfo and saved and restored across
     * recreation so the dialog can be rebuilt with the same content; an empty or null value hides
     * that section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before the loading dialog is shown, read in
     * onPrepareDialog to start the fetch, and saved so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;

    /**
     * Background task fetching info for pendingItem. Cancelling the loading dialog or destroying
     * the activity cancels it, and clearTrackInfo and showTrackInfo drop it when the request ends.
     */
    MetadataTask pendingTask;

    /**
     * Compared with a live track's URL in isNewErrorHtml; when they are equal the metadata fetch
     * is skipped. Declared volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * the playlist is loaded, saved and refreshed through that service and survives recreation
     * through saved state.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the service are ready.
     * onServiceConnected and refreshAdapter consume it and reset it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, held only while needRefresh keeps it in the menu;
     * startRefreshSpinner and stopRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only while a spinner is wanted but no refresh item is there to show it;
     * onCreateOptionsMenu then starts it. When the spinner is actually shown this goes back to
     * false.
     */
    private boolean refreshSpinning;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is up; OK and cancel clear it, and onPrepareDialog fills
     * the dialog only while it holds.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds an equal one, this field is replaced
     * by the service's instance, so both sides then share one object and its index and state.
     */
    private Playlist playlist;

    private AudioCacheApi pendingAdapterSetup;

    /**
     * The views below are found lazily with findViewById and cached; onStop nulls seekBar and
     * trackTitleView so the next lookup finds the views again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate fills it from SourceNames.getSourceId, and the share actions pass
     * it to SourceNames.getSourceName for their fallback text.
     */
    int accentColor = -1;

    /**
     * The ringtone request (1, 2 or 3) and track index waiting on a permission answer; -1 in both
     * means nothing is pending. Every path that ends the request resets both to -1 so a stale
     * request cannot be replayed.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * Start values only; applyToolbarColors replaces both. The active colour tints the play
     * controls and time and title text, and the inactive one tints the shuffle and repeat icons
     * when their mode is off.
     */
    private int activeIconColor = -536870913;

    private int inactiveIconColor = -536870913;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, which keeps the two bindService calls from
     * repeating.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Switches for the context and options menu entries; a false value keeps the entry out of the
     * menu and makes its action fall through.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean textVisible = false;

    /**
     * Created along with the activity, so runnables posted to it run on the main thread, where
     * dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is started
     * once the playlist and the service are both present, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs once the AudioService bind completes. The service's playlist wins when it is non-empty
     * and the same as ours, so the list shows the live state; an empty or missing service playlist
     * is replaced with ours; a different non-empty one is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio552569.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio552569.this.serviceBound = true;
            Audio552569.this.updatePlaybackUi();
            // A track that is paused on this playlist shows its elapsed time blinking.
            if (Audio552569.this.audioService != null && Audio552569.this.isPlayingThisPlaylist()
                    && Audio552569.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio552569.this.startTextBlink();
            }
            if (Audio552569.this.playlist != null && Audio552569.this.audioService != null) {
                Playlist servicePlaylist = Audio552569.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means later index and state changes made by
                    // the service show up directly in the list.
                    if (Audio552569.this.playlist.isSameAs(servicePlaylist)) {
                        Audio552569.this.playlist = servicePlaylist;
                        Audio552569.this.audioService.startTrackIndex = 0;
                        Audio552569.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio552569.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio552569.this.audioService.setPlaylist(Audio552569.this.playlist);
                    Audio552569.this.audioService.startTrackIndex = 0;
                    Audio552569.this.audioService.setAutoPlay(false);
                }
                // An explicit autoplay track wins over pendingAutoPlay; each request is cleared
                // after use, so it plays once per launch.
                if (Audio552569.this.autoPlayTrack >= 0) {
                    Audio552569.this.playTrack(Audio552569.this.autoPlayTrack);
                    Audio552569.this.autoPlayTrack = -1;
                    Audio552569.this.pendingAutoPlay = false;
                } else if (Audio552569.this.pendingAutoPlay) {
                    Audio552569.this.playTrack(0);
                    Audio552569.this.pendingAutoPlay = false;
                }
            }
            // The icons are set from the stored modes, which are independent of whichever playlist
            // branch ran above.
            Audio552569.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio552569.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, the shared cache file is selected first and this screen's
     * own cache file is then merged into it; the calls depend on that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio552569.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio552569.this.cacheServiceBound = true;
            Audio552569.this.audioCacheService.selectFile("audio_cache.dat");
            Audio552569.this.audioCacheService.mergeCache("Audio552569_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio552569.this.cacheServiceBound = false;
            // pendingAdapterSetup is dropped along with the connection.
            Audio552569.this.pendingAdapterSetup = null;
        }
    };

    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time view and then hides it on the next, so the text blinks at
            // the BlinkTimer's rate; stopTextBlink leaves it visible.
            if (Audio552569.this.currentTimeView != null) {
                if (Audio552569.this.textVisible) {
                    Audio552569.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio552569.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio552569.this.textVisible = !Audio552569.this.textVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second. It reposts itself only while the service
     * is playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio552569.this.audioService != null) {
                if (Audio552569.this.seekBar != null) {
                    int position = Audio552569.this.audioService.getPosition();
                    // -1 from getPosition means no position is known, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio552569.this.seekBar.setProgress(position);
                        Audio552569.this.setCurrentTimeText(formatTimeMMSS(position));
                    } else {
                        Audio552569.this.seekBar.setProgress(position);
                        Audio552569.this.setCurrentTimeText("0:00");
                    }
                    if (Audio552569.this.audioService.isPlaying()) {
                        Audio552569.this.seekBar.postDelayed(Audio552569.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)" plus the URL for shareable items,
     * wrapped in the listening_to string. For example, title "Song", artist "A", no album, year
     * "1999", shareable URL "u" gives "Song (A, 1999) u".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of the three parts is non-empty, and
                // commas go only between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", ";
                            title = title + album;
                        }
                        if (hasYear) {
                            title = title + ", ";
                            title = title + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", ";
                            title = title + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as ringtone, notification or alarm sound: records the request
     * code (1, 2 or 3) and the track index, then asks for write-storage permission, or sets the
     * sound at once and clears the pending pair when it is already granted.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The explanation dialog is shown only when the platform says a rationale is due; otherwise the system
        // prompt is requested directly. The result comes back in onRequestPermissionsResult under
        // the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            // Any choice other than positive, and a cancel, drops the pending request so a stale
                            // one cannot be replayed later.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio552569.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio552569.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio552569.this.pendingRequestCode = -1;
                                Audio552569.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio552569.this.pendingRequestCode = -1;
                                Audio552569.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Audio552569.this.pendingRequestCode = -1;
                        Audio552569.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a copy no older
     * than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.LOAD", null, this, Audio552569_PlaylistManager.class);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552569_playlist.json");
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and any stream info. Artist, album and year are
     * always blanked here, so those sections stay hidden for a freshly fetched track and only the
     * title, stream details and description can show.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // A null stream info and the empty() instance, matched by reference, both count as no
        // stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // With a stream name, the title becomes the item title, a blank line and the name, for
            // example "Song", empty line, "Station".
            this.trackInfoTitle = shoutcastInfo.getStreamName().length() > 0
                    ? item.title + eol + eol + shoutcastInfo.getStreamName() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(eol)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(eol)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(eol)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The track info request has ended, so a later cancel finds no task to act on.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * The new track info opens at its top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The track info dialog binds the fields to its views when it is shown. One built for an
     * earlier track is dropped, so that it is built and bound anew.
     */
    void bindTrackInfo() {
        this.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends the fetch and shows its result. The pending pair is cleared at once, while the dialog
     * swap is posted to the handler so it runs on the main thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed before the info dialog is shown, so the two
                    // are never both up.
                    Audio552569.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
                    Audio552569.this.fillTrackInfo(item, shoutcastInfo);
                    Audio552569.this.trackInfoScrollY = 0;
                    Audio552569.this.showingTrackInfo = true;
                    Audio552569.this.showDialog(DIALOG_TRACK_INFO);
                    Audio552569.this.isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode draws the plain shuffle icon in the inactive colour, shuffle mode tints
     * whatever icon is set in the active colour, and any other mode falls back to the plain icon
     * in the inactive colour.
     */
    private void setShuffleModeIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = this.activeIconColor;
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message if any. When both fields
     * hold the same instance, it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist pl;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        } else {
            pl = null;
        }

        if (pl != null) {
            pl.shuffleMode = mode;
            // The service's playlist is shuffled separately only when it is a different instance
            // from ours, or when we have none.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (this.playlist == null || !pl.isSameInstance(this.playlist))) {
                pl.shuffle();
            }
        }

        this.setShuffleModeIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; ONE_TRACK
     * and ALL_TRACKS take the active colour and OFF the inactive one.
     */
    private void setRepeatModeIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first and then to the playlist, updates the icon and
     * stores the mode under REPEAT_MODE. The options menu passes a null message, so only the
     * toolbar button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.setRepeatModeIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when asked for and when the service is on this playlist;
     * otherwise play is shown. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean playing = showPause && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the key, the track's URL, is null or empty;
     * otherwise it checks that the file the cache holds under that key exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false, so no fetch
     * is started for it.
     */
    private boolean isNewErrorHtml(String html) {
        if (html == null) {
            return false;
        } else {
            return !html.equals(this.lastBadHtml);
        }
    }

    /**
     * Formats a position or duration for the time labels in the same units the service reports and
     * the seek bar uses.
     */
    private static String formatTimeMMSS(int value) {
        return TimeFormatter.format(value);
    }

    /**
     * Used when the system write-settings permission is missing. OK opens the system screen for
     * this package under request code 50, and onActivityResult resumes the storage step from
     * there; cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.CalviZa.sansinternet"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service. If the service's playlist is the same as the
     * loaded one but does not match the activity's, the loaded copy takes over the service's
     * current track so playback position survives the reload; a different service playlist returns
     * early and is left alone.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is looked up in the loaded list, first
                    // as an item and then by URL. For example, a stale index 3 whose item differs
                    // from the current one leads to that search.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from the lookup leaves the loaded playlist's own index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's playback state whenever the service holds a
                // playlist, so the rows can show it.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startTrackIndex = 0;
        }
    }

    /**
     * A single Toast is reused so rapid messages replace each other instead of queuing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the active icon colour from the hint or, when the hint is -1, from the toolbar theme's
     * primary colour; the inactive colour is derived from it through the toolbar theme and equals
     * it when there is no such theme. onCreate calls this with -1 and onToolbarSwatchReady with
     * the swatch accent.
     */
    private void applyToolbarColors(int colorHint) {
        if (colorHint == -1) {
            int themeAttr = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.activeIconColor = ThemeUtils.primaryColorOf(ThemeUtils.resolveTheme(this, themeAttr));
            }
        } else {
            this.activeIconColor = colorHint;
        }

        this.inactiveIconColor = this.activeIconColor;
        int themeAttr = ThemeUtils.resolveAttrRes(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.inactiveIconColor = ThemeUtils.adjustAccent(ThemeUtils.resolveTheme(this, themeAttr), this.activeIconColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) this.findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }

        playView = (ImageView) this.findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) this.findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour here; setShuffleModeIcon and
        // setRepeatModeIcon recolour them for the current modes.
        playView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (playView != null) {
            playView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones, the device has a phone; the first failure shows a long
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Playlist pl = this.playlist;
            if (pl != null) {
                AudioItem item = null;
                if (pl.isValidIndex(index)) {
                    item = pl.itemAt(index);
                }

                if (item != null) {
                    // Live streams cannot be saved as a sound, whatever the type.
                    if (item.source.isLive()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the total-time view up only when it is not cached yet, and does nothing if the layout
     * has no such view.
     */
    private void setTotalTimeText(String value) {
        if (this.totalTimeView == null) {
            TextView view = (TextView) this.findViewById(R.id.time_total);
            this.totalTimeView = view;
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    /**
     * Starts a track by index: marks it current in the playlist, reads the item from the adapter
     * and, only when the item exists and the service is bound, gives the service this playlist and
     * sends its play action with the index. The adapter must already be set, or nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi refetch it and replace the
            // title with the service's now-playing text.
            this.trackTitleView = null;
            // After an unbind the same play intent is used to bind again; otherwise the bar is
            // refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (this.currentTimeView == null) {
            TextView view = (TextView) this.findViewById(R.id.time_current);
            this.currentTimeView = view;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String value;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    /**
     * Stores the text before touching the view, so the title survives in saved state even when the
     * view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            TextView view = (TextView) this.findViewById(R.id.track_title);
            this.trackTitleView = view;
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It is seeded
     * with an empty playlist carrying the name, stored modes and owner, and told to save after
     * expanding; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio552569_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio552569/playlist_994587_503402_552569";
        expander.policy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerId = this.getClass().getName();
        Audio552569_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552569_track_files);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552569_track_titles);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552569_track_descriptions);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552569_track_types);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552569_playlist.json");
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list: creates the adapter on first use and afterwards only
     * swaps its playlist. It then starts a cache sync if both services are bound, scrolls to the
     * saved row and handles any pending autoplay request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio552569));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        // With both services at hand, the rows' cache records are brought in line with the files
        // and the player.
        if (this.playlist != null && this.audioService != null && this.audioCacheService != null) {
            // A sync still running for the earlier playlist is cancelled so its result cannot
            // overwrite the new one.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
        // getPreferences(MODE_PRIVATE) is this activity's own preference file, separate from getAudioPreferences.
        // "listIndex" is written by savePlaybackPosition.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Autoplay waits for both the playlist and the service; if either is missing the request
        // stays pending for onServiceConnected or a later call.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||. Autoplay runs when the service is preparing or
                // stopped, or when it is paused on a different playlist. A paused service on this
                // same playlist is not restarted.
                if (this.audioService.isPreparing() || this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Preferences file opened by a fixed name, holding PLAYLIST_MODE and REPEAT_MODE for every
     * screen that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.CalviZa.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf either returns a
     * constant or throws IllegalArgumentException for an unknown name, so the fallbacks below
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
     * same exception for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex" and, when there is a playlist, its
     * playback state and current index. -1, meaning no row is fully visible, is stored as 0.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackPosition() {
        int firstPos;
        if (this.layoutManager != null) {
            firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as ours, whether it is playing, paused or
     * stopped; false while the service or playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no special grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone, so the
     * ringtone option is not hidden on that basis.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a progress bar in place of the refresh icon. Without the menu item it only records the
     * request, which onCreateOptionsMenu carries out once the item exists.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    private void resetSeekPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view brings the refresh icon back; the pending flag is cleared either
     * way.
     */
    private void stopRefreshSpinner() {
        MenuItem refreshItem = this.refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Redraws the playback bar from the service. When the service is missing or on another
     * playlist everything resets to 0:00 and no_track and the rows redraw; otherwise the bar is
     * enabled, sized to the track's duration, filled with position, time and title, and given a
     * seek listener.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTextBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is set
                    // yet, it shows no_track, or the view was uncached; a title set by a broadcast
                    // is otherwise kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(formatTimeMMSS(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(formatTimeMMSS(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The once-a-second progress loop is started only while playing; paused or
                    // preparing tracks show a static position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it is on this playlist, but the time
                // label follows the thumb either way; programmatic progress changes are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio552569.this.audioService != null) {
                            if (Audio552569.this.isPlayingThisPlaylist()) {
                                Audio552569.this.audioService.seekTo(progress);
                            }

                            Audio552569.this.setCurrentTimeText(formatTimeMMSS(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.CalviZa.sansinternet.Audio552569.PlaylistManager.action.SAVE", null, this, Audio552569_PlaylistManager.class);
        intent.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552569_playlist.json");
        Audio552569_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTextBlink() {
        if (this.textBlinker != null) {
            this.textBlinker.start();
        }
    }

    private void stopTextBlink() {
        if (this.textBlinker != null && this.currentTimeView != null) {
            this.textBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.setShuffleModeIcon(this.getShuffleMode());
        this.setRepeatModeIcon(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other one starts that track.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row, using the row position as every entry's item id. The
     * info entry needs an item at that position, and the ringtone entry needs the device to have a
     * phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_TRACK_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_TRACK_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_TRACK_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio552569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the shared checker allows it under the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used for the system write-settings screen. When settings may now be
     * written and a request is pending, the storage step runs next; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Performs a long-press menu action on the track whose position is the item id. Each group
     * that finds its action disabled or fails its preconditions breaks to the final return and
     * still counts as handled; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The loading dialog does the work: onPrepareDialog reads pendingItem and starts the
        // matching fetch.
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.itemAt(id);
                if (item != null) {
                    item.source.isLive();
                    this.pendingItem = item;
                    this.showDialog(DIALOG_LOAD_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Write-settings permission comes first when it is missing, then storage; each step
            // passes the same request code and track index on.
            case CONTEXT_MENU_GROUP_TRACK_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, id);
                    } else {
                        this.requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, id);
                    } else {
                        this.requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, id);
                    } else {
                        this.requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.itemAt(id);
                        if (item != null) {
                            String message = buildListeningText(item);
                            // An empty share text falls back to listening_to with the source name.
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, SourceNames.getSourceName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // download the track, then start playing it
                if (this.playlist != null) {
                    AudioItem item = this.playlist.itemAt(id);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator so it is
                        // not matched with an earlier one for another track. The play intent
                        // carries the track, playlist id, manager prefix and title, plus a
                        // PendingIntent that reloads the playlist.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.CalviZa.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio552569_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.CalviZa.sansinternet.extra.TITLE", title);
                        }
                        Intent loaderIntent = Audio552569_PlaylistManager.createLoadIntent(this, "Audio552569_playlist.json");
                        playIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise an action intent starts AudioCacheService with the same
                            // URL and autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.CalviZa.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a cacheable, non-live track for download without playing it, through the
            // bound service or an action intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.itemAt(id);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.CalviZa.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", item.url);
                        serviceIntent.putExtra("com.CalviZa.sansinternet.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action falls through.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.itemAt(id);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(id);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track that is current in the service's copy of this
            // playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                    this.audioService.startTrackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds a track: the service seeks to 0 if the track is playing, and the cache's
            // saved position for the track's key is set to 0 whenever the cache service is bound;
            // the rows are then redrawn.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                        this.audioService.startTrackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSavedPosition(this.playlist.keyAt(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSavedPosition(this.playlist.keyAt(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, through the bound service or an action
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.itemAt(id);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.CalviZa.sansinternet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.CalviZa.sansinternet.extra.FROM_URI", item.url);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles the playback bar. Play sends the playlist's current index, or 0 with no playlist.
     * Prev and next go to the service only when it is on this playlist, otherwise they only move
     * the selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startTrackIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int playlistCurrentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", playlistCurrentIndex);
                        serviceIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
                        this.startService(serviceIntent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.playPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the screen: inflates the controls, wires their click listeners and the list,
     * restores saved state, reads the autoplay extra and picks where the playlist comes from. The
     * services are bound later in onStart, so nothing here can assume a service is present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio552569_activity_title);
        // The controls come from a ViewStub; when inflation yields nothing the stub is hidden and
        // the button lookups below find nothing to wire.
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of replacing it with
            // the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = SourceNames.getSourceId(this);
        }

        boolean restoringTrackInfo;
        // Track info is being restored when the dialog was showing or a fetch was pending; that
        // choice sets the playlist load's max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWINGTRACKINFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(SAVED_LASTBAD7HTML);
            this.pendingItem = savedInstanceState.getParcelable(SAVED_GETTINGTRACKINFO);
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(SAVED_TRACKINFOTITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVED_TRACKINFOALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVED_TRACKINFOARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVED_TRACKINFOYEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACKINFOSHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVED_TRACKINFODESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACKINFOSCROLLY, 0);
            this.statusText = savedInstanceState.getString(SAVED_STATUSTEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean(SAVED_STARTPROGRESSWHENACTIONREADY);
            this.needRefresh = savedInstanceState.getBoolean(SAVED_NEEDREFRESHACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLISTISEXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and a fixed one is built from the resource arrays and shown at once. When it is busy,
        // its broadcast will deliver the playlist and only the refresh flags and spinner are set
        // here.
        if (!Audio552569_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552569_track_types, R.array.Audio552569_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours; while track info is being restored the max age is 0
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio552569/playlist_994587_503402_552569";
                Playlist.Builder building = expander.loadResources(this, R.array.Audio552569_track_files, R.array.Audio552569_track_titles, R.array.Audio552569_track_descriptions, R.array.Audio552569_track_types);
                building.policy = Playlist.ExpandPolicy.AUTOMATIC;
                building.shuffleMode = this.getShuffleMode();
                building.repeatMode = this.getRepeatMode();
                building.ownerId = this.getClass().getName();
                this.playlist = building.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept, so the expandable check runs only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552569_track_types, R.array.Audio552569_track_files);
            }
            if (Audio552569_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(3);
        AdLoader.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display disp = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (disp != null) {
            this.initialRotation = disp.getRotation();
        }
        // -1 makes the colours come from the theme until onToolbarSwatchReady supplies an accent.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog around a freshly inflated view, which trackInfoView then
     * holds, and the indeterminate loading dialog; OK or cancel on the info dialog clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio552569.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio552569.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the running fetch and clears the
                        // request; with no task running the dialog just closes.
                        if (Audio552569.this.pendingTask != null) {
                            Audio552569.this.pendingTask.cancel(true);
                            Audio552569.this.pendingTask = null;
                            Audio552569.this.pendingItem = null;
                            Audio552569.this.removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins share to the toolbar, or removes it when disabled, and keeps the refresh item only
     * while needRefresh holds, starting a spinner that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items that return false are passed on to the superclass. Share
     * text comes from the service's now-playing text and shareable URL, else from the playlist's
     * current item, else listening_to with the source name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnValue = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before the playlist is rebuilt.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.share:
                String track = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        track = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }
                        track = track + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    track = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (track.length() == 0) {
                    track = this.getString(R.string.listening_to, SourceNames.getSourceName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", track);
                this.startActivity(shareIntent);
                break;
            // The shuffle items return false after acting so the superclass also sees them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnValue = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            default:
                returnValue = false;
                break;
        }

        if (!returnValue) {
            if (super.onOptionsItemSelected(menuItem)) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        }

        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills the track info view each time the dialog is shown: every section's heading, line and
     * text show only when its text is non-empty, and the description restores the saved scroll.
     * For the loading dialog it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View section = this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.description_heading);
                separator = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the text is laid out; earlier, the
                        // scroll view has no height to scroll within.
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio552569.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOAD_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are fetched as stream metadata unless their URL equals lastBadHtml,
                // in which case the result runnable is posted without a fetch.
                if (item.source.isLive()) {
                    if (this.isNewErrorHtml(item.url)) {
                        this.pendingItem = item;
                        Audio552569MetadataListener listener = new Audio552569MetadataListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(item.url);
                        return;
                    }
                    this.handler.post(new Audio552569TrackInfoRunnable(this, item));
                    return;
                }
                this.pendingItem = item;
                Audio552569TrackInfoListener tagListener = new Audio552569TrackInfoListener(this, item);
                // Asset tracks are read from the app's assets through a file descriptor; other
                // tracks are read from their URL.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = item.url;
                        // A playlist still being reloaded after a restart gives no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "music" and URL "a.mp3" open "music/a.mp3"; a null
                        // or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio552569ErrorRunnable(this));
                        }
                        return;
                    }
                }
                RemoteInfoTask fileTask = new RemoteInfoTask(tagListener);
                this.pendingTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            // With no pending item the loading dialog is removed and the failure reported, posted
            // so the removal does not happen while it is still being prepared.
            if (this.handler != null) {
                this.handler.post(new Audio552569ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same 1, 2 and 3 request codes as requestStoragePermissionAndSet, mapped to the
        // ringtone, notification and alarm types. grantResults may be empty if the request was
        // interrupted, hence the length check.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, and for unknown codes as
        // well.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step: EXPANDED
     * leads to a fresh expansion and SAVED to loading the saved file with a one-day max age; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus readStatus = Audio552569_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags, the expandable flag and the title.
     * pendingItem is written only when a fetch is pending, and the scroll position only while the
     * info dialog shows; onCreate then restores a missing scroll as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable(SAVED_GETTINGTRACKINFO, this.pendingItem);
        }

        outState.putString(SAVED_LASTBAD7HTML, this.lastBadHtml);
        outState.putBoolean(SAVED_SHOWINGTRACKINFO, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACKINFOSCROLLY, this.trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACKINFOTITLE, this.trackInfoTitle);
        outState.putString(SAVED_TRACKINFOALBUM, this.trackInfoAlbum);
        outState.putString(SAVED_TRACKINFOARTIST, this.trackInfoArtist);
        outState.putString(SAVED_TRACKINFOYEAR, this.trackInfoYear);
        outState.putString(SAVED_TRACKINFOSHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVED_TRACKINFODESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(SAVED_STARTPROGRESSWHENACTIONREADY, this.refreshSpinning);
        outState.putBoolean(SAVED_NEEDREFRESHACTION, this.needRefresh);
        outState.putBoolean(SAVED_PLAYLISTISEXPANDABLE, this.playlistExpandable);
        outState.putString(SAVED_STATUSTEXT, this.statusText);
    }

    /**
     * Refreshes the player type, binds the audio and cache services together unless a bind is
     * already held or in flight, registers the three receivers and redraws the bar. The
     * connections arrive later, so this first redraw normally shows the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.CalviZa.sansinternet.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            // Both binds share the serviceBound and serviceBinding flags, so onStop unbinds both
            // together.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.CalviZa.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.CalviZa.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.CalviZa.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.CalviZa.sansinternet.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.CalviZa.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     * onStart undoes each of these steps.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio552569_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still in flight, or lost with a disconnect, is unbound too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes the next lookups find them again; the progress loop checks
        // seekBar for null and stops.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the accent is always passed on to
     * recolour the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.CalviZa.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.CalviZa.sansinternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded playlist is adopted, given the stored
     * modes, synced with the service, shown and saved back; an expanded one is handled the same
     * way but not saved again and stops the spinner. A failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restorePlayback = true;
            if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Restoring is skipped when there is no service, or when the service holds a
                // different playlist; a service with no playlist still receives ours.
                if (Audio552569.this.audioService == null
                        || Audio552569.this.audioService.getPlaylist() != null && !Audio552569.this.audioService.getPlaylist().isSameAs(Audio552569.this.playlist)) {
                    restorePlayback = false;
                }
                Playlist.RepeatMode repeatMode = Audio552569.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552569.this.getShuffleMode();
                Playlist loaded = Audio552569_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio552569.this.playlist = loaded;
                    Audio552569.this.playlist.repeatMode = repeatMode;
                    Audio552569.this.playlist.shuffleMode = shuffleMode;
                    Audio552569.this.syncServicePlaylist(Audio552569.this.playlist);
                    Audio552569.this.refreshAdapter();
                    Audio552569.this.updateModeIcons();
                    Audio552569.this.savePlaylist();
                    // restorePlayback is true only when the service exists, so the dereference
                    // below is guarded by the check above.
                    if (restorePlayback) {
                        Audio552569.this.audioService.setPlaylist(Audio552569.this.playlist);
                        Audio552569.this.audioService.startTrackIndex = 0;
                    }
                    Audio552569.this.updatePlaybackUi();
                    if (Audio552569.this.audioService != null && Audio552569.this.isPlayingThisPlaylist()
                            && Audio552569.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio552569.this.startTextBlink();
                    }
                }
                return;
            }
            if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio552569.this.expandPlaylist();
                return;
            }
            // The spinner stops even when no expanded playlist is available.
            if ("com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio552569.this.audioService == null
                        || Audio552569.this.audioService.getPlaylist() != null && !Audio552569.this.audioService.getPlaylist().isSameAs(Audio552569.this.playlist)) {
                    restorePlayback = false;
                }
                Playlist.RepeatMode repeatMode = Audio552569.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552569.this.getShuffleMode();
                Playlist loaded = Audio552569_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio552569.this.playlist = loaded;
                    Audio552569.this.playlist.repeatMode = repeatMode;
                    Audio552569.this.playlist.shuffleMode = shuffleMode;
                    Audio552569.this.syncServicePlaylist(Audio552569.this.playlist);
                    Audio552569.this.refreshAdapter();
                    Audio552569.this.updateModeIcons();
                    if (restorePlayback) {
                        Audio552569.this.audioService.setPlaylist(Audio552569.this.playlist);
                        Audio552569.this.audioService.startTrackIndex = 0;
                    }
                }
                Audio552569.this.stopRefreshSpinner();
                return;
            }
            // Only the ERROR_EXPANDING status stops the spinner; the save and load errors and any
            // other status change nothing here.
            if (!"com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.CalviZa.sansinternet.Audio552569.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio552569.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Receives playback broadcasts from the audio service; every action is ignored unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio552569.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.CalviZa.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.CalviZa.sansinternet.extra.STATE");
                intent.getIntExtra("com.CalviZa.sansinternet.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio552569.this.audioService != null) {
                            Audio552569.this.setTrackTitle(Audio552569.this.audioService.getNowPlayingText());
                        }
                        Audio552569.this.updatePlayPauseButtons(true);
                        Audio552569.this.stopTextBlink();
                        if (Audio552569.this.seekBar != null) {
                            Audio552569.this.seekBar.setProgress(0);
                        }
                        Audio552569.this.setCurrentTimeText("0:00");
                        break;
                    // Stopping resets the bar and blanks a real track title, while a no_track
                    // title is kept.
                    case Stopped:
                        Audio552569.this.resetSeekPosition();
                        Audio552569.this.updatePlayPauseButtons(false);
                        Audio552569.this.stopTextBlink();
                        if (Audio552569.this.statusText != null
                                && !Audio552569.this.statusText.equals(Audio552569.this.getString(R.string.no_track))) {
                            Audio552569.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio552569.this.updatePlaybackUi();
                        Audio552569.this.updatePlayPauseButtons(true);
                        Audio552569.this.stopTextBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        Audio552569.this.updatePlayPauseButtons(false);
                        Audio552569.this.startTextBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after any state change so each can show the new playback state.
                RecyclerView.Adapter adapter = Audio552569.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.CalviZa.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio552569.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.CalviZa.sansinternet.extra.SEEK_POSITION", 0);
                    Audio552569.this.seekBar.setProgress(seekPosition);
                    Audio552569.this.setCurrentTimeText(Audio552569.formatTimeMMSS(seekPosition));
                }
                return;
            }
            // An empty or missing text shows no_track; while stopped, a real title is blanked
            // rather than replaced.
            if ("com.CalviZa.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.CalviZa.sansinternet.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio552569.this.audioService != null && Audio552569.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio552569.this.statusText != null
                            && !Audio552569.this.statusText.equals(Audio552569.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio552569.this.getString(R.string.no_track);
                }
                Audio552569.this.setTrackTitle(text);
                return;
            }
            if (!"com.CalviZa.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.CalviZa.sansinternet.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.CalviZa.sansinternet.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio552569.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings each track's cache record in line with the files on disk and the player, off the main
     * thread. It returns whether any record changed, and onPostExecute then redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552569 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached flags survive only when the keep-cached setting is on and the file
                // exists; queued downloads are re-queued only while the queue-limit override is
                // on.
                boolean autoCache = CacheSettings.isKeepCachedEnabled();
                boolean syncEnabled = CacheSettings.isQueueLimitOverridden();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist the selected track is the empty
                    // item, so no row counts as selected.
                    AudioItem selectedTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.itemAt(trackIndex);
                        if (track != null) {
                            String trackUri = track.url;
                            boolean isSelected = track.matches(selectedTrack);
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // A cached record whose file is gone, or whose keeping is off,
                                // loses its cached flag. A DOWNLOADED record becomes cached when
                                // its file exists and keeping is on, and falls back to NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.cachedFileExists(trackUri))) {
                                        activity.audioCacheService.setItemCached(trackUri, false);
                                        change = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cachedFileExists(trackUri)) {
                                        activity.audioCacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                CacheItem.CacheState trackStatus = cacheItem.status;
                                if (syncEnabled && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(track.url);
                                    }
                                } else if ((trackStatus == CacheItem.CacheState.PLAYING || trackStatus == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isSelected)) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }
                            // The selected track's record shows STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left alone.
                            if (playing && isSelected) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(trackUri, status);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached and downloaded records are
                    // checked; playback states are not touched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.itemAt(trackIndex);
                        if (track != null) {
                            String trackUri = track.url;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cachedFileExists(trackUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cachedFileExists(trackUri)) {
                                        activity.audioCacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(change);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean change = (Boolean) changed;
            // The row redraw happens only for an uncancelled run that reported a change and while
            // the list still exists.
            if (!isCancelled() && change && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
