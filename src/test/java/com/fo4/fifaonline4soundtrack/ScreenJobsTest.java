/*
 * Drives each audio screen in MainActivity.SCREENS through its interface: opening it with
 * host.open, tapping rows and playback buttons, clicking options menu items, long-pressing rows to
 * pick context menu entries, and reading the dialogs and toasts that result. host.settle follows
 * every action that hands work to the service, the playlist manager or a background task, and
 * host.audio is the AudioService the screen binds to. Tests that need particular tracks write the
 * screen's saved playlist before opening it, so its manager loads those tracks instead of
 * expanding. Network tracks come from a loopback HttpServer made on first use and stopped in
 * tearDown. Dialogs and toasts are read as latest-value globals from Robolectric's shadows, so
 * assertions depend on the order of actions.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen offers, run through the screen's own entries: its rows, buttons,
 * options menu, context menu and dialogs, with AppHost standing in for the system.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for(Class<?> screen : MainActivity.SCREENS) {
			screens.add(new Object[] {screen.getSimpleName()});
		}
		return screens;
	}

	private final String name;
	private AppHost host;
	private HttpServer server;
	private ActivityController<? extends Activity> controller;

	public ScreenJobsTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() {
		// A fresh AppHost for each test, so no service or preference state carries over between
		// tests.
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// The server only exists if the test called serve.
		if(server != null) {
			server.stop(0);
		}
	}

	@SuppressWarnings("unchecked")
	private Activity open() throws Exception {
		// The class is loaded by its simple name, for example "Audio360317"; the cast is unchecked
		// because Class.forName returns Class<?>.
		Class<? extends Activity> screen = (Class<? extends Activity>)Class.forName("com.fo4.fifaonline4soundtrack." + name);
		controller = host.open(screen, new Intent(host.app, screen));
		return controller.get();
	}

	private RecyclerView rows(Activity activity) {
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	private View row(Activity activity, int position) {
		RecyclerView recycler = rows(activity);
		// Measures and lays out at 480 by 20000 pixels so that every row gets a view holder.
		// Without that, findViewHolderForAdapterPosition returns null for rows that are not laid
		// out, and itemView throws.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 20000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private boolean pick(Activity activity, int position, int titleRes) {
		// Builds a real context menu from the row's own listener and matches entries by their
		// displayed title. It returns what onContextItemSelected returns, or fails if no entry has
		// that title.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		String title = activity.getString(titleRes);
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if(title.contentEquals(item.getTitle())) {
				return activity.onContextItemSelected(item);
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	private String rowTitle(Activity activity, int position) {
		return ((TextView)row(activity, position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Saves a playlist for the screen, so its manager loads these tracks instead of expanding. */
	private void savePlaylist(String[] files, String[] types) throws Exception {
		String[] titles = new String[files.length];
		String[] descriptions = new String[files.length];
		for(int i = 0; i < files.length; i++) {
			titles[i] = "Title " + i;
			// Long enough for the info dialog to scroll.
			descriptions[i] = "Description " + i + new String(new char[60]).replace("\0", "\nmore");
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// The id must be the screen's full class name, and the file name "<name>_playlist.json" is
		// the one the manager loads.
		expander.path = name + "/folder";
		expander.id = "com.fo4.fifaonline4soundtrack." + name;
		Playlist playlist = expander.addTracks(files, titles, descriptions, types).build();
		new Playlist.PlaylistLoader(playlist).save(host.app, name + "_playlist.json");
	}

	private String serve(String path, String contentType, String body) throws Exception {
		// A latch of count 0 makes await return at once, and counting it down again does nothing,
		// so the answer goes out immediately.
		CountDownLatch now = new CountDownLatch(0);
		return serve(path, contentType, body, now, now);
	}

	/** Serves the body once {@code release} is counted down, then counts down {@code answered}. */
	private String serve(String path, String contentType, String body, CountDownLatch release, CountDownLatch answered) throws Exception {
		// One server per test on a free loopback port; every call adds another path to it.
		if(server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, exchange -> {
			try {
				// The handler holds the response until release is counted down. If 10 seconds pass
				// first, await just returns and the body is sent anyway.
				release.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch(InterruptedException e) {
				// answer at once
			}
			exchange.getResponseHeaders().add("Content-Type", contentType);
			exchange.sendResponseHeaders(200, bytes.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
			// Counted down only after the body is written and the stream is closed, so a waiter
			// knows the client has the full answer.
			answered.countDown();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Grants or refuses the system's write-settings access (the app op behind Settings.System.canWrite). */
	private void canWrite(boolean allowed) {
		android.app.AppOpsManager appOps = (android.app.AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Refusal uses MODE_ERRORED, so Settings.System.canWrite reports false.
		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	private Dialog infoDialog(Activity activity) {
		// Waits until the latest dialog has a title_text view, which tells the info dialog apart
		// from the progress dialog that comes before it.
		host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden field reads as "", so a field the dialog leaves out compares equal to the empty
		// string.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "";
	}

	@Test
	public void playlistIsExpandedSavedAndReloadedThroughItsManager() throws Exception {
		Activity activity = open();
		// The unsaved screen expands its three entries and saves the result as
		// "<name>_playlist.json".
		assertEquals(3, rows(activity).getAdapter().getItemCount());
		File saved = host.app.getFileStreamPath(name + "_playlist.json");
		assertTrue(saved.exists());
		controller.pause().stop().destroy();
		host.settle();
		// The next open loads the saved list: a title changed in the file shows up.
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// replaceFirst edits only the first "title" value in the saved JSON. Row 0 showing
		// "Edited" on the next open proves the list was loaded from the file rather than expanded
		// again.
		java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\"title\":\"[^\"]*\"", "\"title\":\"Edited\"").getBytes(StandardCharsets.UTF_8));
		activity = open();
		assertEquals(3, rows(activity).getAdapter().getItemCount());
		assertEquals("Edited", rowTitle(activity, 0));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		Activity activity = open();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.settle();
		// After refresh the STATUS preference reads SAVED, which means the new expansion has also
		// been written out.
		assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(host.app.getSharedPreferences("com.fo4.fifaonline4soundtrack." + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", "")));
		assertEquals(3, rows(activity).getAdapter().getItemCount());
	}

	@Test
	public void rowTapAndControlsDrivePlayback() throws Exception {
		Activity activity = open();
		row(activity, 1).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		assertEquals(rowTitle(activity, 1), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		activity.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
		activity.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
		android.widget.SeekBar seekBar = (android.widget.SeekBar)activity.findViewById(R.id.seekbar);
		// Reports a user move to 2000 ms. The service position must reach it, and the elapsed-time
		// label shows it as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();
		assertTrue(host.audio.getCurrentPosition() >= 2000);
		assertEquals("0:02", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
		activity.findViewById(R.id.pause).performClick();
		host.settle();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused the elapsed time blinks.
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// After 600 ms of looper time, the elapsed-time label's visibility must have changed from
		// what it was.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertFalse(before == time.getVisibility());
		activity.findViewById(R.id.play).performClick();
		host.settle();
		assertTrue(host.audio.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(host.audio.isStopped());
	}

	@Test
	public void aServiceConnectingAfterTheListLoadedKeepsPlaying() throws Exception {
		Activity activity = open();
		row(activity, 1).performClick();
		host.settle();
		controller.pause().stop().destroy();
		// Opened afresh, the screen has its list before the service connects.
		ComponentName audio = new ComponentName(host.app, AudioService.class);
		// Declaring the service unbindable keeps the reopened screen's bind from connecting on its
		// own. The test then delivers onServiceConnected by hand on the last bound connection,
		// after the list has loaded.
		shadowOf(host.app).declareComponentUnbindable(audio);
		open();
		List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
		bound.get(bound.size() - 1).onServiceConnected(audio, host.audio.onBind(new Intent()));
		host.settle();
		assertTrue(host.audio.isPlaying());
		assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatAreSetFromIndicatorsAndMenuAndKept() throws Exception {
		Activity activity = open();
		// The first tap on the repeat indicator sets ONE_TRACK and shows a toast; the menu then
		// switches to ALL_TRACKS. Both modes must still be on the playlist after the screen is
		// destroyed and reopened.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		controller.pause().stop().destroy();
		activity = open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
	}

	@Test
	public void shuffledRowsPlayTheTracksTheyShowAndShuffleOffKeepsTheirOrder() throws Exception {
		Activity activity = open();
		// Titles are recorded in row order before shuffling, so the rows can later be checked to
		// keep that order.
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < rows(activity).getAdapter().getItemCount(); i++) {
			titles.add(rowTitle(activity, i));
		}
		row(activity, 0).performClick();
		host.settle();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// With shuffle on, tapping each row from last to first must play the title that row shows.
		// The row must keep its place and be drawn bold while it plays.
		for(int i = titles.size() - 1; i >= 0; i--) {
			row(activity, i).performClick();
			host.settle();
			assertEquals(titles.get(i), playingTitle(activity));
			assertEquals(titles.get(i), rowTitle(activity, i));
			assertEquals(android.graphics.Typeface.BOLD, ((TextView)row(activity, i).findViewById(R.id.row_title)).getTypeface().getStyle());
		}
		java.util.Set<String> played = new java.util.HashSet<>();
		played.add(playingTitle(activity));
		for(int i = 1; i < titles.size(); i++) {
			activity.findViewById(R.id.next).performClick();
			host.settle();
			played.add(playingTitle(activity));
		}
		// Every title is played once across one start and size - 1 nexts, so the set grows to the
		// full count.
		assertEquals(titles.size(), played.size());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		row(activity, 0).performClick();
		host.settle();
		// With shuffle off, nexts from row 0 follow the rows in order.
		for(int i = 1; i < titles.size(); i++) {
			activity.findViewById(R.id.next).performClick();
			host.settle();
			assertEquals(titles.get(i), playingTitle(activity));
			assertEquals(titles.get(i), rowTitle(activity, i));
		}
	}

	private static String playingTitle(Activity activity) {
		return ((TextView)activity.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception {
		Activity activity = open();
		pick(activity, 0, R.string.audio_context_menu_track_info);
		Dialog dialog = infoDialog(activity);
		// For an asset the dialog title matches the row title, and the live-stream status field
		// stays hidden.
		assertEquals(rowTitle(activity, 0), text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// The status page is served at "/7.html", and the playlist's live entry is the same host
		// with "/stream". The dialog's title must end with the last field of the page body, and
		// the status text must carry the 128 it lists, formatted as a bitrate.
		String stream = serve("/7.html", "text/html", "<html><body>5,1,10,100,7,128,Live Song</body></html>").replace("/7.html", "/stream");
		savePlaylist(new String[] {stream}, new String[] {"live"});
		Activity activity = open();
		pick(activity, 0, R.string.audio_context_menu_track_info);
		Dialog dialog = infoDialog(activity);
		assertTrue(text(dialog, R.id.title_text).endsWith("Live Song"));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheRequest() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch answered = new CountDownLatch(1);
		// The release latch holds the status page back, so the progress dialog is still up when it
		// is cancelled.
		String stream = serve("/7.html", "text/html", "<body>5,1,10,100,7,128,Late Song</body>", release, answered).replace("/7.html", "/stream");
		savePlaylist(new String[] {stream}, new String[] {"live"});
		Activity activity = open();
		pick(activity, 0, R.string.audio_context_menu_track_info);
		host.settle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog);
		progress.cancel();
		host.settle();
		// The answer comes only after the cancel.
		release.countDown();
		answered.await();
		Thread.sleep(300);
		host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
		String uri = serve("/song.mp3", "audio/mpeg", "x");
		// Metadata is keyed by the exact data source the retriever will get: this uri with an
		// empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		savePlaylist(new String[] {uri}, new String[] {"remote"});
		Activity activity = open();
		pick(activity, 0, R.string.audio_context_menu_track_info);
		Dialog dialog = infoDialog(activity);
		assertEquals("The Artist", text(dialog, R.id.artist_text));
		// The dialog, its values and its scroll are kept when the screen is recreated.
		dialog.findViewById(R.id.scrollview).scrollTo(0, 7);
		controller.recreate();
		host.settle();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("The Artist", text(dialog, R.id.artist_text));
		assertEquals(7, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void trackInfoStillReadingWhenTheScreenIsRecreatedIsShown() throws Exception {
		Activity activity = open();
		String title = rowTitle(activity, 0);
		// The asset's tags are still being read when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(activity, 0, R.string.audio_context_menu_track_info);
		controller.recreate();
		ShadowPausedAsyncTask.reset();
		// As the system restores it, the progress dialog comes back before the list has loaded.
		controller.get().showDialog(3);
		assertEquals(title, text(infoDialog(controller.get()), R.id.title_text));
	}

	@Test
	public void trackInfoWithoutARequestShowsTheErrorToast() throws Exception {
		Activity activity = open();
		// With no track-info request pending, the dialog cannot be built, and an error toast
		// appears in its place.
		activity.showDialog(3);
		host.settle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneAsksForBothPermissionsThenSetsTheSound() throws Exception {
		// Storage is mounted and write-settings access is refused. Confirming the dialog's
		// positive button sends the user to the system write-settings screen for a result. Once
		// access is granted and RESULT_OK comes back, the screen asks for storage permission.
		// After that is granted under request code 1, it starts SetRingtoneService with the
		// ringtone type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(false);
		Activity activity = open();
		pick(activity, 0, R.string.audio_context_menu_ringtone);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWrite(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void soundRefusalsShowTheirToasts() throws Exception {
		// Both permissions are granted up front, so only the entry type and storage state can
		// cause a refusal. Row 0 is a live entry, refused as an alarm sound, and row 1 is an
		// asset, refused as a notification sound once storage is removed.
		canWrite(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		savePlaylist(new String[] {"http://127.0.0.1:1/stream", "track1.wav"}, new String[] {"live", "asset"});
		Activity activity = open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(activity, 1, R.string.audio_context_menu_notification_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromContextAndOptionsMenu() throws Exception {
		Activity activity = open();
		// The context menu's share text must contain the row title, and the options menu's share
		// text must be exactly listening_to filled with that title.
		String title = rowTitle(activity, 0);
		pick(activity, 0, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
		shadowOf(activity).clickMenuItem(R.id.share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		Activity activity = open();
		// Up starts MainActivity and finishes this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gotoCurrentTrackToasts() throws Exception {
		Activity activity = open();
		// No track has been played, so the screen toasts no_current_track instead of scrolling.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
