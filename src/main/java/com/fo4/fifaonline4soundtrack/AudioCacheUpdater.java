/*
 * Records one finished download in an audio cache map, saves that map to its file and reports the
 * outcome by local broadcast. onStartCommand puts the service in the foreground before
 * IntentService queues the intent. onHandleIntent then runs on IntentService's worker thread, one
 * request at a time. A request without a cache filename, key or path is answered CANCELLED, and a
 * failed load or save is answered ERROR.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = uri, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME that is no longer the current one: its registered map, or else the file on
 * disk, is marked and saved. Answers SAVED echoing the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...), ERROR, or CANCELLED for a request that lacks one of the three, with KEY.
 * Started as a foreground service, so it shows its notification at once.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.fo4.fifaonline4soundtrack.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.";
	public static final String BROADCAST_SAVED = BROADCAST + "SAVED";
	public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	// apart from the saver's, which may be up at the same time
	private static final int NOTIFICATION_ID = 0xCAC6;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start, before the intent is queued, so the service is already in the
		// foreground while a request waits behind earlier ones.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		Intent answer = new Intent();
		if(isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
			answer.setAction(BROADCAST_CANCELLED);
		} else {
			try {
				// A map that getCache returns is changed and saved as it is; a fresh map is filled
				// from the file only when getCache returns null.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if(map == null) {
					map = new AudioCacheMap(null);
					try {
						map.load(this, filename);
					} catch(FileNotFoundException e) {
						// the file starts with this entry
					}
				}
				map.setPath(key, path);
				map.setCacheFlag(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				// Only a saved answer copies the request's extras; CANCELLED and ERROR carry just
				// the KEY added below.
				answer.putExtras(intent);
				answer.setAction(BROADCAST_SAVED);
			} catch(IOException | JSONException e) {
				answer.setAction(BROADCAST_ERROR);
			}
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Put after putExtras, so every answer has KEY, even a cancelled one, where it may be null
		// or empty.
		answer.putExtra(AudioCacheService.EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
