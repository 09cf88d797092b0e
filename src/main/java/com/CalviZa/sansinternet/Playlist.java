/*
 * Holds an item list that is not copied, a shuffle order sized at construction and a cursor into
 * the list. advance() and playPrevious() move the cursor through list order or the shuffled order,
 * depending on shuffleMode. Builder makes a screen's playlist from string resources and drops
 * feeds; PlaylistExpander makes one on a worker thread and fetches each feed's tracks;
 * PlaylistLoader saves and reloads one as JSON. Expander and loader hold a volatile state that the
 * main thread may set to CANCELLED, and both stop early when they see it.
 */
package com.CalviZa.sansinternet;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A playlist: its tracks in list order, the order they play in, the current track and the repeat
 * and shuffle modes. The screens, AudioService and the playlist managers share instances; a
 * manager reads and writes it as a JSON file through PlaylistLoader.
 */
public class Playlist {
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum ExpandPolicy { AUTOMATIC }

	enum AdvanceReason {
		// The user asked for the next track
		MANUAL,
		// The current track played to its end
		COMPLETED
	}

	/**
	 * The track type of a podcast feed, which expanding turns into the tracks it lists.
	 */
	static final String TYPE_FEED = "feed";

	// Each screen's id is its class name and playlist name, so it survives loading and expanding.
	String id;
	String name;
	// The assets folder of the asset tracks
	String folder;
	String description, artwork, category, version, email, website, imageUrl, language, origin, author, genre;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * The constructor keeps the list it is given, and the order array's length is fixed from its
	 * size at that moment.
	 */
	private final List<AudioItem> items;
	// The play order in shuffle mode, as list indexes
	private final int[] order;
	/**
	 * -1 means no current track; setCurrentIndex turns any bad position into -1.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		// folder is the name's text before its first slash: "talks/science" gives "talks", while a
		// name with no slash, or one starting with a slash, gives "".
		int slash = name != null ? name.indexOf('/') : -1;
		folder = slash > 0 ? name.substring(0, slash) : "";
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Every playlist gets a random order at once, even in sequential mode, where indexAtStep
		// ignores it.
		shuffle();
	}

	/**
	 * Kept for the screens, which call it before comparing the service's playlist with a loaded
	 * one. A playlist holds all its state itself, so there is nothing shared to bring in line.
	 */
	static void syncState() {
	}

	/**
	 * True when the arrays name a feed, which the playlist manager must expand.
	 */
	static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesRes);
		final String[] files = res.getStringArray(trackFilesRes);
		// Stops at the shorter array; a feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TYPE_FEED.equals(types[i]) && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * The tracks the arrays name directly; feeds are left to the expander.
	 */
	private static List<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions, String[] types, List<AudioItem> feeds) {
		final List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			// Missing titles or descriptions become empty strings, but types is read at every file
			// index, so it must be at least as long as files.
			final String title = i < titles.length ? titles[i] : "";
			final String description = i < descriptions.length ? descriptions[i] : "";
			// Feeds go to the feeds list as FILE items, or are dropped when it is null as Builder
			// passes; any other type is upper-cased into a Source constant, so "file" gives FILE.
			if (TYPE_FEED.equals(types[i])) {
				if (feeds != null)
					feeds.add(new AudioItem(AudioItem.Source.FILE, files[i], title, description));
			}
			else
				tracks.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT)), files[i], title, description));
		}
		return tracks;
	}

	/**
	 * The same logical playlist. Null gives false.
	 */
	boolean isSameAs(Playlist other) {
		// Compares ids, not contents, so two instances built for the same screen and name count as
		// the same; a null id matches nothing.
		return other != null && id != null && id.equals(other.id);
	}

	boolean matches(Object other) {
		return this == other;
	}

	boolean isSameInstance(Playlist other) {
		return this == other;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int position) {
		return position >= 0 && position < items.size();
	}

	/**
	 * Null for a bad index.
	 */
	AudioItem itemAt(int position) {
		return isValidIndex(position) ? items.get(position) : null;
	}

	/**
	 * Matches by identity, so an equal item that is a different instance gives -1.
	 */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	/**
	 * The first row wins when a URL appears more than once.
	 */
	int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).url.equals(url))
				return i;
		return -1;
	}

	/**
	 * The row's cache key, which is its item's URL.
	 */
	String keyAt(int position) {
		final AudioItem item = itemAt(position);
		return item != null ? item.url : null;
	}

	void setCurrentIndex(int position) {
		currentIndex = isValidIndex(position) ? position : -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return itemAt(currentIndex);
	}

	/**
	 * The position check stops -1 from matching when there is no current track.
	 */
	boolean isCurrent(int position) {
		return position >= 0 && position == currentIndex;
	}

	/**
	 * Draws a new play order for shuffle mode. A new playlist has one already.
	 */
	void shuffle() {
		// Fisher–Yates: each step swaps slot i with a random j in 0..i, so every order is equally
		// likely.
		final Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/**
	 * The list index at a step of the play order.
	 */
	private int indexAtStep(int step) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[step] : step;
	}

	private int currentStep() {
		for (int step = 0; step < order.length; step++)
			if (indexAtStep(step) == currentIndex)
				return step;
		return -1;
	}

	/**
	 * Moves to the next track of the play order. Repeat one keeps a completed track; repeat all
	 * wraps around. Returns false when there is no next track.
	 */
	boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// Only a completed track repeats in ONE_TRACK; a MANUAL advance still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		// With no current track, currentStep is -1 and step 0 is taken. Example: sequential, 3
		// items, current 2: step 3 is past the end, so OFF and ONE_TRACK return false with the
		// cursor unchanged, while ALL_TRACKS goes to index 0.
		int step = currentStep() + 1;
		if (step >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			step = 0;
		}
		currentIndex = indexAtStep(step);
		return true;
	}

	/**
	 * Moves the cursor back one track of the play order, without playback. Repeat all wraps around
	 * to the last track; otherwise the first track stays.
	 */
	boolean playPrevious() {
		if (items.isEmpty())
			return false;
		// Example: 3 items, cursor at step 0: step -1, so ALL_TRACKS goes to step 2 and the other
		// modes put the cursor on step 0 and return false; with no current track, step is -2 and
		// the same happens.
		int step = currentStep() - 1;
		if (step < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = indexAtStep(0);
				return false;
			}
			step = items.size() - 1;
		}
		currentIndex = indexAtStep(step);
		return true;
	}

	/**
	 * Builds a screen's playlist from its four string arrays, without expanding feeds.
	 */
	static class Builder {
		String name;
		ExpandPolicy policy = ExpandPolicy.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		// The owning screen's class name
		String ownerId;
		private final List<AudioItem> tracks = new ArrayList<>();

		Builder(Context context) {
		}

		/**
		 * Appends to the tracks already gathered, so a second call adds more; feed entries are
		 * dropped because tracksOf gets no feed list.
		 */
		Builder loadResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			final Resources res = context.getResources();
			tracks.addAll(tracksOf(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
					res.getStringArray(trackTypesRes), null));
			return this;
		}

		Playlist build() {
			// The id is ownerId, a slash and the name, so "X" and "talks" give "X/talks"; the
			// tracks are copied, so later loadResources calls leave a built playlist alone.
			final Playlist playlist = new Playlist(ownerId + "/" + name, name, new ArrayList<>(tracks));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the four string arrays on a playlist manager's worker thread, fetching
	 * each feed over HTTP for the tracks it lists. A feed that can't be fetched is left out. The
	 * main thread may cancel it; the expander checks between entries.
	 */
	static class PlaylistExpander {
		/**
		 * Copied onto the built playlist, so the caller sets them before build().
		 */
		String description, artwork, category, version, email, website, imageUrl, language, origin, author, genre;
		private final String id;
		private final String name;
		private String[] files, titles, descriptions, trackTypes;
		/**
		 * Volatile so a cancel() from the main thread is seen by the worker running build().
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		/**
		 * Null when cancelled.
		 */
		Playlist build() {
			// A cancel before build() starts returns null at once, without moving to RUNNING.
			if (isCancelled())
				return null;
			state = PlaylistLoader.State.RUNNING;
			final List<AudioItem> feeds = new ArrayList<>();
			// The direct tracks come back in array order with the feeds removed, so next walks
			// them in step with the non-feed entries. Example: types file, feed, file give direct
			// tracks A and B, and the result is A, the feed's tracks, then B.
			final List<AudioItem> direct = tracksOf(files, titles, descriptions, trackTypes, feeds);
			final List<AudioItem> tracks = new ArrayList<>();
			// The tracks keep the order of the arrays, each feed's tracks in its place.
			int next = 0;
			// The cancel check runs only between entries, so a feed fetch already under way
			// finishes or times out first.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (TYPE_FEED.equals(trackTypes[i])) {
					try {
						tracks.addAll(fetchFeed(files[i]));
					}
					catch (IOException e) {
						// Left out; the rest of the playlist stays
					}
				}
				else
					tracks.add(direct.get(next++));
			}
			// A cancel during the last entry still discards the whole result.
			if (isCancelled())
				return null;
			final Playlist playlist = new Playlist(id, name, tracks);
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.version = version;
			playlist.email = email;
			playlist.website = website;
			playlist.imageUrl = imageUrl;
			playlist.language = language;
			playlist.origin = origin;
			playlist.author = author;
			playlist.genre = genre;
			state = PlaylistLoader.State.DONE;
			return playlist;
		}

		/**
		 * The tracks of a podcast feed: each RSS item with an enclosure is a remote file.
		 */
		private static List<AudioItem> fetchFeed(String feedUrl) throws IOException {
			// Timeouts throw IOException, which build() treats as a failed feed.
			final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				final List<AudioItem> tracks = new ArrayList<>();
				// Reset at each item start, so one item's fields never carry into the next.
				String title = "", description = "", url = null;
				boolean inItem = false;
				// After a nextText() call the parser sits on that element's end tag, so the loop's
				// next() goes on from there.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						final String tag = parser.getName();
						// Tags outside an item, such as the channel title, are ignored because
						// inItem is false.
						if ("item".equals(tag)) {
							inItem = true;
							title = "";
							description = "";
							url = null;
						}
						else if (inItem && "title".equals(tag))
							title = parser.nextText();
						else if (inItem && "description".equals(tag))
							description = parser.nextText();
						else if (inItem && "enclosure".equals(tag))
							url = parser.getAttributeValue(null, "url");
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						inItem = false;
						// An item with no enclosure url is skipped; its title and description may
						// stay empty.
						if (url != null && url.length() > 0)
							tracks.add(new AudioItem(AudioItem.Source.FILE, url, title, description));
					}
				}
				return tracks;
			}
			catch (XmlPullParserException e) {
				// Wrapped so build() drops this feed like any other fetch failure.
				throw new IOException("Bad feed " + feedUrl, e);
			}
			finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
	 * saved. The main thread may set the state to CANCELLED while a worker thread loads.
	 */
	static class PlaylistLoader {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so the main thread's CANCELLED is seen by the loading thread.
		 */
		volatile State state = State.PENDING;
		// When the file was saved, in ms since the epoch
		long timestamp;
		/**
		 * Null with the no-argument constructor, which serves load() and getPlaylist(); save()
		 * needs a playlist.
		 */
		private final Playlist playlist;
		/**
		 * Set only when load() reaches DONE, so getPlaylist() needs a completed load.
		 */
		private JSONObject json;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a bad one
		 * IOException.
		 */
		void load(Context context, String file) throws IOException {
			state = State.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(file)) {
				final byte[] buffer = new byte[8192];
				// Cancel is checked after each 8 KB chunk; a cancelled load returns with the state
				// still CANCELLED and json unset.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				if (isCancelled())
					return;
				final JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
				// Both keys are required; a missing one throws JSONException, handled below.
				timestamp = saved.getLong("timestamp");
				json = saved.getJSONObject("playlist");
				state = State.DONE;
			}
			catch (IOException | JSONException e) {
				// A cancel stays CANCELLED rather than becoming FAILED, but the exception is still
				// thrown; JSONException is wrapped so callers catch one type.
				if (!isCancelled())
					state = State.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist file " + file, e);
			}
		}

		Playlist getPlaylist(Context context) throws IOException {
			try {
				// source, url, id, name, repeatMode and shuffleMode are required; a missing key or
				// an unknown enum name throws and ends as IOException with state FAILED.
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")), o.getString("url"),
							o.optString("title"), o.optString("description"));
					// optString with no default gives an empty string, so a missing artist, album
					// or year comes back as "" rather than null.
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				// Only the list, names, modes and metadata come back; the current index, playback
				// state and shuffle order are not stored, so the loaded playlist has a fresh
				// random order and no current track.
				final Playlist p = new Playlist(json.getString("id"), json.getString("name"), items);
				p.folder = json.optString("folder");
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// The null default keeps missing metadata as null, matching what save() leaves
				// out.
				p.description = json.optString("description", null);
				p.artwork = json.optString("artwork", null);
				p.category = json.optString("category", null);
				p.version = json.optString("version", null);
				p.email = json.optString("email", null);
				p.website = json.optString("website", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.language = json.optString("language", null);
				p.origin = json.optString("origin", null);
				p.author = json.optString("author", null);
				p.genre = json.optString("genre", null);
				return p;
			}
			catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Bad playlist", e);
			}
		}

		/**
		 * Writes the playlist with the time now.
		 */
		void save(Context context, String file) throws IOException {
			state = State.RUNNING;
			try {
				final JSONObject p = new JSONObject();
				// org.json drops a key whose value is null, so unset fields are absent from the
				// file and read back as null, or as "" for item fields.
				p.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				p.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
				p.put("description", playlist.description).put("artwork", playlist.artwork).put("category", playlist.category);
				p.put("version", playlist.version).put("email", playlist.email).put("website", playlist.website);
				p.put("imageUrl", playlist.imageUrl).put("language", playlist.language).put("origin", playlist.origin);
				p.put("author", playlist.author).put("genre", playlist.genre);
				final JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
					items.put(new JSONObject().put("source", item.source.name()).put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year));
				p.put("items", items);
				// load() on the written file reads this same value back as timestamp.
				timestamp = System.currentTimeMillis();
				final JSONObject saved = new JSONObject().put("timestamp", timestamp).put("playlist", p);
				try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
					out.write(saved.toString().getBytes("UTF-8"));
				}
				state = State.DONE;
			}
			catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Can't write playlist " + file, e);
			}
		}
	}
}
