/*
 * RecyclerView adapter over a Playlist that may be null, in which case there are no rows. Each row
 * shows the title and a state text: the playback state for the current track, otherwise the
 * download state from the map of the shared cache file. RowHolder passes taps to the
 * TrackClickListener. On a long press it fills the menu first from addTrackItems and then from the
 * ContextMenuCreator, both with the row's adapter position.
 */
package com.CalviZa.sansinternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its playback or download state. A tap selects the track; a long
 * press opens the track's context menu: this adapter adds the playback and cache items that apply
 * to the row (groups 11 to 19), then the screen adds its own. The item id of each is the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
	interface TrackClickListener {
		void onTrackSelected(int position);
	}

	interface ContextMenuCreator {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutRes;
	/**
	 * Not final: setPlaylist replaces it and redraws every row.
	 */
	private Playlist playlist;

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the tap happens, so a row that has moved reports where it
			// is now; during a pending change it can be RecyclerView.NO_POSITION (-1).
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			final int position = getAdapterPosition();
			// The adapter's items go in first, so they appear above the screen's own items.
			addTrackItems(menu, position);
			menuCreator.onCreateTrackMenu(menu, position);
		}
	}

	AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// rowLayoutRes has to contain TextViews with the ids row_title and row_state.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		final AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		final int state = stateOf(position, item);
		// A state of 0 means nothing to show, so the text is cleared instead of keeping the text
		// from a recycled row.
		holder.state.setText(state != 0 ? context.getString(state) : "");
	}

	/**
	 * The audio cache's record of the track, in the cache file that the screens share.
	 */
	private static CacheItem cacheItemOf(AudioItem item) {
		// The map is looked up on every call, so a map registered later is picked up; until then
		// each row gets the empty record.
		final AudioCacheMap cache = AudioCacheService.getMap(AudioService.CACHE_FILENAME);
		return cache != null ? cache.getItem(item.url) : CacheItem.empty();
	}

	private int stateOf(int position, AudioItem item) {
		// Playback state takes priority only for Preparing, Playing and Paused; a current row that
		// is Stopped falls through to the cache state.
		if (playlist.isCurrent(position)) {
			switch (playlist.playbackState) {
				case Preparing:
					return R.string.row_preparing;
				case Playing:
					return R.string.row_playing;
				case Paused:
					return R.string.row_paused;
			}
		}
		final CacheItem cached = cacheItemOf(item);
		// Checked before cached, so a track being downloaded again while an older copy is stored
		// shows as downloading, not downloaded.
		if (cached.status == CacheItem.CacheState.DOWNLOADING)
			return R.string.row_downloading;
		if (cached.status == CacheItem.CacheState.QUEUED)
			return R.string.row_queued;
		return cached.cached ? R.string.row_downloaded : 0;
	}

	private void addTrackItems(ContextMenu menu, int position) {
		final AudioItem item = playlist != null ? playlist.itemAt(position) : null;
		if (item == null)
			return;
		final CacheItem cached = cacheItemOf(item);
		final boolean current = playlist.isCurrent(position);
		final boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
		final boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
		// Only one of play and pause appears: a playing current row gets Pause (16); any other row
		// gets Play downloaded (15) when it is cached, or Play (14) when it is not.
		if (!playing) {
			if (cached.cached)
				menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
			else
				menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		else
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if (playing || paused)
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// Replay also appears on a row that is not loaded when its record has a saved position
		// above 0, for example 42000 ms.
		if (playing || paused || cached.savedPosition > 0)
			menu.add(18, position, 0, R.string.audio_context_menu_replay);
		// Only remote files get cache items: a queued or downloading one can be cancelled (13), a
		// cached one deleted (19), and any other downloaded with play (11) or without (12).
		if (item.isCacheable()) {
			if (cached.status == CacheItem.CacheState.QUEUED || cached.status == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else if (cached.cached)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
}
