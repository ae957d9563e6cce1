/*
 * Shows a track list in a RecyclerView above a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives playback through a bound AudioService, sending it intents and
 * copying its state back into the views. A fixed playlist is built straight from resource arrays;
 * an expandable one is loaded, expanded and saved by Audio360328_PlaylistManager, whose results
 * come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so the views follow the
 * service only while the activity is started. Shuffle and repeat modes are stored in preferences
 * and applied to both the activity's and the service's playlist. Row menus set a track as a
 * ringtone, notification or alarm sound after the permission steps, share it, or open a track-info
 * dialog filled by background metadata tasks.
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

/**
 * Implements PlaylistAdapter's row click and row context-menu listeners itself, so refreshList
 * hands this activity to the adapter as both listeners.
 */
public class Audio360328
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	/**
	 * Returned as the analytics activity type, and lowercased by getEventAction into
	 * "audio_event".
	 */
	private static final String TAG = "Audio";
	/**
	 * Name of the preferences file opened by the no-argument getPreferences(); only the shuffle
	 * and repeat mode names are kept in it. Scroll row, player state and current track go through
	 * the inherited getPreferences(MODE_PRIVATE), which is a different file.
	 */
	private static final String PREFS_NAME = "com.fo4.fifaonline4soundtrack.AudioActivity";
	/**
	 * When the cache service connects, CACHE_FILE2 is selected with selectFile and then CACHE_FILE
	 * is handed to loadAndMerge, in that order.
	 */
	private static final String CACHE_FILE = "Audio360328_cache.dat";
	private static final String CACHE_FILE2 = "audio_cache.dat";
	/**
	 * File name passed with every LOAD, SAVE and EXPAND request to the playlist manager, so all
	 * three act on one stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio360328_playlist.json";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. Passed as the maximum playlist age on ordinary loads
	 * from onCreate and onRestart; onCreate passes 0 instead while a track-info dialog was open or
	 * being fetched.
	 */
	static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Preference keys; the two mode keys hold enum names written with name() and read back with
	 * valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Launch-intent extra with a track index to start; onCreate reads it into autoPlayTrack, with
	 * -1 meaning none.
	 */
	static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Launch-intent flag; when true onCreate leaves autoPlayFirst false, so reopening from the
	 * notification does not start playback again.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Saved-state keys. This one stores the Parcelable item whose info was being fetched; the
	 * others hold the track-info texts, the dialog's scroll offset, the title line and the refresh
	 * flags, all written in onSaveInstanceState and read in onCreate.
	 */
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String EXTRA_STATUS_TEXT = "StatusText";
	private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return by
	 * it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Set-sound kinds 1 to 3. Each is kept in pendingRequestCode and also used as the runtime
	 * permission request code, so onRequestPermissionsResult can tell which sound to set from the
	 * code alone.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Ids of the managed dialogs: showDialog builds each once through onCreateDialog and fills it
	 * in onPrepareDialog every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Row menu actions travel in the menu item's group id, while the item id holds the track
	 * position; onContextItemSelected switches on the group and uses the item id as the index.
	 */
	private static final int MENU_ID_POPUP_SET_RINGTONE = 1;
	private static final int MENU_ID_POPUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_POPUP_SET_ALARM_SOUND = 3;
	private static final int MENU_ID_POPUP_SHARE = 4;
	private static final int MENU_ID_POPUP_INFO = 6;
	private static final int MENU_ID_POPUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_POPUP_DOWNLOAD = 12;
	private static final int MENU_ID_POPUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_POPUP_PLAY = 14;
	private static final int MENU_ID_POPUP_STREAM = 15;
	private static final int MENU_ID_POPUP_PAUSE = 16;
	private static final int MENU_ID_POPUP_STOP = 17;
	private static final int MENU_ID_POPUP_RESET = 18;
	private static final int MENU_ID_POPUP_DELETE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityReachability activityReachability = new AndromoActivity.ActivityReachability();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept so it can be saved across recreation and compared
	 * with the no_track string by the service receiver.
	 */
	private String statusText;
	/**
	 * Set when the service connects and cleared only in onDestroy; onServiceDisconnected leaves it
	 * in place, so most uses test it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection. While null, the download, download-and-play and delete
	 * actions start AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;
	/**
	 * Track-info texts and scroll offset: showTrackInfo fills them, onPrepareDialog copies them
	 * into the dialog, and the saved state carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The row menu sets it before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), and onPrepareDialog starts the matching metadata task
	 * for it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask currentTask;
	/**
	 * Uri compared by isNotLastBadHtml; a live stream whose uri equals it skips the metadata
	 * fetch. Being volatile, a write from one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the list goes through the playlist manager instead of
	 * being built from resources; it gates loading in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set on a fresh launch that is not from the notification; whichever of refreshList and
	 * onServiceConnected first sees both a playlist and the service may play track 0 and then
	 * clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set when a configuration-change instance is retained, cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item of the options menu, or null before the menu exists or when the playlist
	 * has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh progress request made before the menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. It can be replaced by the service's own instance on connect,
	 * or by the manager's after a load or expand.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource id of the app name used as the share fallback; -1 until onCreate resolves
	 * it.
	 */
	int appNameResId = -1;
	/**
	 * Set-sound request waiting on a permission step: the kind (1 to 3) and the track position.
	 * Both are -1 when nothing waits and are reset after every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and reused, so a new message replaces the text of the same toast
	 * instead of making another.
	 */
	private Toast toast = null;
	/**
	 * Icon and text tints of the control bar; applyThemeColors overwrites both from the toolbar
	 * theme or the swatch title color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound holds between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceBinding is set as soon as bindService is called and stays set until onStop, which
	 * keeps onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switch the ringtone, notification, alarm and share entries of the row menu, and the share
	 * action, on or off.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent; -1 once used or when absent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService. On connect the activity reconciles its playlist with the
	 * service's, may start auto-play, and syncs the seek bar, buttons and indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder wraps a reference to the service object itself, so the activity calls its
			// methods directly in the same process.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused when the activity binds makes the current-time label blink,
			// as a Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				// Three cases: the service holds this same playlist, so the activity adopts the
				// service's instance with its current index and state; the service holds none or
				// an empty one, so it is given this playlist; or it holds some other non-empty
				// playlist, which is not replaced at this step.
				if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (podcastAdapter != null)
						{
							podcastAdapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launching intent wins over autoPlayFirst. Both are
				// cleared so that a later rebind does not start playback again. As when the list
				// loads, playback starts only when the service is stopped, or paused on a
				// different playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
				// plays; if the service is playing, nothing starts, yet both flags are still
				// cleared.
				if (autoPlayTrack >= 0)
				{
					if (mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					if (mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}

			// Indicators are read back from the stored modes, not from the service.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService; the connect handler also points the service at the
	 * cache files.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile(CACHE_FILE2);
			audioCacheService.loadAndMerge(CACHE_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. It runs while playback
	 * is paused, and stopBlinking forces the label visible again when it stops.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time once a second. It reposts itself only while the service
	 * reports playing, so the loop ends on pause or stop and updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				int pos = audioService.getCurrentPosition();

				// getCurrentPosition returns -1 when there is no position; the label then shows
				// 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, followed by the non-empty parts of album, artist and year
	 * in brackets, in that order. For example, title "Song" with album "A" and year "1999" gives
	 * "Song (A, 1999)". An item with no title falls back to its uri. When the item has a link, the
	 * uri is appended after a space. The result is passed into the listening_to string.
	 */
	private String buildListeningToText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";

					if (hasAlbum)
					{
						text += album;

						if (hasArtist)
						{
							text += ", " + artist;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}
				else
				{
					text = title;
				}

				if (audioItem.hasLink())
				{
					String uri = audioItem.uri;

					if (text.length() > 0)
					{
						text += " ";
					}

					text += uri;
				}
			}
			else
			{
				// Without a title the uri is used alone and no link is appended; if the uri is
				// empty as well, listening_to is formatted with an empty text.
				String uri = audioItem.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets the track at position as a sound of the given kind once WRITE_EXTERNAL_STORAGE is held.
	 * The kind and position are kept in the pending pair for the permission round trip; if the
	 * permission is already held the sound is set at once, and each refusal path resets the pair
	 * to -1.
	 */
	private void requestSetAudio(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, a confirm dialog comes first; only its OK
			// button requests the permission, with the kind in pendingRequestCode as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions = new String[1];
							permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
							ActivityCompat.requestPermissions(Audio360328.this, permissions, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				// No rationale needed: the system prompt is requested at once, and
				// onRequestPermissionsResult finishes the job.
				ActivityCompat.requestPermissions(Audio360328.this, permissions, type);
			}
		}
		else
		{
			// Permission already held: the sound is set now; kinds other than 1 to 3 do nothing,
			// and the pending pair is cleared either way.
			switch (type)
			{
			case REQUEST_CODE_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_ALARM_SOUND:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file. The outcome arrives
	 * later in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
	 * starting an expand; maxAgeMillis is only passed on as an extra.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.action.LOAD", null, this, Audio360328_PlaylistManager.class);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from the item and any fetched stream metadata; onPrepareDialog
	 * later copies them into the views.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		// metadata is compared by reference with the shared empty instance, which onPrepareDialog
		// passes when it skips the fetch.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String newline = System.getProperty("line.separator");
			String songTitle = metadata.getSongTitle();

			if (songTitle.length() > 0)
			{
				// Example: item "Radio One" playing "Song X" gives "Radio One", a blank line, then
				// "Song X".
				trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}

			// Five lines: online when status is non-zero, else offline; then current and unique
			// listeners, peak, maximum and bitrate, each from its string resource.
			String shoutcastText = getString(
					metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(
					R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(
					R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = shoutcastText;
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
		// info built by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Switches from the progress dialog to the info dialog when a lookup ends. Task and pending
	 * item are cleared at once; the dialog change is posted so it runs on the main thread after
	 * the caller returns, also when the caller is onPrepareDialog for the progress dialog itself.
	 */
	void showTrackInfoFor(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metadata);
					// Reset before showDialog so onPrepareDialog scrolls the new dialog to the
					// top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info callbacks (TrackInfoCallbackImpl, ShowInfoRunnable) call the three helpers below
	 * around showDialog(DIALOG_TRACK_INFO), in place of the steps showTrackInfoFor takes.
	 */
	void resetTrackInfoViews()
	{
		// An info dialog left from an earlier track is dropped, so its views are built afresh.
		removeDialog(DIALOG_TRACK_INFO);
	}

	void hideTrackInfoProgress()
	{
		// The lookup behind the progress dialog is over. It is cleared as in showTrackInfoFor, so
		// the progress dialog's cancel listener and onSaveInstanceState no longer see it as pending.
		currentTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews()
	{
		// onPrepareDialog copies the fields into the views; a new info dialog opens scrolled to the
		// top.
		trackInfoScrollY = 0;
	}

	/**
	 * Only the tint marks shuffle as on; the sequential and fallback cases also restore the plain
	 * shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, updates the button,
	 * stores the mode and may show a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when matchesOrder says its order differs
				// from the activity's freshly shuffled one, so a list already in that order is not
				// shuffled again; with no activity playlist it is always shuffled.
				boolean needsShuffle = playlist != null ? !audioPlaylist.matchesOrder(playlist) : true;

				if (needsShuffle)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences settings = getPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value straight away.
				editor.commit();
			}
		}

		// Menu callers pass null to change the mode silently; the on-screen button passes a
		// message.
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Off shows the plain repeat icon in the inactive tint; one-track shows the repeat-one icon
	 * and all-tracks the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (indicatorView != null)
		{
			switch (mode)
			{
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service gets the mode through its setter, the activity's
	 * playlist through its field, then the button, the preference and the optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences settings = getPreferences();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * The one listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back presses and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Of the play and pause buttons, one is shown and the other gone. Pause shows only while the
	 * service plays and its playlist is this activity's; while another playlist plays, play is
	 * shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingThisPlaylist = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is not connected or the name is empty; otherwise checks for a
	 * file at the path the service resolves for the name.
	 */
	private boolean isCachedFileAvailable(String filePath)
	{
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * A null url yields false, so onPrepareDialog skips the network fetch and shows the info built
	 * without metadata.
	 */
	private boolean isNotLastBadHtml(String url)
	{
		boolean isNotLastBadHtml;

		if (url != null)
		{
			isNotLastBadHtml = !url.equals(lastBadHtml);
		}
		else
		{
			isNotLastBadHtml = false;
		}

		return isNotLastBadHtml;
	}

	/**
	 * Explains the need for write-settings access, then opens the system screen for this package.
	 * The result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes with
	 * requestSetAudio and the stored pending pair.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Keeps the service's current track selected when a reloaded playlist replaces the service's playlist
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// When servicePlaylist.isEqualTo(playlist) holds, no index is carried over.
				// Otherwise the service must hold the same playlist identity as the new one, or
				// the method returns without replacing the service's playlist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// Example: the service's index is 3 and item 3 is what it plays, so 3 is kept.
					// If its index is -1, or item 3 is not the playing item, the playing item is
					// searched in the new list, first as an item and then by uri; found at 5, the
					// new list's index becomes 5.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or past the end leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so its rows show the same
				// state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The service gets the new list even when it had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Derives the active and inactive tints and applies them to the control bar. logoColor -1
	 * means take the toolbar theme's text color; with no toolbar theme set, activeColor keeps its
	 * previous value.
	 */
	private void applyThemeColors(int logoColor)
	{
		if (logoColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				logoColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, toolbarTheme));
				activeColor = logoColor;
			}
		}
		else
		{
			activeColor = logoColor;
		}

		// Without a toolbar theme the inactive tint equals the active one; with one,
		// getInactiveColor derives it from the active tint.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, toolbarTheme), activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);

		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode.
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);

		if (timeTotalTextView != null)
		{
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checks made in order: external storage
	 * mounted, playlist present, valid position, not a live stream, and a phone radio when the
	 * kind is ringtone. Each failed check shows its own toast and nothing is started.
	 */
	private void setAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem recording = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (recording == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (recording.type.isLiveStream())
				{
					Toast.makeText(Audio360328.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else if (!canUseTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(Audio360328.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service gets the item, the playlist's audio folder and the
					// RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and
					// ERROR broadcasts.
					Intent intent = new Intent(Audio360328.this, SetRingtoneService.class);
					intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", recording);
					intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio360328.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up on first use and then cached.
	 */
	private void setTotalTimeText(String value)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(value);
		}
	}

	/**
	 * Makes index current in the activity's list and asks the service to play it. The item is
	 * fetched through the adapter, so without an adapter or a service only the list's index
	 * changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if ((audioItem != null) && (audioService != null))
		{
			// The service receives this playlist before the play intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar fetch the now-playing
			// text from the service, since it only does so while the view is null.
			trackTitleView = null;

			// Not yet bound: binding with the play intent leads to onServiceConnected, which runs
			// updateSeekBar; already bound, the bar is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String value)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(value);
		}
	}

	private static String getEventAction()
	{
		return TAG.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 * setAsSound passes only the three supported types.
	 */
	private String getTypeLabel(int type)
	{
		int activityTypeResId = -1;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			activityTypeResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			activityTypeResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			activityTypeResId = R.string.alarm_sound;
			break;
		}

		if (activityTypeResId != -1)
		{
			return getString(activityTypeResId);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Keeps the text in statusText as well as showing it, so it can be saved and compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. The expander
	 * holds the asset path, the stored modes and this class name as id, and is published with
	 * setCurrentPlaylist before the EXPAND request starts; the manager is asked to save after
	 * expanding, and the PLAYLIST_EXPANDED handler hides the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio360328_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio360328/playlist_827744_417767_360328";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio360328_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360328_track_files);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360328_track_titles);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360328_track_descriptions);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360328_track_types);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll row and may start auto-play. It
	 * does nothing before onCreate has set recyclerView.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity is the adapter's context, click listener and context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360328));
		}
		else
		{
			PlaylistAdapter podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (podcastAdapter != null)
			{
				podcastAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			// Row saved by savePlaylistState; 0 when none was saved.
			int listIndex = settings.getInt(KEY_PLAYLIST_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both the playlist and the service; if either is missing, the flags stay
		// set for onServiceConnected or a later refresh. An explicit track beats autoPlayFirst,
		// playback starts only when the service is stopped or paused on another playlist, and
		// autoPlayFirst is cleared whenever either case was handled.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * This overload opens the PREFS_NAME file; the inherited getPreferences(int) opens the
	 * activity's own file.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored. valueOf never returns null and throws
	 * IllegalArgumentException for a name no mode has, so the fallback chain below runs only when
	 * the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPreferences();

		if (settings != null)
		{
			mode = Playlist.RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPreferences();

		if (settings != null)
		{
			mode = Playlist.ShuffleMode.valueOf(settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row plus the playlist's player state and current index, so
	 * refreshList can scroll back. Nothing is saved without a layout manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int itemToReturn = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, as on an empty list, and is stored as 0.
			if (itemToReturn == -1)
			{
				itemToReturn = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt(KEY_PLAYLIST_LIST_INDEX, itemToReturn);

					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is this activity's by isSamePlaylist. It gates
	 * seeking, the play/pause buttons, the service receiver, and whether previous and next go to
	 * the service.
	 */
	private boolean isPlaylistActive()
	{
		boolean isPlaylistActive;

		if ((audioService != null) && (playlist != null))
		{
			isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		else
		{
			isPlaylistActive = false;
		}

		return isPlaylistActive;
	}

	/**
	 * Forces the label visible, since the blinker may stop on an invisible tick.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runtime write-settings access exists only from API 23 (M); below it the answer is always
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * With no TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE means no phone
	 * radio, which hides and blocks the ringtone option.
	 */
	private boolean canUseTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean canUseTelephony = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return canUseTelephony;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view; before the menu exists,
	 * only the wish is recorded in startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh item and drops any recorded wish, so a later menu rebuild does not
	 * show progress again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service. The bar is looked up
	 * each time because onStop drops the cached view. It is enabled only while the service plays
	 * this playlist; otherwise it is disabled and left as it is.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && this.isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's range is the track length, so progress values and seekTo use the
					// units of getDuration.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					String currentTime = null;

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);
					int len = audioService.getDuration();
					String timeText = null;

					// getDuration returns -1 for an unknown length, shown as 0:00.
					if (len != -1)
					{
						timeText = TimeFormatter.format(len);
					}
					else
					{
						timeText = "0:00";
					}

					setTotalTimeText(timeText);

					// Restarts the once-a-second progress loop while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is still the
						// service's; the label follows the drag either way. setProgress calls from
						// code arrive with fromUser false and are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistActive())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores the current playlist through the manager service: the list is published with
	 * setCurrentPlaylist, then the SAVE request starts with the playlist file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.action.SAVE", null, this, Audio360328_PlaylistManager.class);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio360328_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Both indicators follow the stored modes.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventAction();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the header is the track title plus a track-info entry, or a generic
	 * title when the item is null; ringtone appears only on devices with a phone radio. Each
	 * entry's group is its action and its item id is the position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_ID_POPUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && canUseTelephony())
		{
			menu.add(MENU_ID_POPUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(MENU_ID_POPUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(MENU_ID_POPUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(MENU_ID_POPUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio360328_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return TAG;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings return is handled. If access was granted and a request waits, it
	 * goes on to the storage-permission step; otherwise the waiting request is dropped. Every
	 * result still reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestSetAudio(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		// Play hands this playlist to the service and plays its current index, or index 0 without
		// a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventAction();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to it. Otherwise only
			// the list's current index moves and the rows redraw; nothing starts playing.
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The button toggles between the two shuffle modes, reading the stored mode.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press moves one step: off, one track, all tracks, back to off.
			Playlist.RepeatMode mode = this.getRepeatMode();

			switch (mode)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs a row menu action. The group id picks the action and the item id is the track position;
	 * an item id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
		case MENU_ID_POPUP_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					// The fetch itself starts in onPrepareDialog of the progress dialog, which
					// reads pendingItem.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;

		case MENU_ID_POPUP_SET_RINGTONE:
			if (ringtoneEnabled)
			{
				// Write-settings access is settled first; requestSetAudio then deals with storage
				// permission.
				if (canWriteSettings())
				{
					requestSetAudio(REQUEST_CODE_RINGTONE, itemId);
				}
				else
				{
					requestWriteSettings(REQUEST_CODE_RINGTONE, itemId);
				}
			}

			return true;

		case MENU_ID_POPUP_SET_NOTIFICATION_SOUND:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAudio(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
				}
				else
				{
					requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
				}
			}

			return true;

		case MENU_ID_POPUP_SET_ALARM_SOUND:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestSetAudio(REQUEST_CODE_ALARM_SOUND, itemId);
				}
				else
				{
					requestWriteSettings(REQUEST_CODE_ALARM_SOUND, itemId);
				}
			}

			return true;

		case MENU_ID_POPUP_SHARE:
			if (shareEnabled)
			{
				Intent sendIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						String shareText = buildListeningToText(audioItem);

						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}

			return true;

		case MENU_ID_POPUP_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next(). Two
					// PendingIntents for equal intents with the same request code and no flags
					// would be the same object, keeping the first one's extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// The play intent carries the track index, the playlist id, the manager's
					// action prefix, the title when non-empty, and a PendingIntent that loads
					// PLAYLIST_FILE through the manager.
					Intent playIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX", Audio360328_PlaylistManager.getActionPrefix());

					if ((title != null) && !title.isEmpty())
					{
						playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", title);
					}

					Intent loadIntent = Audio360328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingPlayIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound it is called directly; otherwise a DOWNLOAD
					// intent carrying the autoplay extras starts it.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", pendingPlayIntent);
						startService(downloadIntent);
					}

					getEventAction();
					this.getActivityTitleForAnalytics();
				}
			}

			return true;

		case MENU_ID_POPUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
				{
					// Queued through the bound cache service when present, else by a DOWNLOAD
					// intent with autoplay off.
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(audioItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}

			return true;

		case MENU_ID_POPUP_CANCEL_DOWNLOAD:
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			return true;

		case MENU_ID_POPUP_PLAY:
		case MENU_ID_POPUP_STREAM:
			playTrack(itemId);
			getEventAction();
			this.getActivityTitleForAnalytics();
			return true;

		case MENU_ID_POPUP_PAUSE:
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playlistOffset = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
			}

			return true;

		case MENU_ID_POPUP_STOP:
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playlistOffset = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}

			return true;

		// Reset rewinds the service when the row is the current track of the active playlist and
		// clears that track's stored progress in the cache service; for any other track only the
		// stored progress is cleared. Rows redraw only when something changed.
		case MENU_ID_POPUP_RESET:
			if ((audioService != null) && (playlist != null))
			{
				boolean changed = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}

					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;

		case MENU_ID_POPUP_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);

				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						// Deleted through the bound cache service, else by a DELETE intent.
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}

					Intent deleteIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
				}
			}

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the control bar and list, restores the saved dialog and refresh state, and decides
	 * how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio360328_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();

			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
		// size, so it can skip a full relayout of itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppNameResolver.getLabelRes(this);
		}

		boolean showingTrackInfo = false;
		boolean hasTrackInfo = false;

		// In the restored state a non-null pendingItem means a lookup was under way.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);

			if (pendingItem != null)
			{
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Example: a fresh launch from the launcher gives true; a launch from the notification, or
		// any recreation with saved state, gives false.
		autoPlayFirst = ((savedInstanceState == null) && !fromNotification);

		// With the manager idle, an expandable playlist is loaded and a fixed one is built from
		// the resource arrays right here. With the manager already loading or expanding, no
		// request is made and the playlist is left for PlaylistManagerReceiver to set.
		if (!Audio360328_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio360328_track_types, R.array.Audio360328_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Age 0 while a track-info dialog was showing or being fetched, one day otherwise.
				long maxAge = (!this.showingTrackInfo && !(showingTrackInfo || hasTrackInfo)) ? ONE_DAY_MILLISECS : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio360328/playlist_827744_417767_360328";
				expander = expander.fromResources(this, R.array.Audio360328_track_files, R.array.Audio360328_track_titles, R.array.Audio360328_track_descriptions,
						R.array.Audio360328_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After a recreation these flags came from saved state; only a fresh launch recomputes
			// them.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio360328_track_types, R.array.Audio360328_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio360328_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = ((LinearLayout) this.findViewById(R.id.contentAdLayout));
		AdHelper.loadAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's text color; onToolbarSwatchReady can
		// later pass a swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Builds the managed dialogs. The info dialog's view is kept in trackInfoView; its OK button
	 * and cancel both clear showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(Audio360328.this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup, clears the pending item
			// and removes the dialog, so the next showDialog builds a new one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share is forced into the toolbar when enabled; the refresh item is kept only when
	 * needRefreshAction is set, and progress asked for before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata lookup and drops the references to the pending item and the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items not marked handled go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.shuffle_mode_on)
		{
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.refresh)
		{
			// Saving the scroll row first lets refreshList restore it once the expanded list
			// arrives.
			this.savePlaylistState();
			this.expandPlaylist();

			getEventAction();
			this.getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.share)
		{
			String shareText = "";

			// The share text prefers the service's now-playing text unless it is the no_track
			// placeholder, and appends the current item's uri when it has a link. Example: text
			// "Song X" with a link gives listening_to for "Song X", a space, then the uri.
			if ((audioService != null) && audioService.hasTrack())
			{
				String trackText = audioService.getNowPlayingText();

				if ((trackText != null) && (trackText.length() > 0) && !trackText.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if ((currentItem != null) && currentItem.hasLink())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}

					shareText += currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = buildListeningToText(playlist.getCurrentItem());
			}

			// Falls back to the app name.
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}

			handled = true;
		}

		if (!handled)
		{
			boolean result = super.onOptionsItemSelected(item);

			if (result)
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Saves the scroll row and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. For the info dialog, each optional section
	 * shows its heading, divider and text when its field is non-empty and hides all three
	 * otherwise. For the progress dialog it starts the lookup suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					// An empty title shows track_has_no_title.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the saved scroll position once the dialog has been laid out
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
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = this.pendingItem;

			if (item != null)
			{
				// Live streams are queried over the network unless their uri is null or equals
				// lastBadHtml; then the info shows at once without metadata.
				if (item.type.isLiveStream())
				{
					if (isNotLastBadHtml(item.uri))
					{
						this.pendingItem = item;
						StreamMetadataTask shoutcastTask = new StreamMetadataTask(new TrackMetadataListener(this, item));
						// currentTask is stored before execute, so cancelling the progress dialog
						// can reach the task.
						currentTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfoFor(item, TrackMetadata.empty());
					return;
				}

				this.pendingItem = item;
				TrackInfoCallbackImpl listener = new TrackInfoCallbackImpl(this, item);

				// Assets are read through an opened file descriptor; all other items are looked up
				// by uri through CacheMetadataTask.
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					currentTask = assetTask;

					try
					{
						String uri = item.uri;
						String folder = (playlist != null ? playlist.audioFolder : null);
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened falls back to its title and description
						// instead of leaving the progress dialog up.
						e.printStackTrace();
						currentTask = null;
						this.pendingItem = null;

						if (handler != null)
						{
							handler.post(new ShowInfoRunnable(this, item));
						}

						return;
					}
				}

				CacheMetadataTask uriTask = new CacheMetadataTask(listener);
				currentTask = uriTask;
				uriTask.execute(new String[] { item.uri });
				return;
			}

			// There is no pending item, for example after a restore without one. The progress
			// dialog is removed, with an error toast, on a later handler turn, after this prepare
			// call returns.
			if (handler != null)
			{
				handler.post(new ToastErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (mode)
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a set-sound request after the permission prompt. Only a first result of
	 * PERMISSION_GRANTED sets the sound, at pendingTrackIndex; an empty result array, as when the
	 * prompt is interrupted, does nothing. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case REQUEST_CODE_NOTIFICATION_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case REQUEST_CODE_ALARM_SOUND:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from a stop, an expandable playlist is refreshed by the manager's status: EXPANDED
	 * expands again, SAVED reloads with a one-day age limit, and any other status leaves it as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio360328_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLISECS);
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

	/**
	 * Marks that an instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup in progress, the track-info texts, the dialog's scroll position, the
	 * refresh flags and the title line for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service unless a bind is made or under way, registers the three receivers
	 * once each, and syncs the seek bar, which stays disabled until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if ((!this.serviceBound) && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent within this process; each receiver
		// is created and registered once and dropped in onStop.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter stateChangedFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
			stateChangedFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
			stateChangedFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateChangedFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters the receivers. The cached title view and
	 * seek bar are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Audio360328_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also while a bind is only under way releases a connection not yet completed.
		if (this.serviceBound || this.serviceBinding)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A toolbar color of -1 leaves the control bar background alone; the title color always goes
	 * on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout audioControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

			if (audioControlsLayout != null)
			{
				audioControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(titleTextColor);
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

	/**
	 * Registered in onStart for the set-sound service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results to the activity and to the service.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: false without a
				// service, true when the service has no playlist or holds the same one.
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio360328_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					// The stored modes override whatever modes the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// The loaded list is written back through savePlaylist.
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing stored could be loaded, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatModeValue = getRepeatMode();
				Playlist.ShuffleMode shuffleModeValue = getShuffleMode();

				Playlist managerPlaylist = Audio360328_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatModeValue;
					playlist.shuffleMode = shuffleModeValue;
					updateServicePlaylist(playlist);
					refreshList();
					updateIndicators();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fo4.fifaonline4soundtrack.Audio360328.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringStatus = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");

				if (stringStatus != null)
				{
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not have.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only an expanding error hides the refresh progress shown by expandPlaylist.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts from AudioService to the control bar, but only while the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");

				// The state extra holds a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				// Stopped resets the bar and blanks the title unless it already shows the no_track
				// text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				// Playing goes through updateSeekBar, which also restarts the progress loop.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Rows redraw after every state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra gives position 0.
					int seekPosition = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a text arriving while the service is stopped
				// blanks the title unless it already shows no_track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null)
						&& !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache record of every track in the playlist with the files on disk and with
	 * what the service is playing, off the main thread, and redraws the list when a record
	 * changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Object>
	{
		Audio360328 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean m_dataChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// allowCached needs Wi-Fi, so off Wi-Fi every cached file counts as unavailable
				// below; allowDownloads needs any connection.
				boolean allowCached = NetworkState.isWifiConnected();
				boolean allowDownloads = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = null;

					// When the service plays another playlist, the empty item is used as current
					// item, so no track here matches it.
					if (isCurrentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int playlistCount = activity.playlist.size();

					for (int i = 0; i < playlistCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A track flagged as cached loses the flag when its file is
								// unavailable. A DOWNLOADED track not yet flagged gains the flag
								// when its file is there and otherwise drops back to NONE.
								if (cacheItem.cached)
								{
									boolean fileExists = allowCached && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!fileExists)
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										m_dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = allowCached && activity.isCachedFileAvailable(cacheItem.fileName);

									if (fileExists)
									{
										activity.audioCacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									m_dataChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued remote, non-live tracks are queued again when online. A
								// PLAYING or STREAMING record for a track the service is not
								// playing is set to STOPPED; for example, track 2 still marked
								// PLAYING while the service plays track 5 becomes STOPPED.
								if (allowDownloads && (state == CacheItem.CacheState.QUEUED))
								{
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										m_dataChanged = true;
									}
								}
							}

							// The track the service is playing takes STREAMING, PLAYING or PAUSED
							// from the service's state.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										m_dataChanged = true;
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										m_dataChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									m_dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run.
					int playlistCount = activity.playlist.size();

					for (int i = 0; i < playlistCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null)
						{
							String uri = playlistItem.uri;

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached)
								{
									boolean fileExists = allowCached && activity.isCachedFileAvailable(cacheItem.fileName);

									if (!fileExists)
									{
										activity.audioCacheService.setCacheFlag(uri, false);
										m_dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = allowCached && activity.isCachedFileAvailable(cacheItem.fileName);

									if (fileExists)
									{
										activity.audioCacheService.setCacheFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									m_dataChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return m_dataChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; rows redraw only when a record changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean dataChanged = ((Boolean) result).booleanValue();

			if (!isCancelled() && dataChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
