/*
 * Tests SetRingtoneService end to end under Robolectric. Each test builds an intent naming an
 * AudioItem, the fixed asset folder and a RingtoneManager type, and runs onHandleIntent on the
 * test thread. It then drains the main looper so the local broadcast the service sends reaches the
 * receiver registered in setUp. That broadcast tells success from error. Success cases then read
 * the new default sound back through the content resolver and check its bytes and MediaStore
 * columns, while remote items are served by a JDK HttpServer on a loopback port.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every request names this asset folder, and the asset test opens FOLDER + "/track1.wav"
	 * directly to get the expected bytes, so both must point at the same place.
	 */
	private static final String FOLDER = "Audio360317/playlist_827744_417767_360317";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp; JUnit makes a new test instance per test method,
	 * so each test starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private SetRingtoneService service;

	@Before
	public void setUp() {
		// The filter takes both outcome actions, so success and error land in the same list; the
		// default category is added so a broadcast carrying that category still matches.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Created but never started, because the tests call onHandleIntent themselves and the work
		// then runs synchronously on the test thread.
		service = Robolectric.buildService(SetRingtoneService.class).create().get();
	}

	private Intent set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
			.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
			.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		service.onHandleIntent(intent);
		// LocalBroadcastManager hands sendBroadcast deliveries to a main-thread handler, so the
		// looper must be idled before broadcasts holds anything.
		shadowOf(Looper.getMainLooper()).idle();
		// Each request must produce exactly one broadcast: either the set action or the error
		// action, never both and never none.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	/**
	 * Reads through the content resolver, so the test sees the bytes the stored sound URI actually
	 * serves.
	 */
	private byte[] read(Uri uri) throws Exception {
		try(InputStream in = app.getContentResolver().openInputStream(uri)) {
			return readAll(in);
		}
	}

	/**
	 * Copies in 8 KiB chunks until read returns -1; the caller owns the stream and closes it.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		Intent result = set(new AudioItem("track1.wav", "Track 1", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
		// The outcome is checked through the system default setting the service wrote, not through
		// broadcast extras.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(sound);
		try(InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
			assertArrayEquals(readAll(asset), read(sound));
		}
		// Column order matters, because the cursor reads below use indexes 0 to 4 of this array.
		String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM};
		try(Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			// RELATIVE_PATH is expected with a trailing slash, e.g. the ringtones directory
			// followed by "/".
			assertEquals(Environment.DIRECTORY_RINGTONES + "/", row.getString(0));
			assertEquals("Track 1", row.getString(1));
			assertEquals("audio/x-wav", row.getString(2));
			assertEquals(1, row.getInt(3));
			// Only the flag for the requested type is set: ringtone is 1 while alarm stays 0.
			assertEquals(0, row.getInt(4));
		}
	}

	@Test
	public void remoteFileBecomesTheDefaultNotificationSound() throws Exception {
		final byte[] body = {1, 2, 3, 4, 5};
		// Port 0 lets the OS choose a free port, and the URL below reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/ping.mp3", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			// The query ?x=1 follows the file path; HttpServer matches contexts on the path alone,
			// so the request still reaches the handler, and the service must fetch such a URL.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/ping.mp3?x=1";
			Intent result = set(new AudioItem(url, "Ping", "", AudioItem.Type.REMOTE), RingtoneManager.TYPE_NOTIFICATION);

			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			assertArrayEquals(body, read(sound));
			try(Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(0));
				assertEquals(1, row.getInt(1));
			}
		} finally {
			// Runs in finally so the listening socket is released even when an assertion fails; 0
			// means no grace delay.
			server.stop(0);
		}
	}

	@Test
	public void missingAssetBroadcastsAnError() {
		// The asset does not exist, which drives the service down its error path.
		Intent result = set(new AudioItem("no_such_track.wav", "None", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

		assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
		assertNotNull(result.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE"));
		// On failure the alarm default stays null, so the error path writes no setting.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
