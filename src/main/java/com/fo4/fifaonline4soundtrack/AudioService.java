/*
 * Drives one MediaPlayer for the current Playlist and keeps that playlist's playerState in step
 * with its own state. Commands arrive through onStartCommand, and bound screens call the public
 * getters and setters directly. playItem resets and prepares the player, onPrepared starts it and
 * goes foreground, and onCompletion asks the playlist for the next item, stopping when that is
 * null. A PLAY aimed at another screen's playlist is parked in the waiting fields while the
 * owner's PendingIntent is fired; the static onPlaylistLoaded and onPlaylistExpanded callbacks hop
 * to the main thread to finish it.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist with a MediaPlayer on the main thread. Activities bind with the START action
 * and send PLAY, PAUSE, STOP, PREVIOUS and NEXT through startService; state changes go out as
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	public enum PlaybackState { Stopped, Playing, Paused, Preparing }

	private static final String PREFIX = "com.fo4.fifaonline4soundtrack.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String NOTIFICATION_CHANNEL_ID = "audio_player";
	static final int NOTIFICATION_ID = 1;

	/**
	 * The live instance (set in onCreate, cleared in onDestroy, main thread only), so the static
	 * notices from a playlist manager reach it.
	 */
	private static AudioService instance;

	/**
	 * Added to every non-negative TRACK_INDEX of a PLAY, turning a screen's row number into an
	 * index in the playlist.
	 */
	public int playlistOffset;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next reset; position, duration, seek, pause and resume
	 * all check it, so nothing touches the player while it is idle or preparing.
	 */
	private boolean prepared;
	// The item in the player; null when nothing is loaded.
	private AudioItem loadedItem;
	/**
	 * Set by a bound screen; decides whether regaining audio focus restarts a track that a
	 * transient loss paused.
	 */
	private boolean autoResume;
	/**
	 * Marks a pause caused by a transient focus loss, the only kind of pause that a later focus
	 * gain may undo.
	 */
	private boolean pausedByFocusLoss;
	private AudioManager audioManager;
	private LocalBroadcastManager broadcaster;
	// A PLAY for a playlist that is not here yet waits for that playlist id.
	private String waitingPlaylistId;
	/**
	 * Already includes playlistOffset; -1 means the PLAY gave no track number.
	 */
	private int waitingIndex = -1;
	private String waitingTitle;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if(ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if(ACTION_PAUSE.equals(action)) {
			pause();
		} else if(ACTION_STOP.equals(action)) {
			stop();
		} else if(ACTION_PREVIOUS.equals(action)) {
			// PREVIOUS and NEXT are dropped while no playlist is set; a null from the playlist
			// stops playback through playItem.
			if(playlist != null) {
				playItem(playlist.previous());
			}
		} else if(ACTION_NEXT.equals(action)) {
			if(playlist != null) {
				playItem(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared only while it still points here, so a newer instance already registered is kept.
		if(instance == this) {
			instance = null;
		}
		stopForeground(true);
		abandonAudioFocus();
		if(player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		loadedItem = null;
		if(playlist != null) {
			// Otherwise the playlist would keep the last state reported to it, so it is reset to
			// Stopped.
			playlist.playerState = PlaybackState.Stopped;
		}
		super.onDestroy();
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if(index >= 0) {
			// For example, a TRACK_INDEX of 2 with playlistOffset 10 plays index 12, while -1
			// stays -1.
			index += playlistOffset;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Taken only when a load intent comes with the id and this service holds no list or a
		// different one; a PLAY for the list already held plays at once.
		if(playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Another screen's list: its manager loads it and hands it over in onPlaylistLoaded.
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			waitingTitle = title;
			try {
				loadIntent.send();
			} catch(PendingIntent.CanceledException e) {
				// The owner can no longer be asked, so the wait is dropped and the failure
				// reported.
				waitingPlaylistId = null;
				sendError(e.toString());
			}
			return;
		}
		if(playlist == null) {
			return;
		}
		waitingPlaylistId = null;
		// Without a track number the list's current track (or the first) plays.
		if(index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		index = resolveIndex(playlist, index, title);
		// A title that matches nothing leaves the index as given, which may still be out of range;
		// such a PLAY does nothing.
		if(!playlist.isValidIndex(index)) {
			return;
		}
		// Pressing play on the paused track resumes it at its position; any other track, or one
		// not yet prepared, is loaded anew.
		if(state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index) && AudioItem.areSame(loadedItem, playlist.getItem(index))) {
			resume();
		} else {
			playlist.setCurrentIndex(index);
			playItem(playlist.getCurrentItem());
		}
	}

	/**
	 * A PLAY that carries a title keeps to that track when the list was reordered since: the first
	 * item with that title wins over the index.
	 */
	private static int resolveIndex(Playlist list, int index, String title) {
		if(title == null || title.length() == 0) {
			return index;
		}
		AudioItem item = list.getItem(index);
		if(item != null && title.equals(item.title)) {
			return index;
		}
		// A linear scan from the start, so with duplicate titles the first one wins even when a
		// later one is nearer the index.
		for(int i = 0; i < list.size(); i++) {
			AudioItem other = list.getItem(i);
			if(other != null && title.equals(other.title)) {
				return i;
			}
		}
		return index;
	}

	/**
	 * Loads the playlist's current item into the player and prepares it; null stops playback.
	 */
	private void playItem(AudioItem item) {
		if(item == null) {
			stop();
			return;
		}
		if(player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			// The player is reused: reset returns it to the idle state so a new data source can be
			// set.
			player.reset();
		}
		prepared = false;
		// Set before the data source, so the failure path's stop() sees a loaded item and
		// broadcasts the cleared title.
		loadedItem = item;
		try {
			if(item.isAsset()) {
				String path = item.uri;
				String folder = (playlist != null ? playlist.audioFolder : null);
				if(folder != null && folder.length() > 0) {
					// Asset uris are relative to the playlist's audioFolder: folder "music" and
					// uri "a.mp3" open "music/a.mp3".
					path = folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The player keeps its own reference once setDataSource returns, so the
					// descriptor is closed right away.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation ends in onPrepared or onError, which this player delivers on the main
			// thread, so the lines below run first and the state goes Preparing before Playing.
			player.prepareAsync();
		} catch(IOException | RuntimeException e) {
			// Focus, state and broadcasts below are skipped; failed() stops playback and reports
			// the message.
			failed(item.uri + ": " + e.getMessage());
			return;
		}
		requestAudioFocus();
		setState(PlaybackState.Preparing);
		sendNowPlayingText();
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
	}

	private void pause() {
		// A track that is still preparing cannot be paused, so the request is ignored.
		if(state == PlaybackState.Playing && prepared) {
			player.pause();
			setState(PlaybackState.Paused);
			// Leaves foreground but keeps the notification on screen while paused.
			stopForeground(false);
		}
	}

	private void resume() {
		if(state == PlaybackState.Paused && prepared) {
			requestAudioFocus();
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void stop() {
		if(player != null) {
			player.reset();
		}
		prepared = false;
		// The now-playing text is rebroadcast only when something was loaded, so repeated stops
		// send only state changes.
		boolean wasLoaded = loadedItem != null;
		loadedItem = null;
		pausedByFocusLoss = false;
		// A stop also drops a PLAY still waiting for its playlist.
		waitingPlaylistId = null;
		abandonAudioFocus();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		if(wasLoaded) {
			sendNowPlayingText();
		}
		// No longer started: bound screens keep the service (and its playlist) alive.
		stopSelf();
	}

	/**
	 * A player or I/O failure: playback stops, then the message goes out, so a screen shows it
	 * after clearing its title for the stop.
	 */
	private void failed(String message) {
		stop();
		sendError(message);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
		// The service is in the foreground only while actually playing, with the notification
		// built from the loaded item's title.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(playlist == null) {
			stop();
			return;
		}
		// COMPLETED follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF ends with null.
		playItem(playlist.next(Playlist.AdvanceReason.COMPLETED));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The loaded uri is read before failed(), because failed() stops first and clears it.
		String name = (loadedItem != null ? loadedItem.uri : "");
		failed(name + ": MediaPlayer error " + what + " (" + extra + ")");
		// Handled: no completion call follows.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange) {
			// A transient loss pauses only a playing track and remembers why; a permanent loss
			// pauses and forgets, so no later gain resumes it. Other changes, such as a request to
			// lower the volume, change nothing.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if(state == PlaybackState.Playing) {
					pause();
					pausedByFocusLoss = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				pause();
				pausedByFocusLoss = false;
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if(pausedByFocusLoss && autoResume) {
					resume();
				}
				// Cleared even when autoResume is off, so an old loss cannot trigger a resume
				// later.
				pausedByFocusLoss = false;
				break;
		}
	}

	private void requestAudioFocus() {
		if(audioManager != null) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	private void abandonAudioFocus() {
		if(audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if(playlist != null) {
			// Mirrored into the current playlist, which setPlaylist and onDestroy also keep in
			// step.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// Sent as the enum's name, so renaming a constant changes what receivers get.
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			// Built on every call; on Android O and later the notification needs this channel to
			// exist.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setOngoing(true);
		if(playlist != null && playlist.id != null) {
			// playlist.id is the owning screen's class name; the flag stops it from auto-playing.
			Intent screen = new Intent();
			screen.setClassName(this, playlist.id);
			screen.putExtra("fromNotification", true);
			// Brings an existing instance of that screen to the front instead of stacking a new
			// one.
			screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Newer Android versions require a PendingIntent to state its mutability; the flag
				// exists from M on.
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
		}
		return builder.build();
	}

	/**
	 * Called by a playlist manager on its worker thread once a playlist is loaded.
	 */
	public static void onPlaylistLoaded(Playlist list) {
		deliverPlaylist(list);
	}

	/**
	 * Called by a playlist manager on its worker thread once a playlist is expanded.
	 */
	public static void onPlaylistExpanded(Playlist list) {
		deliverPlaylist(list);
	}

	private static void deliverPlaylist(final Playlist list) {
		if(list == null) {
			return;
		}
		// Playlist managers call in from worker threads; posting to the main looper keeps instance
		// and the waiting fields on the main thread. A list that arrives while no service exists
		// is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(instance != null) {
					instance.adoptWaitingPlaylist(list);
				}
			}
		});
	}

	/**
	 * Plays the remembered track once the playlist a PLAY waited for arrives. A list without that
	 * track leaves the wait in place.
	 */
	private void adoptWaitingPlaylist(Playlist list) {
		if(waitingPlaylistId == null || !waitingPlaylistId.equals(list.id)) {
			return;
		}
		// Here a missing track number (-1) becomes 0, so the first track plays, not the list's
		// current one as in handlePlay.
		int index = resolveIndex(list, Math.max(waitingIndex, 0), waitingTitle);
		if(!list.isValidIndex(index)) {
			return;
		}
		waitingPlaylistId = null;
		// Adopted only after a valid index is found, so a list without the track leaves the old
		// playlist in place.
		setPlaylist(list);
		list.setCurrentIndex(index);
		playItem(list.getCurrentItem());
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist list) {
		// The list being replaced is marked Stopped; the player is not touched, so a track already
		// loaded keeps playing.
		if(playlist != null && playlist != list) {
			playlist.playerState = PlaybackState.Stopped;
		}
		playlist = list;
		if(list != null) {
			list.playerState = state;
		}
	}

	public void setAutoResume(boolean enabled) {
		autoResume = enabled;
	}

	public int getCurrentPosition() {
		// Returns -1 while idle or preparing.
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public int getDuration() {
		return (prepared ? player.getDuration() : -1);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return loadedItem != null && loadedItem.hasLink();
	}

	public boolean hasTrack() {
		return prepared && loadedItem != null;
	}

	public String getActionPlay() {
		return ACTION_PLAY;
	}

	public String getActionPause() {
		return ACTION_PAUSE;
	}

	public String getActionStop() {
		return ACTION_STOP;
	}

	public String getActionPrevious() {
		return ACTION_PREVIOUS;
	}

	public String getActionNext() {
		return ACTION_NEXT;
	}

	public String getNowPlayingText() {
		if(loadedItem == null) {
			return getString(R.string.no_track);
		}
		if(loadedItem.title != null && loadedItem.title.length() > 0) {
			return loadedItem.title;
		}
		// Falls back from the title to the uri, then to an empty string.
		return (loadedItem.uri != null ? loadedItem.uri : "");
	}

	public void seekTo(int ms) {
		if(prepared) {
			// Ignored until prepared; the broadcast carries the requested position in
			// milliseconds, not the one the player settles on.
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/**
	 * The item in the player, or the playlist's current item while nothing is loaded.
	 */
	public AudioItem getCurrentItem() {
		// While a track is loaded it is returned, even if the playlist was replaced since.
		if(loadedItem != null) {
			return loadedItem;
		}
		return (playlist != null ? playlist.getCurrentItem() : null);
	}
}
