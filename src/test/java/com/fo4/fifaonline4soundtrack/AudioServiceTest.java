/*
 * Exercises AudioService under Robolectric by giving it a playlist of asset tracks and then
 * driving it with start-command intents or direct calls. Each test then checks the service's
 * state, the Playlist's mirrored state, the shadowed MediaPlayer and the local broadcasts recorded
 * here. setUp must run before any playback, because it installs the MediaPlayer shadow hooks every
 * created player relies on and registers the broadcast recorder. tearDown destroys the service so
 * no test inherits another's player. Every helper that delivers work idles the main looper, so
 * posted prepare, completion and broadcast callbacks have run before anything is asserted.
 */
package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * SCREEN serves as both the playlist id and the activity class the notification must open;
	 * FOLDER is the asset folder that the test track names are resolved against.
	 */
	private static final String SCREEN = "com.fo4.fifaonline4soundtrack.Audio360317";
	private static final String FOLDER = "Audio360317/playlist_827744_417767_360317";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every local broadcast the service sends, in arrival order; lastState and last keep the final
	 * match, so earlier broadcasts are never cleared between steps.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Shadow of the most recently created MediaPlayer, replaced by the create listener each time
	 * the service makes a new player, so complete() always acts on the current one.
	 */
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		// Every data source reports a duration of 1000 ms and no preparation delay, which is why
		// getDuration returns 1000 and a prepare finishes as soon as the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only create() runs here, so the service starts with no playlist and no command; each
		// test's first intent arrives through send.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/**
	 * Builds a list whose id is SCREEN and whose path is FOLDER, typing every entry "asset" and
	 * titling them "Track 1", "Track 2" and so on, so index 1 shows as "Track 2". The description
	 * array is the right length but holds only nulls.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode, String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = FOLDER;
		expander.id = SCREEN;
		expander.repeatMode = repeatMode;
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for(int i = 0; i < files.length; i++) {
			titles[i] = "Track " + (i + 1);
			types[i] = "asset";
		}
		return expander.addTracks(files, titles, new String[files.length], types).build();
	}

	private static Playlist twoTracks(Playlist.RepeatMode repeatMode) {
		return playlist(repeatMode, "track1.wav", "track2.wav");
	}

	private void send(Intent intent) {
		// Delivers the intent through onStartCommand with flags 0 and start id 1, then idles the
		// main looper so the work the service posts has finished before the caller asserts.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		send(new Intent(action));
	}

	private void play(int index) {
		send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	/**
	 * Simulates the end of the current track by firing the completion listener of the last-created
	 * player, then idles so the service's advance to the next track has taken effect.
	 */
	private void complete() {
		player.invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the EXTRA_STATE of the latest state broadcast, or null if none was sent.
	 */
	private String lastState() {
		String state = null;
		for(Intent intent : broadcasts) {
			if(AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				state = intent.getStringExtra(AudioService.EXTRA_STATE);
			}
		}
		return state;
	}

	private Intent last(String action) {
		Intent found = null;
		for(Intent intent : broadcasts) {
			if(action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playPreparesStartsAndShowsTheScreenNotification() {
		Playlist list = twoTracks(Playlist.RepeatMode.OFF);
		service.setPlaylist(list);
		play(1);

		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(player.isReallyPlaying());
		assertEquals("Playing", lastState());
		// The player type extra is read with a default of -1, so a missing extra fails the assert
		// instead of passing as 0.
		assertEquals(0, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
		assertEquals("Track 2", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals("Track 2", service.getNowPlayingText());
		assertTrue(service.hasTrack());
		assertEquals(1000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals("Track 2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(AudioService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
		// The notification's content intent must reopen the screen named by the playlist id and
		// flag that the screen was opened from the notification.
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		service.seekTo(250);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(250, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
	}

	@Test
	public void pauseResumeAndStop() {
		service.setPlaylist(twoTracks(Playlist.RepeatMode.OFF));
		play(0);

		send(AudioService.ACTION_PAUSE);
		assertTrue(service.isPaused());
		assertFalse(player.isReallyPlaying());
		// Pausing leaves the track loaded but takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// PLAY on the paused track resumes it rather than starting over.
		player.setCurrentPosition(400);
		play(0);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= 400);

		send(AudioService.ACTION_STOP);
		assertTrue(service.isStopped());
		assertEquals("Stopped", lastState());
		assertFalse(service.hasTrack());
		// After a stop there is no track: the position reads -1 and the now-playing text falls
		// back to the no_track string.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveAndPlay() {
		Playlist list = twoTracks(Playlist.RepeatMode.OFF);
		service.setPlaylist(list);
		play(0);

		send(AudioService.ACTION_NEXT);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getNowPlayingText());

		send(AudioService.ACTION_PREVIOUS);
		assertEquals(0, list.getCurrentIndex());
		assertEquals("Track 1", service.getNowPlayingText());

		// Past the end with repeat off there is no next track: playback stops.
		send(AudioService.ACTION_NEXT);
		send(AudioService.ACTION_NEXT);
		assertTrue(service.isStopped());
	}

	@Test
	public void completionWithRepeatOffPlaysOnThenStopsAtTheEnd() {
		Playlist list = twoTracks(Playlist.RepeatMode.OFF);
		service.setPlaylist(list);
		play(0);

		complete();
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		complete();
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void completionWithRepeatAllWrapsToTheFirstTrack() {
		Playlist list = twoTracks(Playlist.RepeatMode.OFF);
		service.setPlaylist(list);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);

		complete();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void missingAssetReportsAnErrorAndStops() {
		// A one-track list whose file is not among the assets; the error broadcast's message must
		// name that file.
		service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "no_such_track.wav"));
		play(0);

		assertTrue(service.isStopped());
		Intent error = last(AudioService.BROADCAST_ERROR);
		assertNotNull(error);
		assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("no_such_track.wav"));
	}

	@Test
	public void playForAnotherPlaylistLoadsItAndPlaysTheRememberedTrack() {
		// An explicit intent to this screen's playlist manager, wrapped as a PendingIntent. The
		// service fires it because the PLAY names a playlist id it does not hold, and Robolectric
		// records it as the next started service.
		Intent load = new Intent("com.fo4.fifaonline4soundtrack.Audio360317.PlaylistManager.action.LOAD", null, app, Audio360317_PlaylistManager.class);
		PendingIntent loadIntent = PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE);
		send(new Intent(AudioService.ACTION_PLAY)
			.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN)
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, loadIntent));
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		// While it waits for the list, the service stays stopped and remembers index 1.
		assertTrue(service.isStopped());

		// Another screen's list does not end the wait.
		Playlist other = twoTracks(Playlist.RepeatMode.OFF);
		// Only the id differs from the awaited list, so loading it must leave the service waiting.
		other.id = "com.fo4.fifaonline4soundtrack.Audio360319";
		AudioService.onPlaylistLoaded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());

		Playlist loaded = twoTracks(Playlist.RepeatMode.OFF);
		// This list carries SCREEN as its id, matching EXTRA_PLAYLIST_ID, so the service adopts
		// it, moves to the remembered index 1 and starts playing.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void transientFocusLossPausesAndGainResumesOnlyWithAutoResume() {
		service.setPlaylist(twoTracks(Playlist.RepeatMode.OFF));
		play(0);

		// A transient loss pauses playback; with auto-resume off, regaining focus leaves it
		// paused. The second half repeats the sequence with auto-resume on, and playback comes
		// back.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());

		play(0);
		service.setAutoResume(true);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
	}
}
