/*
 * Each request becomes a Transfer, kept by source uri in a map that only the main thread touches,
 * and is queued on a single worker thread, so downloads run one after another. The worker writes
 * into a .part file beside the target and swaps it in only when complete. It then posts its final
 * answer to the main thread, which drops the map entry and stops the service once the map is
 * empty. Transfer.start and Transfer.cancel are synchronized, so exactly one side, either the
 * canceller or the worker, answers each request.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, through a
 * ".part" file that is renamed when complete. Every step is told by a local broadcast that echoes
 * the request's extras. The CANCEL action stops the transfer of its FROM_URI. The service stops
 * itself when it has nothing left to do.
 */
public class FileDownloader extends Service {
	public static final String ACTION_CANCEL = "com.fo4.fifaonline4soundtrack.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.";
	public static final String BROADCAST_DOWNLOADING = BROADCAST + "DOWNLOADING";
	public static final String BROADCAST_PROGRESS = BROADCAST + "PROGRESS";
	public static final String BROADCAST_DOWNLOADED = BROADCAST + "DOWNLOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * One request. Cancelled before it started, it is answered at once and never runs.
	 */
	private static final class Transfer {
		final Intent request;
		private boolean started;
		/**
		 * Volatile because the main thread sets it while the worker polls it between chunks
		 * without the lock.
		 */
		volatile boolean cancelled;
		/**
		 * Set by the worker, so a cancel from the main thread can disconnect it and unblock a
		 * pending read.
		 */
		volatile HttpURLConnection connection;

		Transfer(Intent request) {
			this.request = request;
		}

		synchronized boolean start() {
			started = !cancelled;
			return started;
		}

		/**
		 * Returns true when the transfer had not started, so that nobody else will answer it.
		 */
		synchronized boolean cancel() {
			// A second cancel returns false, so no request is answered CANCELLED twice.
			boolean waiting = !started && !cancelled;
			cancelled = true;
			HttpURLConnection c = connection;
			if(c != null) {
				// Disconnecting makes the worker's blocked connect or read throw, and run() turns
				// that into CANCELLED because the flag is already set.
				c.disconnect();
			}
			return waiting;
		}
	}

	// by FROM_URI; touched on the main thread only
	private final Map<String, Transfer> transfers = new HashMap<>();
	private ExecutorService worker;
	private Handler mainHandler;
	private LocalBroadcastManager broadcastManager;
	/**
	 * stopSelf with the latest start id does nothing if a newer start arrived meanwhile, so a
	 * request that comes during shutdown is not lost.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		mainHandler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// Requests without a FROM_URI are ignored but still reach the idle check below.
		String uri = intent == null ? null : intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if(uri != null && uri.length() > 0) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				Transfer transfer = transfers.get(uri);
				// For a running transfer cancel() returns false; its entry stays and the worker
				// sends CANCELLED when its transfer fails. An unknown uri gets no answer.
				if(transfer != null && transfer.cancel()) {
					transfers.remove(uri);
					broadcastManager.sendBroadcast(answer(transfer.request, BROADCAST_CANCELLED));
				}
			} else if(!transfers.containsKey(uri)) {
				final Transfer transfer = new Transfer(intent);
				transfers.put(uri, transfer);
				worker.execute(new Runnable() {
					@Override
					public void run() {
						FileDownloader.this.run(transfer);
					}
				});
			}
		}
		// Runs after every command, so a cancel that emptied the map ends the service.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for(Transfer transfer : transfers.values()) {
			// Queued transfers are answered here, and shutdownNow then drops their runnables.
			// Running ones are disconnected and interrupted, and their worker reports on its own.
			if(transfer.cancel()) {
				broadcastManager.sendBroadcast(answer(transfer.request, BROADCAST_CANCELLED));
			}
		}
		transfers.clear();
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopIfIdle() {
		if(transfers.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Worker thread: runs one transfer and hands its answer to the main thread.
	 */
	private void run(final Transfer transfer) {
		if(!transfer.start()) {
			// Cancelled while still queued; the canceller has already sent the answer.
			return;
		}
		final Intent request = transfer.request;
		// Sent from the worker thread, like the progress broadcasts; only the final answer goes
		// through the main thread.
		broadcastManager.sendBroadcast(answer(request, BROADCAST_DOWNLOADING));

		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		Intent result;
		if(toPath == null || toPath.length() == 0) {
			result = answer(request, BROADCAST_ERROR);
			result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "no target path");
		} else {
			File target = new File(toPath);
			File part = new File(toPath + ".part");
			try {
				// a file already there is kept unless OVERWRITE is asked for
				if(!target.exists() || request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
					fetch(transfer, target, part);
				}
				// Also sent when an existing target was kept without fetching, with no progress
				// broadcast before it.
				result = answer(request, BROADCAST_DOWNLOADED);
			} catch(IOException e) {
				// A cancel makes the transfer fail with an IOException, from the disconnect or
				// from an explicit check, and the flag turns that into CANCELLED rather than
				// ERROR.
				if(transfer.cancelled) {
					result = answer(request, BROADCAST_CANCELLED);
				} else {
					result = answer(request, BROADCAST_ERROR);
					result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
				}
			} finally {
				// After a successful rename no .part file is left and this does nothing; after a
				// failure it removes the partial data.
				part.delete();
			}
		}

		final Intent answer = result;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// Removes the entry only while it still holds this transfer, and not one that
				// replaced it after onDestroy cleared the map.
				if(transfers.get(uri) == transfer) {
					transfers.remove(uri);
				}
				broadcastManager.sendBroadcast(answer);
				stopIfIdle();
			}
		});
	}

	private void fetch(Transfer transfer, File target, File part) throws IOException {
		Intent request = transfer.request;
		HttpURLConnection connection = (HttpURLConnection)new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
		// Published before the cancelled check: a cancel either sees the connection and
		// disconnects it, or has already set the flag that this check reads.
		transfer.connection = connection;
		try {
			if(transfer.cancelled) {
				throw new IOException("cancelled");
			}
			// Connecting may take 15 s and each wait for data 30 s; past that, an IOException ends
			// the transfer as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if(accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Anything outside 2xx fails; a 404, for example, ends as an error whose message
			// starts with "HTTP 404".
			if(code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if(type != null && unacceptable != null) {
				// Parameters and case are dropped first: "Audio/MPEG; charset=x" is checked as
				// "audio/mpeg", so entries in the list must be lower case.
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptable.contains(mime)) {
					throw new IOException("unacceptable content type " + mime);
				}
			}
			long total = 0;
			try {
				String length = connection.getHeaderField("Content-Length");
				// 0 stands for an unknown length, whether the header is missing or not a number.
				total = length == null ? 0 : Long.parseLong(length.trim());
			} catch(NumberFormatException e) {
				// unknown length
			}

			File directory = target.getParentFile();
			if(directory != null) {
				// The result is not checked; a directory that cannot be made shows up as an
				// IOException when the .part file is opened.
				directory.mkdirs();
			}
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					for(int n; (n = in.read(buffer)) >= 0; ) {
						if(transfer.cancelled) {
							throw new IOException("cancelled");
						}
						out.write(buffer, 0, n);
						bytes += n;
						long now = System.currentTimeMillis();
						// At most one progress broadcast per 250 ms; the first chunk always
						// reports because lastProgress starts at 0.
						if(now - lastProgress >= PROGRESS_INTERVAL_MS) {
							lastProgress = now;
							sendProgress(request, bytes, total);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// A cancel that arrives after the last chunk but before this check still leaves the
			// target untouched.
			if(transfer.cancelled) {
				throw new IOException("cancelled");
			}
			// The closing report always carries the full byte count, even right after a throttled
			// one.
			sendProgress(request, bytes, total);
			// && binds tighter than ||: an old target that cannot be deleted fails, and otherwise
			// a failed rename fails.
			if(target.exists() && !target.delete() || !part.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
		} finally {
			connection.disconnect();
		}
	}

	private void sendProgress(Intent request, long bytes, long total) {
		Intent progress = answer(request, BROADCAST_PROGRESS);
		progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
		progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(progress);
	}

	/**
	 * A broadcast that echoes the request's extras.
	 */
	private static Intent answer(Intent request, String action) {
		Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these fields are copied, not the whole request; a missing AUTOPLAY comes back false
		// and a missing TIMESTAMP as 0, so receivers always find both.
		answer.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		answer.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		answer.putExtra(AudioCacheService.EXTRA_TIMESTAMP, request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
		PendingIntent autoplay = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
		if(autoplay != null) {
			answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		}
		return answer;
	}
}
