/*
 * Playlist screen: onCreate asks Audio552080_PlaylistManager to load the saved JSON playlist
 * unless the manager is already busy. The receiver registered in onStart shows each playlist the
 * broadcasts announce, and asks for an expansion when no file loaded. The audio service is bound
 * from onStart to onStop, and a tapped row hands it the playlist and starts that track. Track info
 * passes from wait dialog 3, whose onPrepareDialog starts a metadata task, to dialog 2, which is
 * filled from the trackInfo fields.
 */
package com.CalviZa.sansinternet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen for one audio playlist: it loads its playlist through Audio552080_PlaylistManager,
 * lists it, plays a tapped track through the audio service and shows a track's info.
 */
public class Audio552080 extends AndromoActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuCreator {
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the activity on the main thread; runnables posted here run after
	 * onPrepareDialog for dialog 3 has returned, so they can remove that dialog.
	 */
	private final Handler uiHandler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Null until the service connects; onTrackSelected ignores taps while it is null.
	 */
	private AudioService audioService;
	/**
	 * Keeps onStart from binding twice and onStop from unbinding a connection that is not held.
	 */
	private boolean serviceBound;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * True while an expansion is under way; it is kept apart from the menu so the spinner can
	 * appear once the menu is created later.
	 */
	private boolean refreshing;

	// Track info
	private View trackInfoView;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the screen can stop
	 * it.
	 */
	private MetadataTask metadataTask;
	/**
	 * The track whose info dialog 3 is fetching; it is set before showDialog(3) and read in
	 * onPrepareDialog.
	 */
	private AudioItem gettingTrackInfo;
	/**
	 * URL of a stream whose status page failed as not a status page or as unreachable, written by
	 * Audio552080MetadataListener.onError; a match makes the next request skip the fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the trackInfo fields are filled and cleared by dialog 2's OK or cancel;
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Registered in onStart and removed in onStop, so broadcasts that arrive while the screen is
	 * stopped are not seen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String prefix = Audio552080_PlaylistManager.getActionPrefix();
			// A loaded or expanded list is shown; without a fresh file the list is expanded again
			// from the resource arrays.
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The manager holds the playlist in a static slot; when the slot is null, the list
				// on screen is left unchanged.
				final Playlist loadedPlaylist = Audio552080_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
				if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
					stopRefreshAnimation();
			}
			else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
				expandPlaylist();
			else if ((prefix + "broadcast.ERROR").equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.CalviZa.sansinternet.PlaylistManager.extra.STATUS")))
				stopRefreshAnimation();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552080_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552080));
		// While the playlist manager is busy, its broadcast delivers the playlist.
		if (!Audio552080_PlaylistManager.isLoading(this)) {
			// 86400000 ms is one day
			final Intent i = new Intent(Audio552080_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio552080_PlaylistManager.class);
			i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552080_playlist.json");
			i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			startService(i);
		}
		else if (Audio552080_PlaylistManager.isExpanding(this))
			refreshing = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop tie the service to the visible lifetime;
		// BIND_AUTO_CREATE creates the service if it is not already running.
		if (!serviceBound)
			bindService(new Intent("com.CalviZa.sansinternet.audio.action.START", null, this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		if (playlistManagerReceiver == null) {
			final String prefix = Audio552080_PlaylistManager.getActionPrefix();
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (serviceBound) {
			// The flag is cleared by hand because onServiceDisconnected is not called for an
			// unbind.
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the playlist manager, which saves it after
	 * expanding.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(Audio552080_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio552080_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio552080/playlist_994587_503402_552080";
		builder.ownerId = getClass().getName();
		// The manager fills the playlist from this static slot.
		Audio552080_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552080_track_files);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552080_track_titles);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552080_track_descriptions);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552080_track_types);
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.FILENAME", "Audio552080_playlist.json");
		i.putExtra("com.CalviZa.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// refreshing must be set before the spinner call, which shows nothing while it is false;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast clears it.
		refreshing = true;
		startRefreshAnimation();
	}

	/**
	 * Shows the refresh item's spinner while the playlist is being expanded.
	 */
	void startRefreshAnimation() {
		// Does nothing until onCreateOptionsMenu stores refreshItem; that method calls this again,
		// so an expansion already under way still shows its spinner.
		if (refreshing && refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
	}

	private void stopRefreshAnimation() {
		refreshing = false;
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
	}

	/**
	 * Redraws the rows.
	 */
	void refreshList() {
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Nothing on this screen blinks: it has no player controls.
	 */
	void stopBlinking() {
	}

	@Override
	public final void onTrackSelected(final int position) {
		// Negative ids, meaning no row, are ignored.
		if (position < 0 || playlist == null || audioService == null)
			return;
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		audioService.startTrackIndex = 0;
		audioService.setAutoPlay(false);
		// The action and class come from the bound instance, so the start request reaches the
		// class that was bound.
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.CalviZa.sansinternet.extra.TRACK_INDEX", position);
		startService(i);
	}

	/**
	 * This screen offers track info only.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		// Items in groups 11 through 19 are cleared, which leaves the header and, for an existing
		// row, the single group 6 item.
		for (int group = 11; group <= 19; group++)
			menu.removeGroup(group);
		final AudioItem item = playlist != null ? playlist.itemAt(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id carries the row position, which onContextItemSelected uses to find the
			// track again.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if (item.getGroupId() != 6 || playlist == null || playlist.itemAt(item.getItemId()) == null)
			return super.onContextItemSelected(item);
		// The track is stored before showDialog(3) because onPrepareDialog for that dialog reads
		// it to start the fetch.
		gettingTrackInfo = playlist.itemAt(item.getItemId());
		showDialog(3);
		return true;
	}

	/**
	 * Shows a live stream's status in dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing the task and the pending track first keeps a later cancel or onDestroy from
		// touching a finished fetch.
		metadataTask = null;
		gettingTrackInfo = null;
		removeDialog(3);
		// ShoutcastInfo.empty() is compared by identity, so only that exact instance counts as no
		// info.
		final boolean hasInfo = info != null && info != ShoutcastInfo.empty();
		final String newLine = System.getProperty("line.separator");
		// Example: title Radio with stream name Jazz gives Radio, two line breaks, then Jazz; an
		// empty stream name leaves only Radio.
		trackInfoTitle = hasInfo && info.getStreamName().length() > 0 ? item.title + newLine + newLine + info.getStreamName() : item.title;
		trackInfoShoutcast = hasInfo ? info.describe(this) : "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		showingTrackInfo = true;
		showDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Managed dialogs are created once and reused, so the view is kept in
				// trackInfoView for onPrepareDialog to refill each time.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// OK and cancel both clear the flag, so the reused dialog is refilled only
						// after a new result sets it again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the fetch, so no result dialog follows.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
						}
						gettingTrackInfo = null;
						// removeDialog drops the managed instance, so the next showDialog(3)
						// builds and prepares it anew.
						removeDialog(3);
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo) {
			final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		}
		else if (id == 3) {
			// A live stream's status is fetched unless its page failed before; a file's tags are
			// read from the asset or over the network.
			final AudioItem item = gettingTrackInfo;
			// The track is null when nothing in this instance set it, as with a dialog restored
			// after the activity was recreated.
			if (item == null)
				uiHandler.post(new Audio552080ErrorRunnable(this));
			else if (item.source.isLive()) {
				// In the skip case the runnable is posted, so onPrepareDialog returns before
				// dialog 3 is removed and dialog 2 shown.
				if (item.url.equals(lastBadHtml))
					uiHandler.post(new Audio552080TrackInfoRunnable(this, item));
				else {
					final MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio552080MetadataListener(this, item));
					// The task is stored before execute so that cancelling dialog 3 during the
					// fetch can reach it.
					metadataTask = fetchTask;
					fetchTask.execute(item.url);
				}
			}
			else if (item.isAsset()) {
				try {
					// A non-empty playlist folder prefixes the path: folder music with url a.mp3
					// opens music/a.mp3.
					final AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
					final AssetInfoTask assetTask = new AssetInfoTask(new Audio552080TrackInfoListener(this, item));
					metadataTask = assetTask;
					assetTask.execute(descriptor);
				}
				catch (IOException e) {
					// An asset that cannot be opened ends the same way as a missing track, with
					// the error toast.
					uiHandler.post(new Audio552080ErrorRunnable(this));
				}
			}
			else {
				final RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio552080TrackInfoListener(this, item));
				metadataTask = remoteTask;
				remoteTask.execute(item.url);
			}
		}
	}

	/**
	 * A section of dialog 2, its heading, line and text, shows only with a value.
	 */
	private void showSection(int heading, int line, int text, String value) {
		final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		final TextView textView = (TextView) trackInfoView.findViewById(text);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Storing the item lets expansion broadcasts that arrive later toggle its spinner.
		refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Shows the spinner if an expansion began before this menu existed.
		startRefreshAnimation();
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552080_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The Up button and Home navigation both read their candidate parent classes from this
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
