/*
 * Holds a screen's ordered AudioItems with a current index and shuffle and repeat modes, and walks
 * them with next and previous in either list order or a drawn shuffle order. PlaylistExpander
 * turns the parallel resource arrays into a Playlist, reading .m3u entries from assets or over
 * HTTP. PlaylistLoader writes a Playlist as JSON to private storage and reads it back. Both share
 * Job's state machine, in which CANCELLED, set from any thread, wins over any later finish.
 * Methods that touch items, currentIndex or order synchronize on the playlist, and toJson takes
 * the same lock while copying them.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current position and play modes. PlaylistExpander builds one
 * from the track arrays (expanding .m3u entries); PlaylistLoader saves and loads it as JSON.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user skipped; COMPLETED: a track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Shared by every shuffle; Collections.shuffle draws its permutation from it.
	 */
	private static final Random random = new Random();
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Used as both the connect timeout and the read timeout for .m3u downloads, 10 seconds each.
	 */
	private static final int TIMEOUT_MS = 10000;

	public String id;
	public String name;
	public String audioFolder;
	public String description;
	public String author;
	public int version;
	public long createdAt;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Kept on the playlist but not written to or read from JSON by PlaylistLoader.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex maps any index outside the list to -1.
	 */
	private int currentIndex = -1;
	/** Under SHUFFLE, the positions in the order they play, from the current track; null until drawn. */
	private List<Integer> order;

	public synchronized int size() {
		return items.size();
	}

	/** Same list: the same id (the owning activity's class name). */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && equal(id, other.id);
	}

	/**
	 * Compares identity only, so two separately built lists with identical contents are not equal.
	 */
	public boolean isEqualTo(Playlist other) {
		return other == this;
	}

	/** True when both lists play the same uris in the same order. */
	public boolean matchesOrder(Playlist other) {
		if(other == null) {
			return false;
		}
		if(other == this) {
			return true;
		}
		// Compares uris in play order, so under SHUFFLE two lists with the same tracks but
		// different drawn orders do not match; the call may draw an order on either list.
		return other.urisInPlayOrder().equals(urisInPlayOrder());
	}

	private synchronized List<String> urisInPlayOrder() {
		List<String> uris = new ArrayList<String>();
		// Under SHUFFLE this may draw a new order first, so it changes state even though it only
		// reads.
		for(int i : playOrder()) {
			uris.add(items.get(i).uri);
		}
		return uris;
	}

	/**
	 * Draws a random order of play that starts at the current track. The tracks keep their
	 * positions; next and previous follow this order while shuffleMode is SHUFFLE.
	 */
	public synchronized void shuffle() {
		// Starts from list order every time, so a new draw does not depend on the previous one.
		order = listOrder();
		Collections.shuffle(order, random);
		startOrderAtCurrent();
	}

	private void startOrderAtCurrent() {
		if(currentIndex != -1) {
			// Rotates left so the current position comes first. For example, order [2,0,1] with
			// current 0 has indexOf 1, and rotating by -1 gives [0,1,2].
			Collections.rotate(order, -order.indexOf(currentIndex));
		}
	}

	/** The positions in the order they play: list order, or under SHUFFLE the drawn order. */
	private List<Integer> playOrder() {
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			// Redraws when no order exists yet or when the list size has changed since the last
			// draw, so every position appears exactly once.
			if(order == null || order.size() != items.size()) {
				shuffle();
			}
			return order;
		}
		// Builds a fresh list on every call, so callers get a different object each time.
		return listOrder();
	}

	private List<Integer> listOrder() {
		List<Integer> positions = new ArrayList<Integer>();
		for(int i = 0; i < items.size(); i++) {
			positions.add(i);
		}
		return positions;
	}

	public synchronized boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public synchronized AudioItem getItem(int i) {
		return (isValidIndex(i) ? items.get(i) : null);
	}

	public synchronized String getUri(int i) {
		return (isValidIndex(i) ? items.get(i).uri : null);
	}

	/** An index outside the list clears the current track (-1). Under SHUFFLE the order of play starts at it. */
	public synchronized void setCurrentIndex(int i) {
		// Under SHUFFLE the drawn order is kept but rotated so the new current track comes first,
		// and next then walks the rest of the draw from it.
		currentIndex = (isValidIndex(i) ? i : -1);
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			// Makes sure an order exists before startOrderAtCurrent rotates it.
			playOrder();
			startOrderAtCurrent();
		}
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized boolean isCurrentIndex(int i) {
		return currentIndex != -1 && currentIndex == i;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized int indexOf(AudioItem item) {
		if(item != null) {
			for(int i = 0; i < items.size(); i++) {
				// Matches by AudioItem.isSameAs and returns the first matching position.
				if(items.get(i).isSameAs(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri) {
		if(uri != null) {
			for(int i = 0; i < items.size(); i++) {
				if(uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves back one track in the order of play. At the first track ALL_TRACKS wraps to the last
	 * one, otherwise the first stays current. With no current track the first becomes current.
	 * Returns the new current track.
	 */
	public synchronized AudioItem previous() {
		if(items.isEmpty()) {
			return null;
		}
		List<Integer> playOrder = playOrder();
		// at is -1 when there is no current track; the first branch handles that case before at is
		// used.
		int at = playOrder.indexOf(currentIndex);
		if(currentIndex == -1) {
			currentIndex = playOrder.get(0);
		} else if(at > 0) {
			currentIndex = playOrder.get(at - 1);
		} else if(repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(playOrder.size() - 1);
		}
		return items.get(currentIndex);
	}

	/**
	 * Moves on one track in the order of play. A completed track repeats under ONE_TRACK. Past the
	 * end ALL_TRACKS wraps to the first track, otherwise null is returned and the index is
	 * unchanged. With no current track the first becomes current. Returns the new current track.
	 */
	public synchronized AudioItem next(AdvanceReason reason) {
		if(items.isEmpty()) {
			return null;
		}
		List<Integer> playOrder = playOrder();
		int at = playOrder.indexOf(currentIndex);
		// A MANUAL skip under ONE_TRACK is not caught by the repeat branch and moves on normally.
		if(currentIndex == -1) {
			currentIndex = playOrder.get(0);
		} else if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			// The current track plays again.
		} else if(at + 1 < playOrder.size()) {
			// With three tracks in list order and current 2, at + 1 is 3, which is not below 3.
			// ALL_TRACKS then gives 0; other modes return null and leave current at 2.
			currentIndex = playOrder.get(at + 1);
		} else if(repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder.get(0);
		} else {
			return null;
		}
		return items.get(currentIndex);
	}

	/** Kept for its callers: every method keeps the list and its index consistent itself. */
	public static void checkState() {
		// Nothing is pending between calls, so there is nothing to check.
	}

	/** True when the track types contain a "playlist" entry, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// A missing resource or a zero id reads as an empty array, which yields false.
		String[] types = readArray(context.getResources(), typesArrayRes);
		for(String type : types) {
			if(AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Private, so only the expander and the loader add tracks, and both do so while building a new
	 * list.
	 */
	private synchronized void add(AudioItem item) {
		items.add(item);
	}

	private static String[] readArray(Resources res, int resId) {
		// A zero id or a missing array gives an empty array instead of throwing, so callers may
		// pass 0 for arrays a screen lacks.
		if(res == null || resId == 0) {
			return new String[0];
		}
		try {
			String[] values = res.getStringArray(resId);
			return (values != null ? values : new String[0]);
		} catch(Resources.NotFoundException e) {
			return new String[0];
		}
	}

	private static boolean equal(Object a, Object b) {
		return (a == null ? b == null : a.equals(b));
	}

	static boolean isHttpUrl(String uri) {
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Decodes the whole stream as UTF-8 only at the end, so a multi-byte character split
		// across two 8192-byte reads stays intact.
		return new String(out.toByteArray(), UTF_8);
	}

	/**
	 * The progress that expanders and loaders share: queued, running, then done, failed or
	 * cancelled. Cancelling may come from another thread and is never overwritten.
	 */
	abstract static class Job {
		public enum State { QUEUED, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel from another thread is seen by a running build or load at its next
		 * check.
		 */
		public volatile State state = State.QUEUED;

		/**
		 * A cancel that arrived while the job was running is kept. For example, state CANCELLED
		 * followed by finish(DONE) leaves the state CANCELLED.
		 */
		synchronized void finish(State result) {
			if(state != State.CANCELLED) {
				state = result;
			}
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isQueued() {
			return state == State.QUEUED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist from the parallel track arrays of a screen. Entries of type "playlist" name
	 * an .m3u list, in assets under the path or at an http(s) URL, whose entries replace them.
	 */
	public static class PlaylistExpander extends Job {

		/** Remembered for expanders made without a Context, such as the playlist manager's. */
		private static volatile Context appContext;

		public String path;
		public String id;
		public String description;
		public String author;
		public int version;
		public long createdAt;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		/**
		 * Each entry is {file, title, description, type}; build reads the fields by these
		 * positions.
		 */
		private final List<String[]> tracks = new ArrayList<String[]>();
		/**
		 * Set only while an .m3u download is open, so cancel can disconnect it from another
		 * thread.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			remember(context);
		}

		/**
		 * Stores no context, so reading an asset .m3u relies on an appContext remembered earlier
		 * by some other expander.
		 */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.path = name;
		}

		private static void remember(Context context) {
			if(context != null) {
				// Keeps the application context when there is one; it is shared by all expanders
				// through the static field.
				Context app = context.getApplicationContext();
				appContext = (app != null ? app : context);
			}
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			// Here a context is remembered only when none is stored yet, while the Context
			// constructor always replaces it.
			if(appContext == null) {
				remember(context);
			}
			Resources res = context.getResources();
			return addTracks(readArray(res, files), readArray(res, titles), readArray(res, descriptions), readArray(res, types));
		}

		/** Adds one track per file; a missing title or description is "", a missing type "asset". */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					// The track count follows files alone; entries beyond files.length in the
					// other arrays are ignored.
					tracks.add(new String[] { files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(types, i) });
				}
			}
			return this;
		}

		private static String valueAt(String[] values, int i) {
			// A null element also becomes "".
			return (values != null && i < values.length && values[i] != null ? values[i] : "");
		}

		/** Returns the playlist, or null when an .m3u could not be read or the expander was cancelled. */
		public Playlist build() {
			// A cancel that comes before the build starts returns at once, and the state stays
			// CANCELLED.
			if(state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			// The path serves as both the list's name and its audio folder.
			playlist.name = path;
			playlist.audioFolder = path;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			playlist.createdAt = createdAt;
			// Modes left unset fall back to SEQUENTIAL and OFF.
			playlist.shuffleMode = (shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL);
			playlist.repeatMode = (repeatMode != null ? repeatMode : RepeatMode.OFF);
			for(String[] track : tracks) {
				// Checked before each track, so a cancel takes effect between tracks; a download
				// in progress is cut off by cancel's disconnect instead.
				if(state == State.CANCELLED) {
					return null;
				}
				String file = track[0];
				AudioItem.Type type = AudioItem.Type.fromName(track[3]);
				if(type == AudioItem.Type.PLAYLIST) {
					try {
						// An .m3u entry is replaced by the tracks it lists, in file order; the
						// entry's own title and description are dropped.
						for(AudioItem item : parseM3u(readM3u(file))) {
							playlist.add(item);
						}
					} catch(IOException e) {
						e.printStackTrace();
						// One unreadable .m3u fails the whole build, and the tracks gathered so
						// far are discarded.
						finish(State.FAILED);
						return null;
					}
				} else {
					playlist.add(new AudioItem(file, track[1], track[2], type));
				}
			}
			if(state == State.CANCELLED) {
				return null;
			}
			if(playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				// No track is current yet, so the drawn order is not rotated and may start at any
				// track.
				playlist.shuffle();
			}
			finish(State.DONE);
			return playlist;
		}

		private String readM3u(String file) throws IOException {
			// A blank entry fails the build the same way a failed download does.
			if(file == null || file.trim().length() == 0) {
				throw new IOException("No playlist file");
			}
			file = file.trim();
			if(isHttpUrl(file)) {
				HttpURLConnection conn = (HttpURLConnection)new URL(file).openConnection();
				// Published before the request is made, so a cancel during connect or read can
				// disconnect it.
				connection = conn;
				try {
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setRequestProperty("User-Agent", "Mozilla/5.0");
					int code = conn.getResponseCode();
					// Any status other than 200 fails the build.
					if(code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " for " + file);
					}
					InputStream in = conn.getInputStream();
					try {
						return readAll(in);
					} finally {
						in.close();
					}
				} finally {
					// Cleared in every outcome, so a later cancel does not reach this closed
					// connection.
					connection = null;
					conn.disconnect();
				}
			}
			Context context = appContext;
			if(context == null) {
				throw new IOException("No context to open the asset " + file);
			}
			// Asset .m3u files are looked up relative to path; for example, path "music" with file
			// "a.m3u" opens "music/a.m3u".
			String assetPath = (path != null && path.length() > 0 ? path + "/" + file : file);
			InputStream in = context.getAssets().open(assetPath);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		}

		/** Each line that is not blank or a '#' comment is a track; "#EXTINF:secs,Title" names the next one. */
		static List<AudioItem> parseM3u(String text) {
			List<AudioItem> result = new ArrayList<AudioItem>();
			String pendingTitle = null;
			BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
			try {
				String line;
				while((line = reader.readLine()) != null) {
					// Removes byte-order marks, which can lead the first line, before the blank
					// and '#' tests.
					line = line.replace("\uFEFF", "").trim();
					if(line.length() == 0) {
						continue;
					}
					if(line.startsWith("#")) {
						if(line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// Everything after the first comma becomes the title; for example,
							// "#EXTINF:215,Song A" gives "Song A". A tag without a comma leaves no
							// title pending.
							pendingTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
						}
						continue;
					}
					// When no #EXTINF title came before the line, the title falls back to the last
					// path segment.
					String title = (pendingTitle != null && pendingTitle.length() > 0 ? pendingTitle : fileName(line));
					// Lines starting with http(s) become REMOTE items; anything else is treated as
					// an asset path.
					AudioItem.Type type = (isHttpUrl(line) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET);
					result.add(new AudioItem(line, title, "", type));
					// A pending title applies to one track only.
					pendingTitle = null;
				}
			} catch(IOException e) {
				// A StringReader does not fail.
				throw new IllegalStateException(e);
			}
			return result;
		}

		private static String fileName(String uri) {
			String name = uri;
			int query = name.indexOf('?');
			if(query >= 0) {
				name = name.substring(0, query);
			}
			while(name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			int slash = name.lastIndexOf('/');
			name = (slash >= 0 ? name.substring(slash + 1) : name);
			return (name.length() > 0 ? name : uri);
		}

		/** Stops a build in progress (it returns null); a running download is disconnected. */
		public void cancel() {
			// Written directly rather than through finish, so it overrides any state; build sees
			// it at its next check.
			state = State.CANCELLED;
			HttpURLConnection conn = connection;
			if(conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's private files. Setting
	 * state to CANCELLED from another thread stops a load.
	 */
	public static class PlaylistLoader extends Job {

		/** When the loaded (or just saved) file was written, in ms. */
		public long savedAt;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
		public void load(Context context, String file) throws FileNotFoundException, IOException {
			// A loader cancelled before the load starts does nothing, and createPlaylist then
			// returns null.
			if(state == State.CANCELLED) {
				return;
			}
			state = State.RUNNING;
			try {
				String text;
				InputStream in = context.openFileInput(file);
				try {
					text = readAll(in);
				} finally {
					in.close();
				}
				// A cancel that arrives during the file read skips parsing.
				if(state == State.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(text);
				Playlist loaded = fromJson(json);
				// fromJson returns null only when cancelled part way, so the state is already
				// CANCELLED here.
				if(loaded == null) {
					return;
				}
				// A file without a savedAt value reads as 0.
				savedAt = json.optLong("savedAt", 0L);
				playlist = loaded;
				finish(State.DONE);
			} catch(JSONException e) {
				finish(State.FAILED);
				throw new IOException("Bad playlist file " + file, e);
			} catch(IOException e) {
				finish(State.FAILED);
				throw e;
			} catch(RuntimeException e) {
				finish(State.FAILED);
				throw e;
			}
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist createPlaylist(Context context) {
			// Only a job that finished DONE returns the playlist; for a loader built with a
			// playlist, a successful save also makes it available.
			return (state == State.DONE ? playlist : null);
		}

		public void save(Context context, String file) throws IOException {
			// A loader made without a playlist cannot save, and it fails before the file is
			// touched.
			if(playlist == null) {
				state = State.FAILED;
				throw new IOException("No playlist to save");
			}
			state = State.RUNNING;
			try {
				// The same timestamp goes into the file and into savedAt, so the two always match.
				long now = System.currentTimeMillis();
				byte[] data = toJson(playlist, now).toString().getBytes(UTF_8);
				// MODE_PRIVATE replaces any existing file with that name.
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				savedAt = now;
				finish(State.DONE);
			} catch(JSONException e) {
				finish(State.FAILED);
				throw new IOException("Cannot write playlist " + file, e);
			} catch(IOException e) {
				finish(State.FAILED);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("savedAt", savedAt);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("audioFolder", playlist.audioFolder);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("version", playlist.version);
			json.put("createdAt", playlist.createdAt);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			JSONArray array = new JSONArray();
			// Holds the playlist's lock while reading its index and items, as its synchronized
			// methods do, so the copy is consistent.
			synchronized(playlist) {
				json.put("currentIndex", playlist.currentIndex);
				for(AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					// A null type is written as asset. Names are lowercased, so REMOTE is written
					// as "remote", and fromJson reads them back through AudioItem.Type.fromName.
					entry.put("type", (item.type != null ? item.type : AudioItem.Type.ASSET).name().toLowerCase(Locale.US));
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					array.put(entry);
				}
			}
			json.put("items", array);
			return json;
		}

		/** Null when cancelled part way. */
		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			result.id = stringOrNull(json, "id");
			result.name = stringOrNull(json, "name");
			result.audioFolder = stringOrNull(json, "audioFolder");
			result.description = stringOrNull(json, "description");
			result.author = stringOrNull(json, "author");
			result.version = json.optInt("version", 0);
			result.createdAt = json.optLong("createdAt", 0L);
			result.shuffleMode = enumValue(ShuffleMode.class, stringOrNull(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
			result.repeatMode = enumValue(RepeatMode.class, stringOrNull(json, "repeatMode"), RepeatMode.OFF);
			// The items array is required: a file without it throws JSONException, which load
			// reports as an IOException.
			JSONArray array = json.getJSONArray("items");
			for(int i = 0; i < array.length(); i++) {
				if(state == State.CANCELLED) {
					return null;
				}
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(stringOrNull(entry, "uri"), stringOrNull(entry, "title"), stringOrNull(entry, "description"), AudioItem.Type.fromName(stringOrNull(entry, "type")));
				item.artist = stringOr(entry, "artist", "");
				item.album = stringOr(entry, "album", "");
				item.year = stringOr(entry, "year", "");
				result.add(item);
			}
			// Set after all items are added, so the index is checked against the full list; a
			// saved index outside it becomes -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		}

		private static String stringOrNull(JSONObject json, String key) {
			return stringOr(json, key, null);
		}

		private static String stringOr(JSONObject json, String key, String fallback) {
			// A missing key or a JSON null gives the fallback; any other value comes back in its
			// string form.
			return (json.isNull(key) ? fallback : json.optString(key));
		}

		/**
		 * An unknown or missing name falls back instead of failing the load; for example, a
		 * misspelled repeatMode becomes OFF.
		 */
		private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
			if(name != null) {
				try {
					return Enum.valueOf(type, name);
				} catch(IllegalArgumentException e) {
					return fallback;
				}
			}
			return fallback;
		}
	}
}
