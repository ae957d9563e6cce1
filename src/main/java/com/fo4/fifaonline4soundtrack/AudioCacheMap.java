/*
 * Keeps per-URI download entries (file flag, file name, state, progress) in a HashMap guarded by
 * the map's own lock, and persists them as JSON in the app's files directory. The loader calls
 * load, merge combines two maps, and save writes through a temporary file and a rename. State and
 * cache-flag changes reach statusListener after the lock is released, and files deleted by merge
 * are reported to mapListener. File names inside getDirectory() are stored bare and turned back
 * into paths by resolve.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by track URI. Downloaded files live in getDirectory(); an entry keeps its
 * file's name there (or a full path given from elsewhere). Methods are synchronized, since the
 * loader, saver and updater services touch maps from their worker threads; listeners are called
 * outside the lock.
 *
 * Stored as JSON: {"<uri>": {"cached": true, "fileName": "track01.mp3", "state": "DOWNLOADED", "progress": 0}, ...}
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleteResult(String fileName, String path, boolean result);
	}

	/**
	 * A single instance without a map listener, shared by every use of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Each listener field is copied into a local before use, so clearing it from another thread
	 * between the check and the call cannot cause a null dereference.
	 */
	public MapListener mapListener;
	public StatusListener statusListener;
	/**
	 * Keyed by URI. Values are mutable CacheItems that callers of getItem see live.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	public synchronized boolean isTracked(String uri) {
		// A null URI is never tracked. The setters skip "", so "" can only arrive through readJson
		// or merge.
		return uri != null && items.containsKey(uri);
	}

	/**
	 * The live entry, or a fresh empty one for an untracked URI; never null.
	 */
	public synchronized CacheItem getItem(String uri) {
		// An untracked URI yields an item that is not stored, so changing it leaves the map
		// untouched.
		CacheItem item = uri == null ? null : items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		// getItem takes the same lock again, which is allowed because Java monitors are reentrant.
		return getItem(uri).state;
	}

	public synchronized boolean hasFile(String uri) {
		return getItem(uri).cached;
	}

	/**
	 * Creates the entry of an untracked URI. The status listener hears of every change.
	 */
	public void setState(String uri, CacheItem.CacheState state) {
		// A null or "" URI is dropped without notifying anyone.
		if(uri == null || uri.length() == 0) {
			return;
		}
		synchronized(this) {
			CacheItem item = items.get(uri);
			// An unchanged state returns early, so listeners hear only real changes; for example,
			// QUEUED to QUEUED is silent. A new URI is always reported, even when the state equals
			// the new entry's default.
			if(item != null && item.state == state) {
				return;
			}
			if(item == null) {
				item = add(uri);
			}
			item.state = state;
		}
		// Called after the lock is released, so the listener runs without this map's lock held.
		notifyStatus(uri, state);
	}

	/**
	 * Sets whether the URI's file is downloaded, creating an untracked entry. A change is reported
	 * to the status listener with the entry's state, so that it counts as unsaved.
	 */
	public void setCacheFlag(String uri, boolean hasFile) {
		if(uri == null || uri.length() == 0) {
			return;
		}
		CacheItem.CacheState state;
		synchronized(this) {
			CacheItem item = items.get(uri);
			if(item != null && item.cached == hasFile) {
				return;
			}
			if(item == null) {
				item = add(uri);
			}
			item.cached = hasFile;
			// The state is copied inside the lock, so the report matches this change even if
			// another thread alters the state afterwards.
			state = item.state;
		}
		notifyStatus(uri, state);
	}

	/**
	 * Unlike setState and setCacheFlag, this notifies no one and does not check whether the name
	 * changed.
	 */
	public synchronized void setPath(String uri, String path) {
		if(uri == null || uri.length() == 0) {
			return;
		}
		CacheItem item = items.get(uri);
		if(item == null) {
			item = add(uri);
		}
		// For example, "<dir>/a.mp3" is stored as "a.mp3", while "/sdcard/a.mp3" is kept whole.
		File file = new File(path);
		// a file of the cache directory is kept by its name alone
		item.fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
	}

	/**
	 * Progress is not range-checked and is never reported to a listener.
	 */
	public synchronized void setProgress(String uri, int progress) {
		if(uri == null || uri.length() == 0) {
			return;
		}
		CacheItem item = items.get(uri);
		if(item == null) {
			item = add(uri);
		}
		item.progress = progress;
	}

	/**
	 * The file of a tracked URI, or the file that a stored name or path stands for. "" for an
	 * untracked URI or an entry without a file name.
	 */
	public synchronized String getFilePath(String uriOrFile) {
		if(uriOrFile == null || uriOrFile.length() == 0) {
			return "";
		}
		CacheItem item = items.get(uriOrFile);
		// A string containing "://" that is not a key is taken as an untracked URI and gives "".
		// Anything else is treated as a stored name or path: "track01.mp3" becomes
		// "<dir>/track01.mp3", "/sdcard/x.mp3" stays as is, and a tracked entry with an empty name
		// gives "".
		if(item == null && uriOrFile.contains("://")) {
			return "";
		}
		return resolve(item != null ? item.fileName : uriOrFile);
	}

	/**
	 * <filesDir>/audio_cache of the application context that AudioApplication gives NetworkState;
	 * "" before that is set.
	 */
	public String getDirectory() {
		// Not synchronized, since it reads only NetworkState.context. The directory is not created
		// here.
		Context context = NetworkState.context;
		return context == null ? "" : new File(context.getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * A path in getDirectory() that no file and no entry uses yet, named after the URI's last
	 * segment and keeping its extension: ".../track01.mp3", then ".../track01_1.mp3".
	 */
	public synchronized String makeFilePath(String uri) {
		String name = uri == null ? "" : uri.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		String extension = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name like ".mp3" whole with no extension. The limit of 6, which counts
		// the dot, means "a.verylongext" keeps no extension.
		if(dot > 0 && name.length() - dot <= 6) {
			extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
			name = name.substring(0, dot);
		}
		// Any character outside letters, digits, '.', '_' and '-' becomes '_'; for example, "my
		// song" becomes "my_song".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// Only the base is cut to 64 characters; the extension is added back afterwards.
		if(name.length() > 64) {
			name = name.substring(0, 64);
		}
		// An empty base, for example from a URI ending in '/', becomes "audio".
		if(name.length() == 0) {
			name = "audio";
		}
		File directory = new File(getDirectory());
		String candidate = name + extension;
		// A candidate is checked against both the disk and the stored entries, since an entry may
		// hold a name whose file is not written yet. The loop tries _1, _2 and so on until a name
		// is free.
		for(int i = 1; new File(directory, candidate).exists() || isFileNameUsed(candidate); i++) {
			candidate = name + "_" + i + extension;
		}
		return new File(directory, candidate).getPath();
	}

	/**
	 * Folds other's entries into this map; where both track a URI, other's file and state win
	 * (other's state NONE, or other without a file, keeps this map's). A file of this map that
	 * other's file replaces is deleted and reported to the map listener.
	 */
	public void merge(AudioCacheMap other) {
		if(other == null || other == this) {
			return;
		}
		// The other map's entries are copied under its lock and then applied under this lock, so
		// the two locks are never held together. Two maps merging into each other therefore cannot
		// deadlock.
		Map<String, CacheItem> theirs = new HashMap<>();
		synchronized(other) {
			for(Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				theirs.put(e.getKey(), copy(e.getValue()));
			}
		}
		List<String> changed = new ArrayList<>();
		List<String> replacedFiles = new ArrayList<>();
		synchronized(this) {
			for(Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				CacheItem their = e.getValue();
				CacheItem mine = items.get(e.getKey());
				// A URI new to this map is taken over whole and counted as changed, even if its
				// state is NONE.
				if(mine == null) {
					items.put(e.getKey(), their);
					changed.add(e.getKey());
					continue;
				}
				// For example, if this map has a.mp3 cached and the other has b.mp3, a.mp3 is
				// queued for deletion and the entry points at b.mp3. If both resolve to the same
				// path, nothing is deleted.
				if(their.cached) {
					if(mine.cached && !resolve(mine.fileName).equals(resolve(their.fileName))) {
						replacedFiles.add(mine.fileName);
					}
					mine.cached = true;
					mine.fileName = their.fileName;
				} else if(!mine.cached && their.fileName != null && their.fileName.length() > 0) {
					mine.fileName = their.fileName;
				}
				// An existing URI is reported only for a state change to a different non-NONE
				// state. A file or progress change alone is not reported.
				if(their.state != CacheItem.CacheState.NONE && their.state != mine.state) {
					mine.state = their.state;
					changed.add(e.getKey());
				}
				// A progress of zero in the other map is taken as no news.
				if(their.progress != 0) {
					mine.progress = their.progress;
				}
			}
		}
		// Listeners run after the lock is released. getState reads the current state, which
		// another thread may have changed in the meantime.
		for(String uri : changed) {
			notifyStatus(uri, getState(uri));
		}
		// Deletion also runs outside the lock. An empty name or a missing file is skipped without
		// telling the listener.
		for(String fileName : replacedFiles) {
			String path = resolve(fileName);
			File file = new File(path);
			if(path.length() > 0 && file.exists()) {
				boolean deleted = file.delete();
				MapListener listener = mapListener;
				if(listener != null) {
					listener.onFileDeleteResult(fileName, path, deleted);
				}
			}
		}
	}

	String toJson() {
		// Entries are copied into plain maps under the lock, and the JSON text is built after the
		// lock is released. A null fileName is written as "".
		Map<String, Object> root = new HashMap<>();
		synchronized(this) {
			for(Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				Map<String, Object> entry = new HashMap<>();
				entry.put("cached", item.cached);
				entry.put("fileName", item.fileName == null ? "" : item.fileName);
				entry.put("state", item.state.name());
				entry.put("progress", item.progress);
				root.put(e.getKey(), entry);
			}
		}
		return new JSONObject(root).toString();
	}

	/**
	 * Adds the entries of json that this map does not track yet (those it tracks are newer). A
	 * download that was running when the file was written is queued again.
	 */
	void readJson(String json) throws JSONException {
		// The whole text is parsed before the lock is taken, so a malformed entry throws
		// JSONException and nothing is added.
		JSONObject root = new JSONObject(json);
		Map<String, CacheItem> read = new HashMap<>();
		for(Iterator<String> keys = root.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject entry = root.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.cached = entry.optBoolean("cached");
			item.fileName = entry.optString("fileName", "");
			try {
				// An unknown state name falls back to NONE instead of failing the load.
				item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
			} catch(IllegalArgumentException e) {
				item.state = CacheItem.CacheState.NONE;
			}
			// For example, a saved DOWNLOADING entry comes back as QUEUED and keeps its progress.
			if(item.state == CacheItem.CacheState.DOWNLOADING) {
				item.state = CacheItem.CacheState.QUEUED;
			}
			item.progress = entry.optInt("progress");
			read.put(uri, item);
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> e : read.entrySet()) {
				if(!items.containsKey(e.getKey())) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/**
	 * Reads the file of that name in the app's files directory (see readJson). A missing file
	 * throws FileNotFoundException.
	 */
	void load(Context context, String filename) throws IOException, JSONException {
		// A missing file makes openFileInput throw FileNotFoundException, which AudioCacheLoader
		// turns into its FILE_NOT_FOUND answer.
		InputStream in = context.openFileInput(filename);
		try {
			readJson(Playlist.readAll(in));
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the map to the file of that name in the app's files directory, through a temporary
	 * file so that a failed write leaves the old file whole.
	 */
	void save(Context context, String filename) throws IOException {
		// For example, "cache.json" is written first to "cache.json.tmp".
		String temporary = filename + ".tmp";
		// The saver and the updater may write the same file at once; the content is taken under
		// the lock, so the last write holds the latest entries.
		synchronized(AudioCacheMap.class) {
			// The class-wide lock serializes saves across all maps, not just this one. toJson then
			// takes the instance lock, so the order is always class lock first, then map lock.
			byte[] json = toJson().getBytes("UTF-8");
			FileOutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
			try {
				out.write(json);
			} finally {
				out.close();
			}
			// If the rename fails, the temporary file is removed and any old file is left as it
			// was.
			if(!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
				context.deleteFile(temporary);
				throw new IOException("cannot write " + filename);
			}
		}
	}

	/**
	 * The caller holds the lock. The new entry starts with CacheItem.empty()'s defaults.
	 */
	private CacheItem add(String uri) {
		CacheItem item = CacheItem.empty();
		items.put(uri, item);
		return item;
	}

	/**
	 * Called only with the lock held, from makeFilePath. It compares against the stored names.
	 */
	private boolean isFileNameUsed(String fileName) {
		for(CacheItem item : items.values()) {
			if(fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The path of a stored file name or path; "" for none.
	 */
	private String resolve(String name) {
		if(name == null || name.length() == 0) {
			return "";
		}
		// An absolute name is kept; a relative one is placed under getDirectory(). For example,
		// "a.mp3" becomes "<dir>/a.mp3".
		return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
	}

	private void notifyStatus(String uri, CacheItem.CacheState state) {
		// Runs without the map's lock, on whichever thread made the change.
		StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	/**
	 * A separate object, so merge never shares CacheItems between maps; fileName is a String and
	 * needs no copy.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.cached = item.cached;
		copy.fileName = item.fileName;
		copy.state = item.state;
		copy.progress = item.progress;
		return copy;
	}
}
