/*
 * Saves one registered cache map per intent on the IntentService worker thread and reports the
 * outcome by local broadcast. onStartCommand puts the service in the foreground before the intent
 * is queued. A name with no registered map gives CANCELLED without touching the disk, and an
 * IOException from save gives ERROR.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory, and answers
 * SAVED, ERROR, or CANCELLED when there is no name or no map to save, with FILENAME. Started as a
 * foreground service, so it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.";
	public static final String BROADCAST_SAVED = BROADCAST + "SAVED";
	public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	// apart from AudioService's and AudioCacheService's, so that stopping one leaves the others
	private static final int NOTIFICATION_ID = 0xCAC5;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs on every start command, before the intent joins the queue, so the
		// notification is up while saves are pending.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result;
		if(map == null) {
			result = BROADCAST_CANCELLED;
		} else {
			try {
				// save writes through a temporary file, so an ERROR leaves the previous file in
				// place.
				map.save(this, filename);
				result = BROADCAST_SAVED;
			} catch(IOException e) {
				result = BROADCAST_ERROR;
			}
		}
		Intent answer = new Intent(result);
		// As in the loader, CATEGORY_DEFAULT is added, so a receiver's filter must list it along
		// with the action.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * The small notification of the cache's foreground workers, on AudioCacheService's channel.
	 */
	static Notification foregroundNotification(Context context) {
		// "audio_cache" is the channel id; the channel is not created here. The title reads
		// status_downloading even when the notification is for a save.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
