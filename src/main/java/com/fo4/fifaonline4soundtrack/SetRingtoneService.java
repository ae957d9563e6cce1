/*
 * Takes a track from an intent, opens it as an asset or over HTTP, copies it into the public
 * folder for the chosen sound type and sets it as the system default for that type. onHandleIntent
 * reads the extras and turns any IOException or RuntimeException from setSound into an ERROR
 * broadcast. setSound picks the folder and builds the media store row. From API 29 (Q) on, it
 * writes through a pending media store entry; otherwise, or when that insert fails, it writes a
 * plain file and falls back to a file uri when no entry is made. open, copy, fileName and mimeType
 * are its helpers.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset or an http(s) file) to the public ringtone, notification or alarm
 * folder, registers it with the media store and makes it the default sound of that type. Answers
 * with the local broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.fo4.fifaonline4soundtrack.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			// A missing type gives -1, which the switch in setSound rejects as invalid.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
			setSound(item, folder, type);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch(IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
			// String.valueOf turns an exception without a message into the text null rather than a
			// null extra.
			result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		// Every category of an intent must appear in a receiver's filter, so listeners have to
		// list CATEGORY_DEFAULT in theirs.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		if(item == null || item.uri == null || item.uri.length() == 0) {
			throw new IOException("No track given");
		}
		String directory;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IOException("Invalid ringtone type: " + type);
		}
		// The file name serves as the display name, the fallback title and the source of the MIME
		// type.
		String name = fileName(item.uri);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0 ? item.title : name));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
		// Exactly one of the three IS_ flags is true, the one matching the chosen type.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = null;
		// The stream is opened before the try, so a failed open leaves nothing to close; once it
		// is open, the finally closes it on every path.
		InputStream in = open(item, folder);
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the same public folder, and the
				// copy is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// IS_PENDING 1 keeps the entry hidden while bytes are written; the update below
				// clears it after the copy completes.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null insert leaves the stream unread, so the file branch below can still copy
				// it.
				if(uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
					ContentValues done = new ContentValues();
					done.put(MediaStore.MediaColumns.IS_PENDING, 0);
					getContentResolver().update(uri, done, null, null);
				}
			}
			// Reached below API 29, or when the media store refused the insert.
			if(uri == null) {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if(!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				// On API 29 and up this branch makes no media store entry, so the sound becomes
				// the file uri below.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				if(uri == null) {
					// No media store entry: the file itself is the sound.
					uri = Uri.fromFile(file);
				}
			}
		} finally {
			in.close();
		}
		// Writing this setting needs system-settings permission; a SecurityException is a
		// RuntimeException, so onHandleIntent reports it as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream can return null; that case becomes an IOException instead of a
		// NullPointerException.
		if(out == null) {
			throw new IOException("Cannot write the copy");
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The output is closed even when a read or write fails; closing the input is left to
			// the caller.
			out.close();
		}
	}

	/**
	 * An asset under the playlist's audio folder, or a remote http(s) file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Checked first, so a live stream is refused whether it is an asset or an http url.
		if(item.type != null && item.type.isLiveStream()) {
			throw new IOException("A live stream cannot be a ringtone: " + item.uri);
		}
		if(item.isAsset()) {
			String path = item.uri;
			if(folder != null && folder.length() > 0) {
				// Example: folder audio and uri intro.mp3 open the asset audio/intro.mp3; a null
				// or empty folder opens the uri as it is.
				path = folder + "/" + path;
			}
			return getAssets().open(path);
		}
		if(!Playlist.isHttpUrl(item.uri)) {
			throw new IOException("Unsupported track: " + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
		// 15 s to connect and 30 s between reads, so a stalled server ends in an IOException (a
		// socket timeout) instead of blocking the worker.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		int code = connection.getResponseCode();
		// Any code outside 200 to 299 fails; the connection is closed before throwing because no
		// stream will be handed back.
		if(code < 200 || code >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private static String fileName(String uri) {
		String name = uri;
		// Example: a uri ending /tones/beep.mp3?x=1 loses its query and then everything up to the
		// last slash, giving beep.mp3; a uri ending in a slash gives sound.
		int query = name.indexOf('?');
		if(query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		return (name.length() > 0 ? name : "sound");
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		// The extension is compared in lower case, so a name ending .MP3 gives audio/mpeg; a name
		// without a dot has an empty extension.
		String extension = (dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "");
		if("wav".equals(extension)) {
			return "audio/x-wav";
		}
		if("mp3".equals(extension)) {
			return "audio/mpeg";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return (type != null ? type : "audio/*");
	}
}
