/*
 * Runs on the IntentService worker thread, one intent at a time, loading a saved cache map and
 * reporting the result by local broadcast. A file loaded into an already registered map adds only
 * the entries that map lacks, because readJson keeps entries it already tracks. A new map is
 * registered only after it loads, so a failed read never registers a partly filled map.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into the map registered under that
 * name (registering a new map when there is none), then answers LOADED, FILE_NOT_FOUND, ERROR, or
 * CANCELLED for a request without a name, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.";
	public static final String BROADCAST_LOADED = BROADCAST + "LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = BROADCAST + "FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent ends the call with no broadcast at all.
		if(intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		// An empty name is treated like a missing one; the answer then carries that name back
		// unchanged.
		if(filename == null || filename.length() == 0) {
			result = BROADCAST_CANCELLED;
		} else {
			AudioCacheMap registered = AudioCacheService.getCache(filename);
			// A new map has no map listener.
			AudioCacheMap map = registered != null ? registered : new AudioCacheMap(null);
			try {
				map.load(this, filename);
				if(registered == null) {
					AudioCacheService.registerCache(filename, map);
				}
				result = BROADCAST_LOADED;
			} catch(FileNotFoundException e) {
				result = BROADCAST_FILE_NOT_FOUND;
			} catch(IOException | JSONException e) {
				result = BROADCAST_ERROR;
			}
		}
		// The action of the answer is the result name itself. Because CATEGORY_DEFAULT is added, a
		// receiver's filter must list that category to match.
		Intent answer = new Intent(result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is not read here; it is passed back, defaulting to false, so the
		// receiver can tell what the request was for.
		answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
