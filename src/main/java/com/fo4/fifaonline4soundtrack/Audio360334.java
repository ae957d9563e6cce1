/*
 * Shows a playlist of audio tracks in a RecyclerView and plays them through a bound AudioService.
 * Each track also offers actions to use it as a ringtone, notification or alarm sound, to share
 * it, to show its info, and to download or delete its cached copy. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio360334_PlaylistManager, which reports
 * back through local broadcasts to PlaylistManagerReceiver. Playback changes arrive as broadcasts
 * to AudioServiceReceiver, which updates the seek bar, buttons, title and paused blinking. Shuffle
 * and repeat modes are stored in SharedPreferences and copied onto both the activity's and the
 * service's playlist. onStart binds the service and registers the receivers, and onStop undoes
 * both and saves an expandable playlist.
 */
package com.fo4.fifaonline4soundtrack;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio360334 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Static, so every instance shares it; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ActivityReachability reachability = new AndromoActivity.ActivityReachability();

	/**
	 * Stays -1 until onCreate resolves the label resource; share text falls back to the app name
	 * looked up with it.
	 */
	int appNameId = -1;
	/**
	 * Holds a sound request (1 ringtone, 2 notification, 3 alarm) and its track index across a
	 * permission or settings round trip; -1 in either field means nothing is pending. The action
	 * number is also used as the permission request code, which is how onRequestPermissionsResult
	 * maps a grant back to a sound type.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so each new message replaces the text of
	 * the same Toast.
	 */
	private Toast toast = null;

	// Replaced by the toolbar theme colors when a toolbar theme is defined
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called. onStart binds only while both are false, and onStop unbinds when either is set, so a
	 * bind still in progress is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the per-track context actions; each is checked both when the menu is
	 * built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink tick; it decides whether the tick shows or hides the current time.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
	 * and the info and toast runnables go through it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service plays it and
	 * resets it to -1, so it is used at most once.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * On connect, takes the service from the binder, reconciles the two playlists and runs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, and get() returns the service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// The seek bar can only show a position once the service is known, so it is refreshed
			// here as well as in onStart.
			updateSeekBar();
			// A service that is already paused makes the elapsed time blink straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			Playlist servicePlaylist = null;
			if (playlist != null && audioService != null)
				servicePlaylist = audioService.getPlaylist();
			// Only a service playlist that exists and is not empty is considered; a missing or
			// empty one is replaced with the activity's playlist in the else branch below.
			if (playlist != null && audioService != null && servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// For the same playlist the activity adopts the service's instance, so both sides
				// share one object and its current index and order. A different non-empty service
				// playlist is left in place.
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					// Each hand-over resets the service's playlist offset to 0 and turns
					// auto-resume off; the other hand-overs in this activity do the same.
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					// The adapter is null until refreshList first runs, in which case the list is
					// built later from the adopted playlist.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else if (playlist != null && audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				audioService.setAutoResume(false);
			}
			if (playlist != null && audioService != null)
			{
				// An explicit track from the launching intent wins over auto-play of the first
				// track. Both flags are cleared so auto-play happens at most once. As when the
				// list loads, playback starts only when the service is stopped, or paused on a
				// different playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (mayAutoPlay)
						playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The icons follow the modes stored in preferences, not the service's own values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Selects the shared cache file first, then loads this activity's own cache file and
			// merges it in.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio360334_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheApi is dropped together with the connection.
			cacheApi = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. startBlinking runs it
	 * while playback is paused, and stopBlinking ends it and leaves the view visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				// The flag is flipped after it is applied, so with blinkOn starting false the
				// first tick hides the view.
				blinkOn = !blinkOn;
			}
		}
	});
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track info dialog's content. Each field is saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog reopens with the same text and scroll offset after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; a non-null value marks a pending request, which is
	 * saved with the instance state and makes onCreate treat the info dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * Volatile, so a value written on one thread is seen on another. A live stream whose uri
	 * equals it is shown with empty metadata instead of being fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the track types show that the playlist must be expanded by the playlist manager. It
	 * selects the load path in onCreate and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it plays track 0 once if
	 * no explicit track was requested.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view shows progress; null when the refresh entry was
	 * removed from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Progress that was requested before the menu existed; onCreateOptionsMenu applies it once
	 * refreshItem is known.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh entry is kept in the options menu.
	 */
	private boolean refreshPending;
	/**
	 * True while the info dialog is visible; its OK button and cancel listener set it back to
	 * false.
	 */
	boolean trackInfoShowing;
	/**
	 * Copies the service position to the seek bar and time label once a second. It reposts itself
	 * only while the service is playing, so the loop ends on pause or stop and restarts through
	 * updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 instead of being formatted.
					if (position == -1)
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * The activity's playlist; after onServiceConnected or playTrack it is often the same object
	 * the service plays.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. It is saved with the instance state and compared with
	 * the no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;
	/**
	 * Toolbar swatch colour, also used as the background of the music controls.
	 */
	private int toolbarColor;

	// Creates now playing text
	private String formatNowPlaying(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String s = itemTitle + " (";
					if (hasArtist)
					{
						s += artist;
						if (hasAlbum)
							s += ", " + album;
						if (hasYear)
							s += ", " + year;
					}
					else if (hasAlbum)
					{
						s += album;
						if (hasYear)
							s += ", " + year;
					}
					else if (hasYear)
						s += year;
					itemTitle = s + ")";
				}
				if (item.hasLink())
				{
					String s2 = itemTitle;
					if (s2.length() > 0)
						s2 = s2 + " ";
					title = s2 + item.uri;
				}
				else
					title = itemTitle;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the request first so the dialog and permission callbacks can finish it later. Without
	 * WRITE_EXTERNAL_STORAGE it either explains and asks, or asks at once, using the action as the
	 * request code. With the permission it maps action 1, 2 or 3 to the ringtone, notification or
	 * alarm type, calls setSound and clears the pending request.
	 */
	private void setSoundWithPermission(int action, int trackIndex)
	{
		pendingType = action;
		pendingIndex = trackIndex;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// showConfirmDialog hands the same listener to both buttons, so
								// the button is told apart by which. Only OK requests the
								// permission, with pendingType as the code that
								// onRequestPermissionsResult switches on.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio360334.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
		}
		else
		{
			switch (action)
			{
				case 1:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Used when WRITE_SETTINGS is missing. OK opens the system screen that lets this package write
	 * settings, with request code 50; onActivityResult then checks the grant again and resumes the
	 * stored request through setSoundWithPermission. Cancel, back or any other button clears the
	 * request.
	 */
	private void requestWriteSettings(int action, int trackIndex)
	{
		pendingType = action;
		pendingIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
	 * its maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.action.LOAD",
				null, this, Audio360334_PlaylistManager.class);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360334_playlist.json");
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending request at once, then on the main thread closes the progress dialog,
	 * fills the info fields and shows the info dialog. Artist, album and year are always blanked
	 * here, so only the title, the stream lines and the description can appear.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// Set information
					String info = "";
					// TrackMetadata.empty() is compared by identity and treated like missing
					// metadata, so only title and description are shown.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						// With a song title from the stream, the item title and the song title are
						// shown two line breaks apart; otherwise the item title is used alone.
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + newline + newline + metadata.getSongTitle()
								: item.title;
						// A status of 0 is reported as offline; any other value is reported
						// as online.
						info = getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						info += newline;
						// Each stream figure gets its own line, in the order status, current and
						// unique listeners, peak, maximum, bitrate.
						info += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						info += newline;
						info += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						info += newline;
						info += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						info += newline;
						info += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	// The three helpers below run from Audio360334InfoCallback and Audio360334ShowInfoRunnable
	// around showDialog(2).
	void printTrackInfoDebugMessages() {
		// The answered request is logged and cleared, as showTrackInfo does, so a state save no
		// longer stores it as pending.
		if (trackInfoItem != null) {
			Log.d("Audio360334", "Track info ready for " + trackInfoItem.uri);
		}
		trackInfoItem = null;
		metadataTask = null;
	}

	/**
	 * Makes the next info dialog open scrolled to the top.
	 */
	void initTrackInfo() {
		trackInfoScrollY = 0;
	}

	void dismissTrackInfoDialog() {
		// An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
		removeDialog(2);
	}

	/**
	 * Shuffle is tinted with the active colour; any other mode restores the plain drawable and
	 * tints it with the inactive colour. Nothing happens when the controls were not inflated.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * and stores the mode under PLAYLIST_MODE. commit writes it synchronously, so getShuffleMode
	 * reads the new value straight away. The toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when matchesOrder reports that its order differs
			// from the activity's playlist, which was just shuffled; two lists in the same order
			// are not shuffled apart.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matchesOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use different drawables and are both tinted with the active colour;
	 * OFF and anything else use the plain repeat drawable in the inactive colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the icon and commits it
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on the button; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only with a connected cache service, a non-empty name and an existing file at the path
	 * the service gives for that name.
	 */
	private boolean isCachedFile(final String filename)
	{
		return audioCacheService != null
				&& filename != null && filename.length() > 0
				&& (new File(audioCacheService.getFilePath(filename))).exists();
	}

	/**
	 * A null uri counts as not differing.
	 */
	private boolean differsFromLastBad(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Forces the view visible so a stop does not leave the time hidden halfway through a blink.
	 * Nothing happens while the time view is unknown.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The service list is first compared with the activity's playlist field. If they differ
		// and the service list is not the same playlist as the new one, the method returns and the
		// service keeps its list. Otherwise the current track is carried over, the playback state
		// is copied and the new list is handed to the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (servicePlaylist.isEqualTo(playlist) == false)
				{
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
						return;
					int playableLoc = servicePlaylist.getCurrentIndex();
					// If the service's current index no longer holds the item it is playing, the
					// item is searched in the new list, first as an item and then by uri. For
					// example, service index 3 holding another item leads to a search, and a miss
					// leaves -1, which isValidIndex rejects.
					if (playableLoc == -1 || !AudioItem.areSame(servicePlaylist.getItem(playableLoc), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							playableLoc = newPlaylist.indexOf(audioItem);
							if (playableLoc == -1)
								playableLoc = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							playableLoc = -1;
					}
					if (newPlaylist.isValidIndex(playableLoc))
						newPlaylist.setCurrentIndex(playableLoc);
				}
				// Copied even when the two lists are equal, so the new playlist reports the
				// service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * "Playing" is honoured only when the service holds this activity's playlist; otherwise the
	 * play button is shown. Both buttons are looked up lazily, since the controls come from a
	 * ViewStub.
	 */
	private void updatePlayButtons(boolean play)
	{
		if (play && isPlayingThisPlaylist() == false)
			play = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings. The stored request
	 * is resumed only when both pending values are set; without the grant it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
						setSoundWithPermission(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int buttonId = view.getId();
			// Play hands the activity's playlist to the service and starts the play action at the
			// playlist's current index, or 0 when there is no playlist.
			if (buttonId == R.id.play)
			{
				if (audioService != null)
				{
					int startIndex = 0;
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
			}
			else if (buttonId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
			}
			else if (buttonId == R.id.prev)
			{
				// With the service on this playlist, the service skips; otherwise only the local
				// current index moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (buttonId == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (buttonId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (buttonId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the track index and the group id carries the action, as set
		// when the menu items are added. Groups that pass through their checks without returning
		// still reach the final return true.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Writing system settings is checked first; only with that grant does the
					// request move on to the storage permission step.
					if (canWriteSettings())
						setSoundWithPermission(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
				}
				break;
			case 4:
				if (shareEnabled == true)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Falls back to the app name when the formatted text is empty.
							String shareText = formatNowPlaying(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Set before showDialog(3), because onPrepareDialog for dialog 3 reads it
						// to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventAction();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the track is the current one of the same playlist
				// in the service.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// For the current track in the service it seeks to 0 and resets the cached
				// progress; for any other track only the cached progress is reset, which needs a
				// connected cache service.
				boolean changed = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Downloading is offered only for remote items that are not live streams.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so PendingIntents with otherwise equal intents stay separate.
						int requestId = RequestCodes.next();
						PendingIntent playIntent = null;
						{
							String itemTitle = audioItem.title;
							// The play request names the track index, player type, playlist id and
							// manager prefix, plus a nested PendingIntent for loading the saved
							// playlist file. It is handed to the download as the action to run
							// when it finishes.
							Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX",
									Audio360334_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", itemTitle);
							Intent loadIntent = Audio360334_PlaylistManager.createLoadIntent(this, "Audio360334_playlist.json");
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							playIntent = PendingIntent.getService(this, requestId, intent, 0);
						}
						if (playIntent != null)
						{
							// A connected cache service downloads directly; otherwise the same
							// request goes out as a DOWNLOAD intent with the autoplay extras.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							else
							{
								// Download the file and automatically play it when done
								Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventAction();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when no PendingIntent was built.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Queues the download with no playback afterwards, through the service or
						// through a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs a connected cache service; there is no intent route for it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletes through the connected service, or through a DELETE intent
						// otherwise.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The steps run in order: inflate the controls and wire their buttons, set up the list,
		// restore saved state, read the auto-play request, choose how the playlist is obtained,
		// then colour the controls.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio360334_activity_title);

		// Inflate our controls here so we can connect later
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A failed inflation hides the stub, and the later lookups then find no buttons.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setOnClickListener(this);
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its content, so the RecyclerView can skip
		// re-measuring itself when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppNameResolver.getLabelRes(this);

		// True when the info dialog was showing or a fetch was pending; it makes an expandable
		// playlist load with a maximum age of 0 instead of 24 hours.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			// The keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text that the controls showed before recreation.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		{
			boolean startedFromNotification = false;
			Intent intent = getIntent();
			if (intent != null)
			{
				// With AutoPlayTrack 5, track 5 is played once both the service and the playlist
				// are ready, if the service is stopped or paused on another playlist.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				startedFromNotification = intent.getBooleanExtra("fromNotification", false);
			}
			// A restore after recreation or a launch from the notification never auto-plays track
			// 0.
			autoPlayFirst = savedInstanceState == null && startedFromNotification == false;
		}

		// When the playlist manager is not already loading or expanding, an expandable playlist is
		// loaded asynchronously from its saved file. Any other playlist is built at once from the
		// resource arrays.
		if (Audio360334_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio360334_track_types,
					R.array.Audio360334_track_files);
			if (playlistExpandable)
			{
				// Keeps the refresh entry in the options menu for an expandable playlist.
				refreshPending = true;
				long maxAgeMillisec = 0L;
				if (trackInfoShowing == false && showingTrackInfo == false)
					maxAgeMillisec = 86400000L;  // 24 hours
				loadPlaylist(maxAgeMillisec);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio360334/playlist_827744_417767_360334";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio360334_track_files,
						R.array.Audio360334_track_titles,
						R.array.Audio360334_track_descriptions,
						R.array.Audio360334_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// The id is the class name, as in expandPlaylist, so a built or expanded list
				// carries the same id.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is busy, so no playlist is built here; it arrives later through
			// PlaylistManagerReceiver. On recreation refreshPending comes from the saved state
			// instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio360334_track_types,
						R.array.Audio360334_track_files);
				this.refreshPending = playlistExpandable;
			}
			if (Audio360334_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys in this activity control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no text colour was given, so the colours come from the toolbar theme if one is
		// set.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the info dialog; its view is kept in trackInfoView so onPrepareDialog can
		// fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is the progress
		// dialog shown during a fetch.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								Audio360334.this.trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio360334.this.trackInfoShowing = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch, drops the request and removes the dialog, so
						// the next showDialog(3) builds a new one; with no running fetch the
						// dialog is only dismissed.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its own icon; with sharing off it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			// Move overflow item to real menu
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Refresh is kept only when refreshPending is set; progress requested before the menu
		// existed is applied now that refreshItem is known.
		if (refreshPending)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running fetch and drops the request and service references before the activity
		// goes away.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// For the shuffle choices handled stays false, so super also receives the item after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The repeat choices apply only when a playlist exists; otherwise super gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.share:
				String shareText = "";
				// Prefers the service's now-playing text unless it is the no_track string, then
				// appends the current item's link. Without a track in the service the local
				// current item is formatted, and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
						shareText = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = formatNowPlaying(currentItem);
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before re-expanding, so refreshList can scroll back
				// to it.
				savePositionState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}
		if (handled == false)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on each pause; configChanging is cleared here.
		savePositionState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields; a section with no text has its heading,
		// divider and text hidden. Dialog 3 starts a new fetch each time it is prepared.
		switch (id)
		{
			case 2:
				if (trackInfoShowing == false || trackInfoView == null)
					break;
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// description, when the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			case 3:
				// Fetch the track info asynchronously
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					// Live streams are fetched with StreamMetadataTask unless the uri matches
					// lastBadHtml, in which case the dialog opens with empty metadata.
					if (audioItem.type.isLiveStream())
					{
						if (differsFromLastBad(audioItem.uri))
						{
							trackInfoItem = audioItem;
							Audio360334LoadListener listener = new Audio360334LoadListener(this, audioItem);
							StreamMetadataTask stateTask = new StreamMetadataTask(listener);
							metadataTask = stateTask;
							stateTask.execute(new String[]{audioItem.uri});
						}
						else
							showTrackInfo(audioItem, TrackMetadata.empty());
					}
					else
					{
						trackInfoItem = audioItem;
						Audio360334InfoCallback listener = new Audio360334InfoCallback(this, audioItem);
						if (audioItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;
							try
							{
								String uri = audioItem.uri;
								// Asset paths are placed under the playlist's audio folder when
								// one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = (playlist != null ? playlist.audioFolder : null);
								if (folder != null && "".equals(folder) == false)
									uri = folder + "/" + uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// When the asset cannot be opened the request is cleared and the
								// info is shown through Audio360334ShowInfoRunnable instead.
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null)
									handler.post(new Audio360334ShowInfoRunnable(this, audioItem));
							}
						}
						else
						{
							// Tracks that are neither live streams nor assets are read with
							// CacheMetadataTask, keyed by uri.
							CacheMetadataTask cacheTask = new CacheMetadataTask(listener);
							metadataTask = cacheTask;
							cacheTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Update dialog to say items could not be retrieved
					if (handler != null)
					{
						// Without an item, the failure is reported through a toast runnable.
						handler.post(new Audio360334ToastRunnable(this));
					}
				}
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored shuffle and repeat modes, so the radio
		// groups reflect preferences each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = submenu.findItem(menuId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = submenu.findItem(menuId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the action numbers used as request codes; a grant calls setSound with
		// the stored track index. The pending request is cleared for every code, including codes
		// passed on to super.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist the manager's status decides: EXPANDED expands again and
		// SAVED reloads the saved file with a 24 hour maximum age; any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus expandStatus = Audio360334_PlaylistManager.readStatus(this);
			if (expandStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (expandStatus == PlaylistStatus.SAVED)
			{
				// Load the saved file
				loadPlaylist(86400000L);   // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Tell activity that we are changing configuration
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys must match those read in onCreate. The scroll offset is taken from the live
		// dialog view only while the dialog is showing; otherwise the field keeps its last value
		// and is not written.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false)
		{
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 go with the bind.
			serviceBinding = true;
			// Bind service to the activity
			Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters and nulls
		// them, so they are registered again on the next start.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
			filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
			filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
			filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
		}

		// The service is usually not connected yet; onServiceConnected calls this again once it
		// is.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written out before the activity stops, unless the manager is
		// already saving or expanding.
		if (playlistExpandable && Audio360334_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistFile();
		if (cacheSyncTask != null)
		{
			// A running cache check is cancelled and dropped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbind from service
			unbindService(playerConnection);
			// Both flags are cleared, so the next onStart binds afresh.
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour; the controls' background then stays unchanged, but they are
		// still recoloured with the text colour.
		if (color != -1)
		{
			toolbarColor = color;
			// Set music controls to same color as toolbar
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private SharedPreferences getAppPreferences()
	{
		// The preferences name does not depend on this activity's class, so shuffle and repeat
		// modes are shared with any code that uses the same name.
		return getSharedPreferences("com.fo4.fifaonline4soundtrack.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so "ONE_TRACK" stored gives ONE_TRACK; valueOf
	 * throws on a name that is not a constant. The playlist, service and OFF fallbacks are reached
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws on a name that is not a
	 * constant. The playlist, service and SEQUENTIAL fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
	 * along with the playlist's player state and current track. refreshList reads listIndex back
	 * to scroll to it.
	 */
	private void savePositionState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 the WRITE_SETTINGS grant must be checked through Settings.System.canWrite;
		// earlier versions count as granted.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise progressPending defers it
	 * until onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean startLater = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startLater = false;
		}
		progressPending = startLater;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	private void updateSeekBar()
	{
		// Looked up on every call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The seek bar is enabled only while the service holds this playlist. It then gets the
			// duration as maximum, the position and total time, a title if none is set yet, and
			// the one-second updater while playing.
			if (audioService != null && isPlayingThisPlaylist())
			{
				// Update seek bar now
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String positionString;
					if (position == -1)
					{
						position = 0;
						positionString = "0:00";
					}
					else
						positionString = TimeFormatter.format(position);
					seekBar.setProgress(position);
					setCurrentTime(positionString);
					int duration = audioService.getDuration();
					String timeString;
					if (duration == -1)
						timeString = "0:00";
					else
						timeString = TimeFormatter.format(duration);
					setTotalTime(timeString);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag in both cases.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.action.SAVE",
				null, this, Audio360334_PlaylistManager.class);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360334_playlist.json");
		Audio360334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the track position and its group is the action number that
		// onContextItemSelected switches on. The ringtone entry also requires phone service.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio360334_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static String getEventAction()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of a sound type.
	 *
	 * @param soundType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
	 * @return The name.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameResourceId;
		// These are RingtoneManager type values, not the 1 to 3 action codes: action 3 maps to
		// TYPE_ALARM. Any other value throws IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + soundType);
		}
		return getString(nameResourceId);
	}

	private void setSound(int trackIndex, int type)
	{
		// Needs mounted external storage. Live streams, and ringtones on a device without phone
		// service, are refused with a toast; otherwise SetRingtoneService receives the item, the
		// playlist's audio folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast
								.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
										Toast.LENGTH_LONG)
								.show();
					}
					else if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(String timeString)
	{
		// Looked up lazily; nothing happens if the view is absent.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void playTrack(int position)
	{
		// The local current index is set first. The item comes from the adapter, so nothing more
		// happens before the list is built or while no service is known.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setAutoResume(false);

			// Start audio service
			Intent intent = new Intent(audioService.getActionPlay(), null, this,
					audioService.getClass());
			intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes the next updateSeekBar take the title from the
			// service.
			titleView = null;

			// Binds with the same play intent if no connection exists yet; otherwise the seek bar
			// is refreshed at once.
			if (serviceBound == false)
			{
				serviceBinding = true;
				// Bind service to the activity
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so the text is still saved with the instance
		// state.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void expandPlaylist()
	{
		// Create and start playlist manager service
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio360334_PlaylistManager.class);
		// The builder gets the same path, id and stored modes as in onCreate, and its result
		// becomes the manager's current playlist before the EXPAND request is sent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio360334/playlist_827744_417767_360334";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio360334_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager receives the resource array ids and the file name, and is told to save after
		// expanding; it answers with PLAYLIST_EXPANDED or ERROR, and the progress shown here is
		// hidden then.
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360334_track_files);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360334_track_titles);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360334_track_descriptions);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360334_track_types);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360334_playlist.json");
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		// The adapter is created once, with this activity as both click and context listener;
		// later calls swap in the playlist instead.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio360334));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Set current position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the row saved by savePositionState, or to 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// The pending auto-play is handled as in onServiceConnected: it plays only when the
		// service is stopped, or paused on another playlist, and both flags are cleared either
		// way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistChanging = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistChanging))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean playlistChanging = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistChanging))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private void applyThemeColor(int textColor)
	{
		// -1 means no colour was given: a toolbar theme supplies the text colour, and without one
		// the default stays. The inactive colour is then derived from the active one through the
		// toolbar theme, or equals it when there is no theme.
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, toolbarThemeId));
			}
		}
		else
			activeColor = textColor;
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, toolbarThemeId), activeColor);
		}

		ImageView ivPlay = (ImageView) findViewById(R.id.play);
		if (ivPlay != null)
			ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView ivPause = (ImageView) findViewById(R.id.pause);
		if (ivPause != null)
			ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tvTitle = (TextView) findViewById(R.id.track_title);
		if (tvTitle != null)
			tvTitle.setTextColor(activeColor);
		TextView tvTime = (TextView) findViewById(R.id.time_current);
		if (tvTime != null)
			tvTime.setTextColor(activeColor);
		ImageView ivPrev = (ImageView) findViewById(R.id.prev);
		if (ivPrev != null)
			ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView ivNext = (ImageView) findViewById(R.id.next);
		if (ivNext != null)
			ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// switch them when a mode is on.
		ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null)
			ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null)
			ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView tvTotalTime = (TextView) findViewById(R.id.time_total);
		if (tvTotalTime != null)
			tvTotalTime.setTextColor(activeColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist.
			if (isPlayingThisPlaylist() == false) return;

			if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
				// valueOf throws if the state extra is missing or not a constant name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
				switch (playerState)
				{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// Stopping clears the title unless it already shows the no_track string.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
				}
				// The rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. A stopped service clears the title
				// instead, unless the title already shows no_track.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
					trackTitle = "";
				setTrackTitle(trackTitle);
			}
			else if (!"com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action))
			{
				// Display the error in the UI controls
				String errorMessage = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED adopts the manager's playlist with the stored modes, syncs the service,
			// redraws and saves the file. Afterwards the list is handed to the service, which
			// happens only if the service had no playlist or the same playlist.
			if ("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// Decided before the playlist field is replaced, so the comparison is with the old
				// playlist.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio360334_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that could not be loaded is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// EXPANDED is handled like LOADED but without saving, since the expand request
				// already asks the manager to save, and it hides the refresh progress.
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio360334_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}
				hideRefreshProgress();
			}
			else if (!"com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING hides the progress; load and save errors change nothing.
				String extraStatus = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
				if (extraStatus != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(extraStatus);
					switch (ps)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Brings the cache service's records for each track in line with the files and the player, and
	 * returns whether anything changed. onPostExecute then redraws the list if it was not
	 * cancelled. The loop checks for cancellation on each track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean save = false;
			Playlist playlistCopy = playlist;
			if (playlistCopy != null && audioCacheService != null)
			{
				boolean isWifiNetwork = NetworkState.isWifiConnected();
				boolean isMobileNetwork = NetworkState.isConnected();
				if (audioService != null)
				{
					// With a service, each tracked item's cached flag and download state are
					// checked against its file. Queued downloads are queued again when connected,
					// PLAYING or STREAMING is reset to STOPPED on tracks not playing here, and the
					// current track gets its state from the service.
					boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for (int i = 0; i < n && this.isCancelled() == false; ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (audioCacheService.isTracked(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.cached)
								{
									// Check if the actual file is there
									boolean isCached = isWifiNetwork && isCachedFile(item.fileName);
									if (isCached == false)
									{
										audioCacheService.setCacheFlag(uri, false);
										save = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check if the actual file is there
									boolean isCached = isWifiNetwork && isCachedFile(item.fileName);
									if (isCached)
										audioCacheService.setCacheFlag(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									save = true;
								}
								CacheItem.CacheState state = item.state;
								if (isMobileNetwork && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (playlistPlaying == false || isCurrentItem == false))
								{
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									save = true;
								}
							}
							if (playlistPlaying && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									save = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									save = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: a cached item whose file check
					// fails loses its flag, and a DOWNLOADED item either gets the flag or goes
					// back to NONE.
					int n = playlist.size();
					for (int i = 0; i < n && this.isCancelled() == false; ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (audioCacheService.isTracked(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.cached)
								{
									// Check if the actual file is there
									if (isWifiNetwork && isCachedFile(item.fileName))
										continue;
									audioCacheService.setCacheFlag(uri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (isWifiNetwork && isCachedFile(item.fileName))
										audioCacheService.setCacheFlag(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								save = true;
							}
						}
					}
				}
			}
			return new Boolean(save);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Unboxed; the task returns a Boolean from doInBackground.
			Boolean save = (Boolean) result;

			if (this.isCancelled() == false && save && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
