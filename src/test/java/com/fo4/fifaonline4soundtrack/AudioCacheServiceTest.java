/*
 * Tests AudioCacheService end to end through its intents and local broadcasts, and AudioCacheMap
 * on its own. A local HTTP server returns the same bytes for every path under /music/, with an
 * HTML content type for names ending page.mp3. Helper services that the cache service starts are
 * pulled from the started-service queue by started() and run by the test. await() pumps the main
 * looper until the wanted broadcast arrives. Static state (the broadcast manager and the
 * registered maps) is cleared after each test.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven by its intents, with the services it starts run by hand (Robolectric
 * starts none), against a server on 127.0.0.1; and the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Served for every path; tests compare cached files against these bytes.
	 */
	private static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3, 4, 5};
	/**
	 * Action of the PendingIntent passed for autoplay; an AudioService start with this action
	 * shows that autoplay fired.
	 */
	private static final String PLAY = "com.fo4.fifaonline4soundtrack.audio.action.PLAY";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// One receiver for all six result actions; the category has to be listed for any broadcast
		// that carries it to match.
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/music/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith("page.mp3");
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// The fixed length tells the client where the body ends.
			exchange.sendResponseHeaders(200, AUDIO.length);
			OutputStream out = exchange.getResponseBody();
			out.write(AUDIO);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
	}

	@After
	public void tearDown() {
		server.stop(0);
		// the broadcast manager and the map registry are static: leave nothing behind for the next test
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for(ServiceController<?> controller : controllers) {
			controller.destroy();
		}
		for(String name : new String[] {"test_cache.dat", "test_x.dat", "test_y.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
	}

	/**
	 * Each controller is kept so tearDown can destroy its service.
	 */
	private <T extends Service> T service(Class<T> type) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		controllers.add(controller);
		return controller.get();
	}

	private static Intent action(String action) {
		return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	/**
	 * The next service intent the app starts for that class, skipping others; the main looper runs
	 * meanwhile.
	 */
	private Intent started(Class<?> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Drains the queue: intents for other classes are discarded and will not be seen by a
			// later call.
			for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if(intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					return intent;
				}
			}
			// A real sleep, so worker threads can start services in the meantime.
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName() + " started");
	}

	/**
	 * Runs the main looper until the broadcast arrives; workers run on their own threads meanwhile.
	 */
	private Intent await(String action) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for(Intent intent : broadcasts) {
				if(action.equals(intent.getAction())) {
					// Removing the match makes each broadcast count once; returning right after
					// keeps the removal from disturbing the loop.
					broadcasts.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action + " among " + broadcasts);
	}

	/**
	 * A DOWNLOAD with autoplay, carried out by the FileDownloader it starts.
	 */
	private AudioCacheService download(String uri) throws InterruptedException {
		AudioCacheService cache = service(AudioCacheService.class);
		// Fired by the cache service when the download ends with autoplay on; it starts
		// AudioService with PLAY.
		PendingIntent play = PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		cache.onStartCommand(action(AudioCacheService.ACTION_DOWNLOAD)
			.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
			.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play), 0, 1);
		// The downloader runs in its own instance with the intent the cache service started, since
		// nothing else delivers it.
		service(FileDownloader.class).onStartCommand(started(FileDownloader.class), 0, 1);
		return cache;
	}

	/**
	 * Runs the loader, saver or updater that the cache service started, the way Android would.
	 */
	private void run(Class<? extends Service> type) throws InterruptedException {
		ServiceController<? extends Service> controller = Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
		// Kept so tearDown destroys this service as well.
		controllers.add(controller);
	}

	@Test
	public void downloadLandsInTheCacheAndAutoplays() throws Exception {
		// The query is part of the key but not of the file name: the file lands at
		// audio_cache/track01.mp3, while EXTRA_FROM_URI keeps session=1.
		String uri = base + "track01.mp3?session=1";
		AudioCacheService cache = download(uri);

		Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED);
		File file = new File(app.getFilesDir(), "audio_cache/track01.mp3");
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// EXTRA_TO_PATH is the full path under the app's files directory.
		assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.hasCachedFile(uri));
		// The DOWNLOADED state shows that the map was updated, not only the file written.
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		// Autoplay shows up as an AudioService start with the PLAY action.
		assertEquals(PLAY, started(AudioService.class).getAction());
		// The foreground notification must be gone once the download has finished.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void earlyReturnsOfDownloadLeaveNoForegroundNotification() throws Exception {
		String uri = base + "track01.mp3";
		AudioCacheService cache = download(uri);
		await(AudioCacheService.BROADCAST_DOWNLOADED);

		// already in the cache
		assertTrue(cache.download(uri, false, false, null));
		// The early return still broadcasts ALREADY_IN_CACHE.
		await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// no network
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the call returns false before any download starts.
		assertFalse(cache.download(base + "track02.mp3", false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlIsNotStoredAsAudio() throws Exception {
		String uri = base + "page.mp3";
		AudioCacheService cache = download(uri);

		Intent error = await(AudioCacheService.BROADCAST_ERROR);
		// The error names the rejected content type in EXTRA_FILE.
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
		assertFalse(cache.hasCachedFile(uri));
		// Nothing is left on disk under the planned name.
		assertFalse(new File(app.getFilesDir(), "audio_cache/page.mp3").exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "track01.mp3";
		AudioCacheService cache = download(uri);
		await(AudioCacheService.BROADCAST_DOWNLOADED);
		String path = cache.getFilePath(uri);

		// Start id 2, because the download used 1.
		cache.onStartCommand(action(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);

		Intent deleted = await(AudioCacheService.BROADCAST_DELETED);
		assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(cache.hasCachedFile(uri));
		// The entry stays tracked but goes back to READY with no file.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() throws Exception {
		String uri = base + "track01.mp3";
		AudioCacheService first = service(AudioCacheService.class);
		// Marked cached and DOWNLOADED without any file, only to have an entry to save.
		first.setCacheFlag(uri, true);
		first.setState(uri, CacheItem.CacheState.DOWNLOADED);
		first.onStartCommand(action(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
		run(AudioCacheSaver.class);
		await(AudioCacheService.BROADCAST_SAVED);
		// Clearing the registered map forces the next selectFile to read the map from disk.
		AudioCacheService.registerCache("test_cache.dat", null);   // as in a new process

		// a screen selects the file: its map is read from disk
		AudioCacheService second = service(AudioCacheService.class);
		second.selectFile("test_cache.dat");
		// selectFile started a loader, and it runs here.
		run(AudioCacheLoader.class);
		assertEquals("test_cache.dat", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(second.hasCachedFile(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(uri).state);

		// reloading keeps the entries changed since
		second.setState(uri, CacheItem.CacheState.PLAYING);
		second.onStartCommand(action(AudioCacheService.ACTION_LOAD_CACHE), 0, 2);
		run(AudioCacheLoader.class);
		await(AudioCacheService.BROADCAST_LOADED);
		assertEquals(CacheItem.CacheState.PLAYING, second.getCacheItem(uri).state);
	}

	@Test
	public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String uri = base + "track01.mp3";
		AudioCacheService cache = service(AudioCacheService.class);
		cache.selectFile("test_x.dat");
		PendingIntent play = PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		cache.download(uri, false, true, play);
		Intent request = started(FileDownloader.class);
		// The file is switched while the download is still pending; the result must still be
		// recorded in test_x.dat.
		cache.selectFile("test_y.dat");
		service(FileDownloader.class).onStartCommand(request, 0, 1);

		// The updater records the finished download in the file it belongs to, not in the newly
		// selected one.
		run(AudioCacheUpdater.class);
		await(AudioCacheService.BROADCAST_DOWNLOADED);

		// A separate map read straight from disk checks what the updater wrote.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(app, "test_x.dat");
		assertTrue(saved.hasFile(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
		// The service now uses test_y.dat, whose map does not know the uri.
		assertFalse(cache.isTracked(uri));
		assertEquals(PLAY, started(AudioService.class).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void setStateCreatesAnEntryAndReportsChanges() {
		final List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (file, state) -> changes.add(file + " " + state);

		map.setState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
		// Setting the same state again reports nothing, so only one QUEUED change appears.
		map.setState("http://host/a.mp3", CacheItem.CacheState.QUEUED);
		// A new entry made by setCacheFlag starts in NONE, and that is reported.
		map.setCacheFlag("http://host/b.mp3", true);

		assertTrue(map.isTracked("http://host/a.mp3"));
		assertTrue(map.hasFile("http://host/b.mp3"));
		assertEquals("[http://host/a.mp3 QUEUED, http://host/b.mp3 NONE]", changes.toString());
	}

	@Test
	public void filePathComesFromAUriOrAStoredName() {
		AudioCacheMap map = new AudioCacheMap(null);
		String uri = "http://host/music/track01.mp3?x=1";
		// The query is dropped from the name: ?x=1 goes and track01.mp3 stays.
		String path = map.makeFilePath(uri);
		map.setPath(uri, path);

		assertEquals(new File(app.getFilesDir(), "audio_cache/track01.mp3").getPath(), path);
		assertEquals("track01.mp3", map.getItem(uri).fileName);
		assertEquals(path, map.getFilePath(uri));
		// getFilePath accepts the uri, the stored file name or the full path; an untracked uri
		// gives an empty string.
		assertEquals(path, map.getFilePath("track01.mp3"));
		assertEquals(path, map.getFilePath(path));
		assertEquals("", map.getFilePath("http://host/untracked.mp3"));
		// A different uri whose file name is already taken gets _1 before the extension.
		assertTrue(map.makeFilePath("http://other/track01.mp3").endsWith("/audio_cache/track01_1.mp3"));
	}

	@Test
	public void jsonRoundTripKeepsEntriesAndRequeuesRunningDownloads() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("http://host/a.mp3", "a.mp3");
		map.setCacheFlag("http://host/a.mp3", true);
		map.setState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
		map.setProgress("http://host/a.mp3", 1500);
		// An entry that was downloading when saved comes back as QUEUED after readJson.
		map.setState("http://host/b.mp3", CacheItem.CacheState.DOWNLOADING);

		AudioCacheMap read = new AudioCacheMap(null);
		read.readJson(map.toJson());

		CacheItem a = read.getItem("http://host/a.mp3");
		assertTrue(a.cached);
		assertEquals("a.mp3", a.fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
		assertEquals(1500, a.progress);
		assertEquals(CacheItem.CacheState.QUEUED, read.getState("http://host/b.mp3"));
	}

	@Test
	public void mergeLetsTheOtherMapWinAndKeepsFiles() {
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.setPath("http://host/a.mp3", "a.mp3");
		loaded.setCacheFlag("http://host/a.mp3", true);
		loaded.setState("http://host/a.mp3", CacheItem.CacheState.READY);
		AudioCacheMap live = new AudioCacheMap(null);
		live.setState("http://host/a.mp3", CacheItem.CacheState.PLAYING);
		live.setState("http://host/b.mp3", CacheItem.CacheState.QUEUED);

		// In merge, the other map's state wins, the loaded map keeps its file name and cached
		// flag, and entries found only in the other map are added.
		loaded.merge(live);

		assertEquals(CacheItem.CacheState.PLAYING, loaded.getState("http://host/a.mp3"));
		assertTrue(loaded.hasFile("http://host/a.mp3"));
		assertEquals("a.mp3", loaded.getItem("http://host/a.mp3").fileName);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://host/b.mp3"));
	}
}
