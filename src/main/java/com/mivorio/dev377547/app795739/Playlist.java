/*
 * Playlist never changes its item list after construction; currentIndex and an optional shuffled
 * order array decide which item plays. move() is the one navigation routine: it finds the current
 * position in the play order, steps, and then wraps or stops according to the repeat mode.
 * PlaylistExpander collects AudioItems on a worker thread, using volatile flags that other threads
 * poll or set, and build() copies them into a new Playlist. PlaylistLoader turns the same fields
 * into JSON and back, and readPlaylist() needs open() to have set json first.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, shuffle and repeat modes and the player state last seen
 * for it. Playlists are made by a PlaylistExpander and saved and loaded by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** MANUAL when the user asks for the next track, TRACK_ENDED when a track has played to its end. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/** Track type of an entry expanded into the audio files of an asset folder. */
	static final String TYPE_ASSET_FOLDER = "asset_folder";
	/** Track type of an entry expanded into the enclosures of an RSS feed. */
	static final String TYPE_FEED = "feed";

	/**
	 * One generator shared by every playlist's shuffle().
	 */
	private static final Random random = new Random();

	/**
	 * Compared by isSamePlaylist, where a null id matches only another null id.
	 */
	public String id;
	/** Asset folder that asset uris are relative to; null or empty for the assets root. */
	public String folder;
	public PlaylistSource source;
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Defaults to Stopped, but readPlaylist sets null when the saved file has no playerState.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * Set to -1 for an empty list. setCurrentIndex does no range check, so the value may be out of
	 * range, and getCurrentItem then returns null.
	 */
	private int currentIndex;
	/** Play order made by shuffle(), followed while the shuffle mode is SHUFFLE. */
	private int[] order;

	private Playlist(final List<AudioItem> items) {
		this.items = items;
		// The first item is current from the start. An empty list gets -1, which isValidIndex and
		// isCurrentIndex both reject.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when an entry of the track arrays has to be expanded (type "asset_folder" or "feed"),
	 * which the playlist manager does on its worker thread.
	 */
	public static boolean isExpandable(final Context context, final int trackTypesResId, final int trackFilesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(trackFilesResId);
		// Only positions present in both arrays are checked, and extra entries of the longer array
		// are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_ASSET_FOLDER.equals(types[i]) || TYPE_FEED.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they compare their playlist with the service's. Playlists keep
	 * no shared state, so there is nothing to reset.
	 */
	public static void resetState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(final int index) {
		// -1 never counts as current, even though currentIndex itself can be -1.
		return index != -1 && index == currentIndex;
	}

	/** The uri of the item at index, which is also its cache key. */
	public String getItemKey(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Index of this very item object, or -1. */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares references, so an equal item that is a different object gives -1.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when uris repeat, and a null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public void previous() {
		move(-1);
	}

	/**
	 * Moves to the next track of the play order. A track that ended is played again under
	 * ONE_TRACK. Returns false when there is no next track (end of the list without ALL_TRACKS).
	 */
	public boolean advance(final AdvanceReason reason) {
		// The index stays put so the same track plays again. A MANUAL advance under ONE_TRACK
		// still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/** One step along the play order; past either end it wraps under ALL_TRACKS and stays otherwise. */
	private boolean move(final int step) {
		final int size = items.size();
		if (size == 0) {
			return false;
		}
		// If shuffle() was never called, or made an order of another length, SHUFFLE falls back to
		// list order.
		final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == size;
		int position = currentIndex;
		if (shuffled) {
			position = -1;
			// Searches for the position of currentIndex within the order. The order holds distinct
			// indices, so at most one position matches.
			for (int i = 0; i < size; i++) {
				if (order[i] == currentIndex) {
					position = i;
				}
			}
		}
		// An invalid current index, such as -1 or one not found in the order, restarts at position
		// 0 instead of stepping.
		if (position < 0 || position >= size) {
			position = 0;
		} else {
			position += step;
			if (position < 0 || position >= size) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Example of wrapping with size 5: position 4 stepped by 1 gives 5, and (5+5)%5 =
				// 0. Position 0 stepped by -1 gives -1, and (-1+5)%5 = 4.
				position = (position + size) % size;
			}
		}
		// A shuffled position is mapped back to a list index through order.
		currentIndex = shuffled ? order[position] : position;
		return true;
	}

	/** Makes a new random play order; the list itself keeps its order. */
	public void shuffle() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Fisher–Yates shuffle: each i swaps with a j drawn from 0..i, so every index ends up
		// exactly once in order.
		for (int i = order.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/** Same logical playlist: the same id and the same track uris in the same order. */
	public boolean isSamePlaylist(final Playlist other) {
		if (other == null) {
			return false;
		}
		// Two null ids are equal, while a null id and a non-null id differ.
		if (id == null ? other.id != null : !id.equals(other.id)) {
			return false;
		}
		if (other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			final String uri = items.get(i).uri;
			// Only uris are compared, so titles, modes and the current index may differ.
			if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	/** True only for this very object. */
	public boolean isSameInstance(final Object other) {
		return this == other;
	}

	/**
	 * Builds a playlist from a screen's track arrays (files, titles, descriptions, types). Entries
	 * of type "asset", "stream" or "download" are taken as they are; "asset_folder" and "feed"
	 * entries are expanded by expand() on the manager's worker thread, which cancel() stops.
	 */
	public static class PlaylistExpander {
		public String id;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written by the expanding thread or by cancel() from another thread, and read across
		 * threads, hence volatile.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The feed connection in progress, kept so that cancel() on another thread can disconnect
		 * it; it is null between feeds.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(final Context context) {
			this.context = context;
		}

		public PlaylistExpander(final Context context, final String id, final String folder) {
			this(context);
			this.id = id;
			this.folder = folder;
		}

		public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId,
				final int descriptionsResId, final int trackTypesResId) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			started = true;
			try {
				// titles, descriptions and trackTypes must each be at least as long as files. A
				// failed folder or feed skips the remaining entries, and build() then returns
				// null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					if (TYPE_FEED.equals(trackTypes[i])) {
						addFeed(files[i]);
					} else if (TYPE_ASSET_FOLDER.equals(trackTypes[i])) {
						addAssetFolder(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromValue(trackTypes[i])));
					}
				}
			} finally {
				// Set even if an entry throws, so isRunning() turns false either way.
				finished = true;
			}
			return this;
		}

		/** Each audio file of the asset folder becomes an asset track. */
		private void addAssetFolder(final String assetFolder, final String description) {
			try {
				// The entry is listed below the playlist folder; for example, folder "music" and
				// entry "live" list "music/live". The resulting uri stays "live/name" because
				// asset uris are relative to folder.
				final String[] names = context.getAssets().list(join(folder, assetFolder));
				for (int i = 0; i < names.length && !cancelled; i++) {
					// The type is guessed from the file name alone, and names with no known audio
					// type are skipped.
					final String type = URLConnection.guessContentTypeFromName(names[i]);
					if (type != null && type.startsWith("audio/")) {
						items.add(new AudioItem(join(assetFolder, names[i]), names[i], description, AudioItem.TrackType.ASSET));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}

		private static String join(final String dir, final String name) {
			// A null or empty dir gives the bare name, so no leading slash is added.
			return dir == null || "".equals(dir) ? name : dir + "/" + name;
		}

		/** Each RSS item with an enclosure becomes a downloadable track. */
		private void addFeed(final String url) {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				final InputStream in = connection.getInputStream();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser detect it from the document itself.
					parser.setInput(in, null);
					boolean inItem = false;
					String title = null, description = null, enclosure = null;
					// cancelled is checked after every parser event. cancel() also disconnects,
					// which ends a blocked read with an exception.
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
						final String name = parser.getName();
						if (event == XmlPullParser.START_TAG && "item".equals(name)) {
							inItem = true;
							// Each item starts empty, so values from the previous item do not
							// carry over.
							title = description = enclosure = null;
						} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
							title = parser.nextText();
						} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
							description = parser.nextText();
						} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
							// Only the url attribute is kept, and a later enclosure in the same
							// item replaces an earlier one.
							enclosure = parser.getAttributeValue(null, "url");
						} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
							inItem = false;
							// Items without an enclosure are dropped, while a missing title or
							// description stays null.
							if (enclosure != null) {
								items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.DOWNLOAD));
							}
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// Cleared in every case, so cancel() never disconnects a connection whose feed is
				// finished.
				connection = null;
			}
		}

		/** Stops a running expansion; a feed being read is disconnected. */
		public void cancel() {
			cancelled = true;
			// Read once into a local, because the worker may clear the field between the check and
			// the call.
			final HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// Stays true until expand() begins, even for an expander that was cancelled before
			// starting.
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		/** The playlist of the entries added so far, or null when an expansion failed. */
		public Playlist build() {
			// A partial list left by cancel() is still built; only a failure gives null.
			if (failed) {
				return null;
			}
			// Copied, so the playlist does not share the expander's list. A SHUFFLE mode has no
			// order until shuffle() is called, so move() uses list order until then.
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.folder = folder;
			playlist.source = source;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON, with the time it was saved, to a file in app-private storage, and
	 * loads it back: open() reads the file and its saved time, readPlaylist() then makes the
	 * playlist. Setting state to CANCELLED stops a load.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * Volatile so that another thread can set CANCELLED while open() or write() runs.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch; set by open() and write(). */
		public long savedTime;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void setState(final LoaderState newState) {
			// CANCELLED is final: later FINISHED or FAILED transitions are ignored.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void open(final Context context, final String filename) throws FileNotFoundException, IOException {
			setState(LoaderState.RUNNING);
			try {
				// A missing file throws FileNotFoundException, which is an IOException, so the
				// catch below still sets FAILED before rethrowing.
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					// Cancellation is checked once per 8 KB chunk. A cancelled read returns
					// without parsing, so json and savedTime keep their previous values.
					for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedTime throws JSONException, which ends as an IOException with
				// the state FAILED.
				savedTime = json.getLong("savedTime");
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file read by open(). */
		public Playlist readPlaylist(final Context context) throws IOException {
			try {
				// Only a finished open() sets json, so open() must have succeeded first or this
				// line throws NullPointerException.
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject o = array.getJSONObject(i);
					// write() leaves out null fields because put with a null value removes the
					// key, and the null fallback of optString turns them back into null. An
					// unknown type name makes valueOf throw IllegalArgumentException.
					final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				final Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.folder = json.optString("folder", null);
				result.ownerClassName = json.optString("ownerClassName", null);
				// source and playerState are optional, and missing ones become null rather than
				// the field defaults.
				result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.playerState = json.has("playerState") ? AudioService.PlaybackState.valueOf(json.getString("playerState")) : null;
				// Restored exactly as saved, without checking it against the number of items.
				result.currentIndex = json.getInt("currentIndex");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void write(final Context context, final String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				savedTime = System.currentTimeMillis();
				final JSONArray array = new JSONArray();
				// Needs the constructor that takes a playlist, because the no-argument loader has
				// none to write.
				for (final AudioItem item : playlist.items) {
					// item.type must be non-null, because name() is called on it.
					array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year));
				}
				final JSONObject out = new JSONObject().put("savedTime", savedTime).put("id", playlist.id)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("source", playlist.source != null ? playlist.source.name() : null)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("playerState", playlist.playerState != null ? playlist.playerState.name() : null)
						.put("currentIndex", playlist.currentIndex).put("items", array);
				// MODE_PRIVATE replaces any existing file of the same name, so the previous save
				// is overwritten.
				final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}
	}
}
