/*
 * Shows one fixed audio playlist with a playback control bar, binding to AudioService and keeping
 * its own Playlist in step with the service's. The list is built at once from resource arrays or
 * loaded and expanded by Audio360326_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver. Commands leave as service intents; AudioServiceReceiver broadcasts and
 * the progressUpdater loop move the seek bar, times, title and buttons. Row context menus play
 * tracks, manage cached downloads, set sounds after permission checks and fetch track info into
 * dialogs 3 and 2. Shuffle and repeat modes live in shared preferences and are applied to both
 * playlists.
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
import android.content.res.AssetManager;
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
 * Implements the row click and row context-menu callbacks, so PlaylistAdapter reports taps and
 * long presses here, and View.OnClickListener, which onCreate attaches to the play, pause,
 * previous, next, shuffle and repeat controls.
 */
public class Audio360326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached with the material style key.
	 */
	private static AndromoActivity.ActivityReachability activityHelper = new AndromoActivity.ActivityReachability();
	/**
	 * Holds -1 until onCreate resolves the app label resource. The share paths pass it to
	 * AppNameResolver when no track text is available.
	 */
	int appNameId = -1;
	/**
	 * Together with pendingRequestValue this holds a sound request while dialogs and the system
	 * round trip run: the type is a menu group from 1 to 3 and the value a playlist position, with
	 * -1 for none. Neither is saved in the bundle, so a recreation of the activity starts them
	 * over at -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on the first showToast call and reused afterwards, so only one mode toast exists at
	 * a time.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and stay so until applyThemeColors runs in
	 * onCreate and again when a toolbar swatch arrives. Play, pause, skip buttons and texts use
	 * activeColor; the shuffle and repeat indicators use inactiveColor unless their mode is on.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Written only when a swatch color arrives, and then used as the background of the
	 * music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * serviceBinding turns true when bindService is called and serviceBound once
	 * onServiceConnected has run; serviceBinding is not cleared on connection. onStop unbinds when
	 * either is set and resets both, so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context-menu and share entries. Each is checked twice, when the menu is
	 * built and again when a selection is handled, so turning one off also blocks a selection
	 * already on screen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Holds the state of the elapsed-time blink between ticks; the blinker runnable flips it after
	 * every visibility change.
	 */
	private boolean blinkState = false;
	/**
	 * The last text handed to setTrackTitle, kept even when the view does not exist. It is saved
	 * under StatusText and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; showTrackInfo and onPrepareDialog post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by
	 * refreshAdapter or by onServiceConnected, whichever first finds both a playlist and a bound
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Obtained in onCreate; onStart registers all three receivers through it and onStop
	 * unregisters them, so they only hear broadcasts sent within the app.
	 */
	private LocalBroadcastManager localBroadcaster;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection and null until then. Context actions that find it null send an intent
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled with interruption and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The content view of dialog 2, replaced each time onCreateDialog builds that dialog.
	 * onPrepareDialog fills its sections and onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view in pixels. It is zeroed for each new info
	 * display, saved only while the dialog is open and applied by a posted scroll in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the contents of dialog 2: they are written before showDialog(2) and
	 * read by onPrepareDialog, where null or empty hides a section. All six are saved and restored
	 * through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is set by the info context action and cleared
	 * by a result, an asset failure or a cancel; while set it is saved under GettingTrackInfo so
	 * the fetch can be started again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so a cancel of dialog 3 or onDestroy can interrupt it.
	 * showTrackInfo and clearTrackInfo drop the reference once a result arrives.
	 */
	MetadataTask currentTask;
	/**
	 * Restored from and saved to the bundle under LastBad7Html. hasNewBadHtml compares a stream's
	 * uri with it to decide whether onPrepareDialog fetches stream metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand. It
	 * chooses between the two build paths in onCreate, makes onStop save the list and makes
	 * onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It plays track 0 once
	 * when playlist and service are both ready, unless autoPlayTrack names a track, and is cleared
	 * as soon as either is used.
	 */
	private boolean autoPlayOnStart;
	private boolean resumedFromRetain;
	/**
	 * Created in onCreate. The layout manager's first fully visible row is what
	 * savePlaylistPosition stores and refreshAdapter scrolls back to.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action found in onCreateOptionsMenu, null while the menu does not exist or the
	 * playlist is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress should show while the menu item does not exist yet. It is
	 * saved under StartProgressWhenActionReady and replayed by onCreateOptionsMenu.
	 */
	private boolean refreshing;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show track info. The dialog's OK and cancel handlers clear it,
	 * onPrepareDialog refuses to fill the dialog without it, and it is saved in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's list. onServiceConnected may replace it with the service's own instance and
	 * PlaylistManagerReceiver with a newly loaded one, so code reads the field each time rather
	 * than keeping an earlier copy.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	/**
	 * Views cached on first lookup. onStop nulls the seek bar and the title view so they are
	 * looked up again, and a null title view also makes bindPlaybackControls fetch the title from
	 * the service.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set by playerConnection and cleared in onDestroy. Most code checks it for null, since user
	 * actions and broadcasts can arrive before the bind completes or after the activity is
	 * destroyed.
	 */
	private AudioService audioService;
	/**
	 * Bound in onStart and, when not yet bound, in playTrackAt. On connection it takes the service
	 * from the binder, binds the controls, reconciles the two playlists and runs any pending
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName service, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).reference.get();
			serviceBound = true;
			bindPlaybackControls();
			// A paused service makes the elapsed time blink, matching the Paused case of
			// AudioServiceReceiver.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}
			// Reconciliation needs a local playlist. While an expandable list is still loading,
			// playlist is null here and PlaylistManagerReceiver does the reconciling later through
			// syncWithServicePlaylist.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist without starting playback, and
				// auto-resume is switched off.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already plays this list, the activity adopts the service's
					// instance and gives it to the adapter, so both refer to one object from here
					// on.
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playlistOffset = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(plAdapter != null) {
							plAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track number from the launching intent wins over the plain auto-play flag.
				// Both are cleared once used, so a later reconnection does not start playback
				// again. As in refreshAdapter, playback starts only when the service is stopped,
				// or paused on a different playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if(autoPlayTrack >= 0) {
					if(mayAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if(autoPlayOnStart) {
					if(mayAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The indicators are repainted from the stored modes after every connection, whether
			// or not a playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName service) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. While it holds the service, download, cancel, delete and
	 * restart actions call it directly; otherwise most of them send intents to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName service, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
			cacheBound = true;
			// The shared cache file is selected first, then this screen's cache file is loaded and
			// merged.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio360326_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName service) {
			cacheBound = false;
			// Any pending loader is dropped with the connection.
			pendingLoader = null;
		}
	};
	/**
	 * Blinks the elapsed time while playback is paused. It is started on connection to a paused
	 * service, on the Paused broadcast and after a load into a paused service; the other states
	 * stop it and set the time visible again so it is not left hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				// Each tick toggles the elapsed time between visible and invisible.
				currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
				// Trace from false: the first tick hides the view and sets true, the next shows it
				// and sets false, so true means the time is hidden right now.
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service once a second, moving the seek bar and the elapsed time.
	 * bindPlaybackControls posts it on the seek bar, so a seek bar that was never found means no
	 * updates at all.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the text then reads 0:00
                    // instead of a formatted negative time.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // The update reschedules itself every 1000 ms only while the service is
                        // playing, so the loop ends by itself on pause or stop.
                        // bindPlaybackControls starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

	/**
	 * Builds the share line for one item from its title, album, artist, year and uri, wrapped in
	 * the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		// E.g. title "Intro" with only the artist "Band" gives "Intro (Band)". With no title, the
		// uri alone is used. A link item gets its uri appended after a space.
		if(item != null) {
			String name = item.title;
			if(name != null && name.length() > 0) {
				title = name;
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each present part is joined with a comma and a space, e.g. title Intro, album
				// Live, artist Band and year 1999 give Intro (Live, Band, 1999), while album Live
				// and year 1999 alone give Intro (Live, 1999).
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += albumName;
						if(hasArtist) {
							title += ", " + artistName;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else {
						if(hasArtist) {
							title += artistName;
							if(hasYear) {
								title += ", " + year;
							}
						} else if(hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				if(item.hasLink()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				// Without a title the uri is used once, even for a link item, because the hasLink
				// step sits only on the titled branch.
				String urlName = item.uri;
				if(urlName != null && urlName.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, with an empty title when the item
		// is null.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of setting a sound. It makes sure storage write permission is held, asking with
	 * a rationale dialog when the system suggests one, and then calls setRingtoneFromItem with the
	 * RingtoneManager type that matches the menu group.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		// These two fields hold the type and position across the permission dialogs and the system
		// permission round trip. They go back to -1 once the request finishes or is declined.
		pendingRequestType = ringtoneType;
		pendingRequestValue = position;
		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(hasPermission != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The menu group number (1, 2 or 3) is used as the request code,
								// so onRequestPermissionsResult can tell which sound type was
								// asked for.
								ActivityCompat.requestPermissions(Audio360326.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							// showPermissionDialog hands this listener to both buttons, so Cancel
							// arrives here as BUTTON_NEGATIVE and drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// Without a rationale the system dialog is requested directly. Its answer reaches
				// onRequestPermissionsResult with the menu group as request code, and the position
				// stays in pendingRequestValue until then.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Here ringtoneType is the menu group (1, 2 or 3), not a RingtoneManager constant. It
			// is mapped to one before the call.
			switch(ringtoneType) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared at once here, since no further callback will read them on this path.
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Starts the playlist manager with a LOAD action for the saved playlist file, passing
	 * maxAgeMilliSecs as the MAX_AGE_MILLISECS extra. Its broadcasts are handled by
	 * PlaylistManagerReceiver, which shows the loaded list or falls back to expansion.
	 */
	private void refreshPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.action.LOAD", null, this, Audio360326_PlaylistManager.class);
		String playlistFileName = "Audio360326_playlist.json";
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Shows stream track info: the title gains the current song on extra lines and the shoutcast
	 * section lists status, listeners and bitrate. onPrepareDialog(3) calls it directly with empty
	 * metadata for a stream that is not fetched.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// These are cleared at once, before the posted work runs, so a state save in between does
		// not store the request as still pending.
		pendingItem = null;
		currentTask = null;
		if(handler != null) {
			// The dialog work is posted to the handler, which was created with the activity, so it
			// runs on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog (3) is removed before the info dialog (2) is shown.
					removeDialog(3);
					String shoutcast = "";
					// Listener figures are added only for real metadata, which is compared by
					// reference with TrackMetadata.empty().
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						if(metadata.getSongTitle().length() > 0) {
							// E.g. item title Radio and song title Tune give Radio, an empty line,
							// then Tune; an empty song title leaves just Radio.
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int connected = metadata.status;
						int cl = metadata.currentListeners;
						int ul = metadata.uniqueListeners;
						int pl = metadata.peakListeners;
						int ml = metadata.maxListeners;
						int bitRate = metadata.bitrate;
						// Each figure goes through its own format string, one per line. A status
						// of 0 reads as offline and any other value as online; current and unique
						// listeners share one line.
						shoutcast = getString((connected != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, cl, ul) + newline + getString(R.string.metadata_peak_listeners, pl) + newline + getString(R.string.metadata_max_listeners, ml) + newline + getString(R.string.metadata_bitrate, bitRate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are set empty here, which hides those rows in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// The three helpers below run from Audio360326InfoCallback and Audio360326ShowInfoRunnable
	// around showDialog(2).
	void clearTrackInfo() {
		// The answered request is cleared, as showTrackInfo does, so a state save no longer stores
		// it as pending; the fields of the previous track are emptied before the new ones are set.
		pendingItem = null;
		currentTask = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	void initTrackInfo() {
		// A new info dialog always opens scrolled to the top.
		trackInfoScrollY = 0;
	}

	void dismissTrackInfoDialog() {
		// An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
		removeDialog(2);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			// Only SHUFFLE uses the active color. The default branch colors the icon itself and
			// returns.
			int color = inactiveColor;
			switch(shuffleMode) {
				case SEQUENTIAL:
					// SEQUENTIAL puts back the plain shuffle icon and leaves the inactive color
					// chosen above.
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, repaints the indicator, stores the mode and shows
	 * the message if one is given. The menu items pass null, so they change the mode without a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			// This screen's list is shuffled first. The service's list is shuffled only when it
			// does not match that order.
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When playlist and the service's list are one object, as after onServiceConnected
			// adopts the service's list, the shuffle above already reordered it. Without a local
			// list, a shuffle request always reshuffles the service's list.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it. commit
				// writes it before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Paints the repeat indicator: OFF keeps the plain icon in the inactive color, ONE_TRACK shows
	 * the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			int color = inactiveColor;
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			// The mode goes to both the service and this screen's list, so either one moving to
			// the next track follows it.
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Stored under REPEAT_MODE, the key getRepeatMode reads, so onPrepareOptionsMenu
				// and the indicator click see the new mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument. The
	 * cancel listener covers a dialog dismissed without a button, e.g. by the back key.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updateControlVisibility(boolean playing) {
		// Pause is shown only when playing and the service is on this playlist. Otherwise play is
		// shown.
		playing = (playing && isPlayingThisPlaylist());
		// Both buttons are cached on first lookup, so each call after the first only toggles
		// visibility.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml. A null uri gives false, and while
	 * lastBadHtml is null every non-null uri counts as new.
	 */
	private boolean hasNewBadHtml(String newHtml) {
		if(newHtml != null && !newHtml.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			// A single Toast is reused, so a new message replaces the text of the one already on
			// screen.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * First step when the app cannot write system settings: a dialog explains the need, and its
	 * positive button opens the system settings screen for this package. The type and position
	 * stay pending for onActivityResult.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingRequestType = ringtoneType;
		pendingRequestValue = position;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI narrows the system screen to this app's own switch.
						intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
						// Request code 50 is picked up in onActivityResult, which continues with
						// the storage permission when the grant was given.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Looks the view up once and caches it. Without a time_total view in the layout the text is
	 * dropped.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Chooses the active color from the swatch or, for -1, from the toolbar theme's text color,
	 * derives the inactive color, and tints every control. If the toolbar theme does not resolve,
	 * activeColor keeps its previous value and the inactive color equals it.
	 */
	private void applyThemeColors(int paletteSwatchColor) {
		if(paletteSwatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeId));
			}
		} else {
			activeColor = paletteSwatchColor;
		}
		// Inactive color starts equal to the active color and is dimmed only when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, themeId), activeColor);
		}
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackText = (TextView)findViewById(R.id.track_title);
		if(trackText != null) {
			trackText.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if(prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if(nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shufflePlayImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shufflePlayImage != null) {
			// The indicators are painted inactive here whatever the mode; updateShuffleIndicator
			// and updateRepeatIndicator give them the active color when a mode is on.
			shufflePlayImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private void setRingtoneFromItem(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and the ringtone type only on a phone. Each failure shows its own toast.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item;
			if(playlist != null) {
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						// getRingtoneTypeName throws for any value but the three RingtoneManager
						// types, so callers must map the menu group before calling this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if(!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item, the playlist's audio folder and
							// the type as extras; its RINGTONE_SET and ERROR broadcasts are
							// registered for in onStart.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", item);
							String audioFolder = playlist.audioFolder;
							intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts one row: the index is set locally, the row is fetched from the adapter, and the whole
	 * local list goes to the service with auto-resume off before the PLAY intent carries
	 * TRACK_INDEX.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			// The index is set on this screen's list before that list is handed to the service.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if(plAdapter != null) {
			item = (AudioItem)plAdapter.getItem(index);
		} else {
			item = null;
		}
		// A row the adapter cannot return, or an unbound service, ends the call with only the
		// local index changed.
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes bindPlaybackControls load the new title
				// from the service.
				trackTitleView = null;
				// When the service is not bound yet, binding now runs onServiceConnected, which
				// binds the controls.
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindPlaybackControls();
				}
			}
		}
	}

	/**
	 * Lowercases the base name and appends _event, so the result is always audio_event.
	 */
	private static String buildEventName() {
		String result = "Audio";
		return result.toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Callers must pass one of the three RingtoneManager type constants. Any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even without a title view, so the saved state and the no_track
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a list skeleton with the stored modes and the class name as id, hands it to the
	 * manager through setLoadedPlaylist and starts an EXPAND request with the resource arrays and
	 * a save-after flag. The refresh action shows progress until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360326_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio360326/playlist_827744_417767_360326";
		Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.expandMode = expandMode;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.repeatMode = repeatMode;
		String playlistID = getClass().getName();
		expander.id = playlistID;
		Playlist expansion = expander.build();
		Audio360326_PlaylistManager.setLoadedPlaylist(expansion);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360326_track_files);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360326_track_titles);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360326_track_descriptions);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360326_track_types);
		String playlistFileName = "Audio360326_playlist.json";
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * Binds the current playlist to the list, restores the saved row, and then runs a pending
	 * auto-play if the service is also bound.
	 */
	private void refreshAdapter() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				// The adapter is created once. Later loads only swap its playlist.
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360326);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position saved by savePlaylistPosition is restored each time the adapter
			// is set or refreshed.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int firstVisiblePosition = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}
			if(playlist != null && audioService != null) {
				if(autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped, or paused on a different
					// playlist. A session that is playing, or paused on this list, is not
					// restarted. The flags are cleared either way.
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if(autoPlayOnStart) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	}

	/**
	 * A named preferences file, separate from this activity's getPreferences file. It holds
	 * PLAYLIST_MODE and REPEAT_MODE, which every mode read and write goes through.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fo4.fifaonline4soundtrack.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if(prefs != null) {
			// The stored name defaults to OFF and must be a RepeatMode constant, since valueOf
			// throws on any other name. The fallbacks below run only without preferences.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else{
				if(audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if(prefs != null) {
			// The stored name defaults to SEQUENTIAL and must be a ShuffleMode constant name,
			// since valueOf throws on any other.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else{
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, and with a playlist also its player state and current
	 * index, in this activity's own preferences. It runs on every pause and before a manual
	 * refresh.
	 */
	private void savePlaylistPosition() {
		int firstVisiblePosition;
		if(layoutManager != null) {
			firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, position 0 is stored, so refreshAdapter scrolls to a
			// valid row.
			if(firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			// getPreferences is this activity's own file. The shared modes live in getPrefs under
			// a separate name.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					// The player state and index are written only with a playlist, while the list
					// row is written regardless.
					if(playlist != null) {
						String stateName = playlist.playerState.name();
						editor.putString("playerState", stateName);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares the two lists with isSamePlaylist only; the service may be playing, paused or
	 * stopped, so callers check the playback state themselves where it matters.
	 */
	private boolean isPlayingThisPlaylist() {
		if(audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 there is no runtime write-settings grant, so writing is treated as
		// allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone, so the ringtone option stays available.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu() {
		boolean start = true;
		// When the menu item exists, the progress call runs on it now and refreshing is cleared.
		// Otherwise refreshing stays set, and onCreateOptionsMenu repeats this call once it has
		// found the item.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		refreshing = start;
	}

	/**
	 * Collapses the refresh action when it exists and clears refreshing in every case, so a later
	 * onCreateOptionsMenu does not restart the progress.
	 */
	private void hideRefreshMenu() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	/**
	 * Looks up the seek bar again on each call and sets it from the service: range, position,
	 * elapsed and total time, title, a seek listener and the play and pause buttons. It also
	 * starts the one-second updater while playing.
	 */
	private void bindPlaybackControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist.
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					// The maximum is the service's duration, so progress values are positions in
					// the same units.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, as
					// after playTrackAt or onStop.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentText;
					int pos = audioService.getCurrentPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						currentText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);
					int total = audioService.getDuration();
					String totalText;
					if(total != -1) {
						totalText = TimeFormatter.format(total);
					} else {
						totalText = "0:00";
					}
					setTotalTimeText(totalText);
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// With no track loaded, the bar is reset to 0 but stays enabled, and the times
					// are left as they were.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						// Only drags by the user seek. Progress set by the updater or by
						// broadcasts is ignored here.
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingThisPlaylist()) {
									audioService.seekTo(value);
								}
								// The elapsed text follows a drag even when the service is on
								// another list, where no seek is sent.
								setCurrentTimeText(TimeFormatter.format(value));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons follow the service state, and updateControlVisibility again requires
				// this list, so pause appears only for playback of this list.
				boolean isPlaying = audioService.isPlaying();
				updateControlVisibility(isPlaying);
			} else {
				// With another list playing, or no service, the bar is disabled and keeps its last
				// values and times.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current list to the manager through setLoadedPlaylist and asks it to SAVE to the
	 * playlist file. It runs on stop for expandable lists and after every load.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.action.SAVE", null, this, Audio360326_PlaylistManager.class);
		String playlistFileName = "Audio360326_playlist.json";
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio360326_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing before the service is bound; onServiceConnected reconciles the lists itself
		// once the bind completes.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds a playlist equal to this screen's current one,
				// the index search below is skipped and only the playback state is copied onto the
				// new list.
				if(!servicePlaylist.isEqualTo(playlist)) {
					// A service playing some other playlist is left alone: the method returns
					// before setPlaylist, so loading this screen's list never replaces what the
					// service is playing.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only while it still points at the item the
					// service reports as current. Otherwise the item is searched in the new list,
					// first as an item and then by uri as a looser match.
					if(newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							// E.g. the service's current item sits at index 4 in its own list but
							// at 7 in the reloaded one: the search returns 7, which becomes the
							// new list's current index below.
							newIndex = newPlaylist.indexOf(audioItem);
							if(newIndex == -1) {
								String uri = audioItem.uri;
								newIndex = newPlaylist.indexOfUri(uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// A result of -1 or an index outside the new list leaves the new list's
					// current index as it was.
					if(newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet, so the first loaded list is
			// always handed over with offset 0.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Negative indexes are ignored; any other goes to playTrackAt, which starts nothing when the
	 * adapter has no row there.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if(itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's id is the row position and its group id the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm and 4 share. onContextItemSelected decodes the same pair, and an
	 * invalid index adds nothing at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for an existing item; the sound and share entries are
				// added even when getItem returned null.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony device, the same test setRingtoneFromItem
			// applies to TYPE_RINGTONE.
			if(ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resId = R.string.Audio360326_activity_title;
		return getString(resId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				// The system settings screen returns no useful result code, so the grant is
				// checked again directly.
				if(canWriteSettings()) {
					// The pending values must have survived the settings screen. After a
					// recreation they are back at -1, so the flow stops here even with the grant
					// given.
					if(pendingRequestType != -1 && pendingRequestValue != -1) {
						requestRingtonePermission(pendingRequestType, pendingRequestValue);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		// The base class sees every result, including code 50 handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the local list to the service and plays its current
	 * index; pause and stop only send intents, so the screen changes later through
	 * AudioServiceReceiver.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int viewId = v.getId();
			if(viewId == R.id.play) {
				if(audioService != null) {
					// Unlike playTrackAt, play sends PLAYER_TYPE 0 and leaves the service's
					// auto-resume setting untouched.
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// Play starts the list's current index, or 0 when there is no playlist.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
            } else if (viewId == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
	                    playlist.previous();
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                    } else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
                }
            } else if(viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
		                playlist.next(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                    } else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
                }
            } else if(viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The click toggles between sequential and shuffle, based on the stored mode.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each click advances the repeat mode in a cycle: OFF, ONE_TRACK, ALL_TRACKS, then
				// OFF again.
				switch(repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id selects the action.
		// onCreateItemContextMenu builds the items this way.
		int position = item.getItemId();
		// -1 means the item carries no playlist position.
		if(position != -1) {
			int ringtoneType = -1;
			// Groups 1 to 3 run the same sound flow with the group number as type, 4 shares, 6
			// fetches info, and 11 to 19 drive downloads and playback of the row.
			switch(item.getGroupId()) {
				case 1:
					if(ringtoneMenuEnabled) {
						ringtoneType = 1;
						// Setting a sound takes two steps: the write-settings grant from the
						// system screen first, then the storage permission, then
						// SetRingtoneService.
						if(canWriteSettings()) {
							requestRingtonePermission(ringtoneType, position);
						} else {
							requestWriteSettingsPermission(ringtoneType, position);
						}
						return true;
					}
					break;
				case 2:
					if(notificationMenuEnabled) {
						ringtoneType = 2;
						if(canWriteSettings()) {
							requestRingtonePermission(ringtoneType, position);
						} else {
							requestWriteSettingsPermission(ringtoneType, position);
						}
						return true;
					}
					break;
				case 3:
					if(alarmMenuEnabled) {
						ringtoneType = 3;
						if(canWriteSettings()) {
							requestRingtonePermission(ringtoneType, position);
						} else {
							requestWriteSettingsPermission(ringtoneType, position);
						}
						return true;
					}
					break;
				case 4:
					if(shareMenuEnabled) {
						// result stays null on any failure, so a failed share leaves the switch
						// and is still consumed by the final return true.
						Intent result = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if(text.length() == 0) {
									int resId = R.string.listening_to;
									String shareName = AppNameResolver.getName(this, appNameId);
									text = getString(resId, shareName);
								}
								result = new Intent(Intent.ACTION_SEND);
								result.setType("text/plain");
								result.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(result != null) {
							startActivity(result);
							return true;
						}
					}
					break;
				case 6:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							// pendingItem is read by onPrepareDialog(3), which starts the metadata
							// request once the progress dialog is shown.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				case 14:
				// Groups 14 and 15 both just play the row.
				case 15:
					playTrackAt(position);
					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					if(audioService != null && playlist != null) {
						// Pause, stop and restart act only when this row is the service's current
						// track in this playlist.
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						// For the current row, pause first resets the playlist offset and
						// auto-resume; stop and restart below do the same. Any other row breaks
						// out and the selection is consumed without effect.
						if(isCurrent) {
							audioService.playlistOffset = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
	                        startService(intent);
							return true;
						}
                    }
					break;
				case 17:
					if(audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if(isCurrent) {
							audioService.playlistOffset = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
	                        startService(intent);
							return true;
						}
                    }
					break;
				// Restart: for the current row the service seeks to 0 and the cached resume point
				// is cleared; for any other row only the resume point is cleared, and only with a
				// bound cache service. The rows are redrawn afterwards.
				case 18:
					if(audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if(isCurrent) {
							audioService.playlistOffset = 0;
							audioService.setAutoResume(false);
							// The cached resume position is also reset to 0, so the next play of
							// this uri starts from the beginning.
							audioService.seekTo(0);
							if(audioCacheService != null) {
								String uri = playlist.getUri(position);
								int resumePos = 0;
								audioCacheService.setProgress(uri, resumePos);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						} else {
							if(audioCacheService != null) {
								String uri = playlist.getUri(position);
								int resumePos = 0;
								audioCacheService.setProgress(uri, resumePos);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
                    }
					break;
				case 12:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							// Only remote items that are not live streams can be downloaded.
							boolean downloadable = (audioItem.isRemote());
							if(downloadable) {
								downloadable = !audioItem.type.isLiveStream();
							}
							if(downloadable) {
								if(audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								} else {
									// Without a bound cache service the request goes out as an
									// intent, which starts the service.
									Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									String uri = audioItem.uri;
									intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", uri);
									boolean autoPlay = false;
									intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", autoPlay);
									startService(intent);
									return true;
								}
							}
						}
					}
					break;
				// Download and play: like group 12, but the cache service also receives a pending
				// PLAY intent for this row carrying the playlist id, manager prefix, title and a
				// load intent.
				case 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							boolean downloadable = (audioItem.isRemote());
							if(downloadable) {
								downloadable = !audioItem.type.isLiveStream();
							}
							if(downloadable) {
								// Two request codes are drawn: this one for the play intent and a
								// second one below for the load intent.
								int requestCode = RequestCodes.next();
								PendingIntent autoPlayIntent = null;
								Playlist currentPlaylist = playlist;
								String trackName = audioItem.title;
								// The play intent carries everything the service needs without
								// this activity: the position, the playlist id, the manager's
								// action prefix, the title and a pending intent that reloads the
								// playlist file.
								Intent playIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								String actionPrefix = Audio360326_PlaylistManager.getPrefix();
								playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
								if(trackName != null && !trackName.isEmpty()) {
									playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", trackName);
								}
								String fileName = "Audio360326_playlist.json";
								Intent loadIntent = Audio360326_PlaylistManager.getLoadIntent(this, fileName);
								int flags = 0;
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(). Extras do not count when pending intents
								// are matched, so one code per download keeps one download's
								// intents from matching another's.
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
								playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
								if(autoPlayIntent != null) {
									// The bound cache service receives the uri, false for a single
									// file, true and the pending play intent; without it, the same
									// request goes out as a DOWNLOAD intent with AUTOPLAY true and
									// the pending intent as an extra.
									if(audioCacheService != null) {
										String uri = audioItem.uri;
										boolean isPlaylist = false;
										audioCacheService.download(uri, isPlaylist, true, autoPlayIntent);
									} else {
										Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										String uri = audioItem.uri;
										intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", uri);
										boolean autoPlay = true;
										intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", autoPlay);
										intent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(intent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								buildEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;
				case 13:
					// Cancel goes only to a bound cache service; without one the selection falls
					// through to the final return true.
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							// Delete works like download: a direct call on the bound cache
							// service, otherwise a DELETE intent carrying the uri.
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								Intent intent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								String uri = audioItem.uri;
								intent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", uri);
								startService(intent);
								return true;
							}
						}
					}
					break;
				// Unknown groups go to the base class, and its answer is returned.
				default:
					return super.onContextItemSelected(item);
			}
			// Every group that breaks out of the switch lands here, so the selection is consumed
			// even when its condition failed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the control stub is inflated before any control lookup, saved state is
	 * restored before the auto-play decision and the playlist request, and theme colors come last
	 * once every control exists.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		int resId = R.string.Audio360326_activity_title;
		setToolbarTitle(resId);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if(stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in their fields and wired to onClick; updateControlVisibility
		// then reuses the cached ones.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevImage = (ImageButton)findViewById(R.id.prev);
		if(prevImage != null) {
			prevImage.setOnClickListener(this);
		}
		final ImageButton nextImage = (ImageButton)findViewById(R.id.next);
		if(nextImage != null) {
			nextImage.setOnClickListener(this);
		}
		final ImageButton shufflePlayImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shufflePlayImage != null) {
			shufflePlayImage.setOnClickListener(this);
		}
		final ImageButton repeatImage = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatImage != null) {
			repeatImage.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler. Several methods use recyclerView without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
		// the list view's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameId == -1) {
			appNameId = AppNameResolver.getLabelRes(this);
		}
		boolean restartTask = false;
		if(state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			// A saved pendingItem marks a fetch cut off by recreation; restartTask then forces a
			// max age of 0 in the load request below. onPrepareDialog starts the fetch again when
			// the restored dialog 3 is shown.
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				restartTask = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			String title = state.getString("StatusText");
			statusText = title;
			if(statusText != null) {
				// The saved title is shown at once, before the service reconnects and supplies its
				// own text.
				setTrackTitle(statusText);
			}
			refreshing = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// -1 when the intent has no AutoPlayTrack extra, which leaves the choice to
			// autoPlayOnStart.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh launch: not when the activity is recreated from saved state
		// and not when the intent carries fromNotification.
		boolean autoPlay = (state == null && !fromNotification);
		autoPlayOnStart = autoPlay;
		// While the playlist manager is already loading or expanding, no new request is sent. Its
		// result comes back through PlaylistManagerReceiver, which onStart registers.
		if(!Audio360326_PlaylistManager.isLoadingOrExpanding(this)) {
			int playlistTypesResId = R.array.Audio360326_track_types;
			int playlistFilesResId = R.array.Audio360326_track_files;
			playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
			// An expandable playlist is loaded by the playlist manager and arrives by broadcast.
			// Any other playlist is built right here from the resource arrays and shown at once.
			if(playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 ms is passed while the track-info dialog is open or its data
				// is being fetched, otherwise 86400000 ms, which is 24 hours.
				long maxAgeMillis = (showingTrackInfo || restartTask ? 0 : 86400000L);
				refreshPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio360326/playlist_827744_417767_360326";
				int filesResId = R.array.Audio360326_track_files;
				int titlesResId = R.array.Audio360326_track_titles;
				int descriptionsResId = R.array.Audio360326_track_descriptions;
				int typesResId = R.array.Audio360326_track_types;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, filesResId, titlesResId, descriptionsResId, typesResId);
				Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.expandMode = expandMode;
				// Modes come from preferences, so a list rebuilt from resources keeps the stored
				// shuffle and repeat choices.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				resourceExpander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				resourceExpander.repeatMode = repeatMode;
				// The id is the class name in both build paths, so lists from resources and from
				// expansion carry the same id.
				String playlistID = getClass().getName();
				resourceExpander.id = playlistID;
				Playlist currentPlaylist = resourceExpander.build();
				playlist = currentPlaylist;
				refreshAdapter();
			}
		} else {
			// With saved state these flags were already restored from the bundle above.
			if(state == null) {
				int playlistTypesResId = R.array.Audio360326_track_types;
				int playlistFilesResId = R.array.Audio360326_track_files;
				playlistExpandable = Playlist.isExpandable(this, playlistTypesResId, playlistFilesResId);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows refresh progress, now if the menu item exists,
			// otherwise once onCreateOptionsMenu finds it.
			if(Audio360326_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// The hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
		AdHelper.loadAd(this, adLayout);
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means there is no palette swatch yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds each managed dialog once: 2 is the info dialog around trackInfoView and 3 the
	 * indeterminate progress dialog. Later showDialog calls reuse the same object until
	 * removeDialog, so the contents are filled in onPrepareDialog each time.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog result = null;
		switch(dialogID) {
			case 2:
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				// Rebuilding dialog 2 replaces trackInfoView, so onPrepareDialog and
				// onSaveInstanceState always work on the view of the current dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Both closing the dialog and cancelling it clear showingTrackInfo, so a
						// later state save no longer records an open dialog.
						showingTrackInfo = false;
					}
				};
				builder.setPositiveButton(android.R.string.ok, btnListener);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				result = builder.create();
				break;
			case 3:
				// The progress dialog has no buttons; a back press cancels it and runs the
				// listener below.
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the running task and removes
						// the dialog, so the next showDialog(3) builds a fresh one.
						if(currentTask != null) {
							boolean mayInterrupt = true;
							currentTask.cancel(mayInterrupt);
							currentTask = null;
							pendingItem = null;
							int dialogID = 3;
							removeDialog(dialogID);
						}
					}
				};
				progress.setOnCancelListener(progressCancelListener);
				result = progress;
				break;
			default:
				result = super.onCreateDialog(dialogID);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int menuID = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuID, menu);
		// With sharing off, the share action is removed from the menu entirely.
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(flags);
			}
			if(shareItem != null) {
				int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(flags);
				int resId = R.drawable.ic_share_black_24dp;
				shareItem.setIcon(resId);
			}
		} else {
			int itemId = R.id.share;
			menu.removeItem(itemId);
		}
		// The refresh item exists only for an expandable playlist. It is removed otherwise, and
		// refreshMenuItem stays null.
		if(needRefreshAction) {
			// Kept so updateRefreshMenu and hideRefreshMenu can act on the item later; progress
			// requested before the menu existed is replayed just below.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshing) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			int itemId = R.id.refresh;
			menu.removeItem(itemId);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if(currentTask != null) {
			boolean interrupt = true;
			currentTask.cancel(interrupt);
			currentTask = null;
		}
		// The running metadata task is interrupted, and the service reference is dropped.
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set result are consumed here, all others go to the base class. The shuffle items
	 * change the mode but leave result false, so the base class sees them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		switch(itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items act only with a loaded playlist; without one, result stays
				// false and the base class gets the item.
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.refresh:
				// The scroll row is saved first, so refreshAdapter returns to it when the expanded
				// list arrives.
				savePlaylistPosition();
				expandPlaylist();
				result = true;
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String text = "";
				// Share text priority: the service's now-playing text plus link, then this list's
				// current item, then the app name.
				if(audioService != null && audioService.hasTrack()) {
					String name = null;
					name = audioService.getNowPlayingText();
					if(name != null && name.length() > 0) {
						String baseText = getString(R.string.no_track);
						// The service's no_track text is never shared as a title; the link may
						// still be appended.
						if(!name.equals(baseText)) {
							text = getString(R.string.listening_to, name);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasLink()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// E.g. with no service track and no current index the text is listening_to filled
				// with the app name.
				if(text.length() == 0) {
					int resId = R.string.listening_to;
					String shareName = AppNameResolver.getName(this, appNameId);
					text = getString(resId, shareName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			// Stop always counts as handled, even without a bound service.
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		if(!result) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The list row and player state are saved on every pause, so the next refreshAdapter scrolls
	 * back to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		resumedFromRetain = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For 2 it fills the sections from the trackInfo
	 * fields; for 3 it starts the fetch for pendingItem, choosing a stream, asset or cache task by
	 * item type.
	 */
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		AudioItem item;
		super.onPrepareDialog(dialogID, dialog);
		switch(dialogID) {
			case 2:
				// The dialog is filled only while showingTrackInfo is set and its view exists.
				if(!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					String title;
					// A null or empty title falls back to track_has_no_title, so the title row is
					// never blank.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}
				View artistTitle = (View)trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider line and text) is shown only when its string is
				// non-empty, otherwise all three are GONE.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumTitle = (View)trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearTitle = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearLine  = (View)trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				// In this class only showTrackInfo puts listener figures into trackInfoShoutcast,
				// so this section appears for live streams.
				View shoutcastTitle = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine  = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionTitle = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine  = (View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							// The scroll is posted because the text has not been laid out yet, so
							// scrolling right away could be clamped.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									int scrollX = 0;
									// The field is read when the posted run happens, so a value
									// restored in onCreate or reset by a new info display is the
									// one applied.
									int scrollY = trackInfoScrollY;
									scroll.scrollTo(scrollX, scrollY);
								}
							});
						}
					}
				} else {
					if(descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// A live stream whose uri matches lastBadHtml skips the network request and shows
				// the dialog with empty metadata.
				item = pendingItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						if(hasNewBadHtml(item.uri)) {
							pendingItem = item;
							Audio360326LoadListener streamListener = new Audio360326LoadListener(this, item);
							StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
							currentTask = streamTask;
							String uri  = item.uri;
							streamTask.execute(uri);
						} else {
							// showTrackInfo clears pendingItem and posts the dialog change, so
							// dialog 3 comes down on a later handler turn.
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					} else {
						pendingItem = item;
						Audio360326InfoCallback listener = new Audio360326InfoCallback(this, item);
						// Asset items are opened as asset file descriptors under the playlist's
						// folder; every other non-stream item goes to CacheMetadataTask by its
						// uri.
						if(item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							currentTask = assetTask;
							AssetManager assets  = getAssets();
							String filePath  = item.uri;
							String fileFolder = (playlist != null ? playlist.audioFolder : null);
							// The asset path gets the playlist's audio folder as a prefix, e.g.
							// "intro.mp3" in folder "audio" becomes "audio/intro.mp3".
							if(fileFolder != null && !"".equals(fileFolder)) {
								filePath = fileFolder + "/" + filePath;
							}
							try {
								// openFd throws when the asset cannot be opened as a descriptor;
								// the catch then shows the info dialog built from the item alone.
								assetTask.execute(assets.openFd(filePath));
							} catch(IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Audio360326ShowInfoRunnable(this, item));
								}
							}
						} else {
							CacheMetadataTask cacheTask = new CacheMetadataTask(listener);
							currentTask = cacheTask;
							String uri  = item.uri;
							cacheTask.execute(uri);
						}
					}
				} else {
					// Without an item nothing is fetched, and an Audio360326ToastRunnable is
					// posted instead.
					if(handler != null) {
						handler.post(new Audio360326ToastRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; OFF, and any
	 * repeat mode not listed, checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		SubMenu subMenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			subMenu = item.getSubMenu();
			if(subMenu != null) {
				shuffleMode = getShuffleMode();
				int itemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(itemID);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			subMenu = item.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemID);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch(requestCode) {
			// Request codes 1 to 3 are the menu groups passed as requestCode. The position comes
			// from pendingRequestValue, saved before the request.
			case 1:
				// An empty result array, as when the request is interrupted, sets nothing, and the
				// pending values are still cleared below.
				if(grantResults.length > 0) {
					granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(granted) {
						int position = pendingRequestValue;
						int type = RingtoneManager.TYPE_RINGTONE;
						setRingtoneFromItem(position, type);
					}
				}
				break;
			case 2:
				if(grantResults.length > 0) {
					granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(granted) {
						int position = pendingRequestValue;
						int type = RingtoneManager.TYPE_NOTIFICATION;
						setRingtoneFromItem(position, type);
					}
				}
				break;
			case 3:
				if(grantResults.length > 0) {
					granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(granted) {
						int position = pendingRequestValue;
						int type = RingtoneManager.TYPE_ALARM;
						setRingtoneFromItem(position, type);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, whether it was granted or not.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return; a list built from resources stays as
		// onCreate built it.
		if(playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio360326_PlaylistManager.getStatus(this);
			// On return to the screen, an expanded playlist is expanded again, and a saved one is
			// reloaded if older than 24 hours.
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// A request still in flight is saved so that, after recreation, onCreate and
		// onPrepareDialog can start it again.
		if(pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		// These keys must match the ones onCreate reads back, including the LastBad7Html spelling;
		// a renamed key restores null without any error.
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is open. Otherwise the value kept in the
		// field is not saved.
		if(showingTrackInfo && trackInfoView != null) {
			View scroll = (View)trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null) {
				int scrollY = scroll.getScrollY();
				trackInfoScrollY = scrollY;
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		// refreshing is saved under StartProgressWhenActionReady and restored into the same field,
		// so progress resumes on the new menu.
		state.putBoolean("StartProgressWhenActionReady", refreshing);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding guards against a second bind while the first connection is still pending.
		// onStop resets it once the bound or pending connection has been undone.
		if(!serviceBound && !serviceBinding) {	
			serviceBinding = true;
			// The bind intent carries the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE
			// creates the service when it is not running.
			Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
			int flags = Context.BIND_AUTO_CREATE;
			bindService(intent, playerConnection, flags);
		}
		// Each receiver is registered only once per start. onStop unregisters it and sets the
		// field to null.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
			String action = "com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.broadcast.ERROR";
			filter.addAction(action);
			String category = "android.intent.category.DEFAULT";
			filter.addCategory(category);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
			String action = "com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR";
			filter.addAction(action);
			String category = "android.intent.category.DEFAULT";
			filter.addCategory(category);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String action = "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			String category = "android.intent.category.DEFAULT";
			filter.addCategory(category);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Called here as well as on connection, so controls from a previous start are refreshed,
		// and disabled if the service is not playing this list.
		bindPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio360326_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// Cancelling with interruption ends the row loop at its next isCancelled check.
		if(cacheSyncTask != null) {
			boolean mayInterrupt = true;
			cacheSyncTask.cancel(mayInterrupt);
			cacheSyncTask = null;
		}
		// A bind still pending is undone too, since serviceBinding alone is enough; both flags are
		// reset so the next onStart binds again.
		if(serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color, so the controls keep their background and only the text colors
		// are applied.
		if(swatchColor != -1) {
			// The swatch color is kept in toolbarColor and painted as the control bar's
			// background.
			toolbarColor = swatchColor;
			final LinearLayout controllerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controllerLayout != null) {
				controllerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets audio_main, the layout that holds recycler, music_controls and contentAdLayout,
		// which onCreate looks up.
		int layoutResId = R.layout.audio_main;
		setContentView(layoutResId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces playlist, takes the stored
	 * modes, is synced with the service and shown, and a failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old one. The service is reloaded only when it had no list or was on
				// this one.
				boolean reloadPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio360326_PlaylistManager.getLoadedPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded file
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithServicePlaylist runs before refreshAdapter, so the rows and any
					// auto-play see the index taken from the service.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After a load the list is written back, so the modes and index just applied
					// are saved.
					savePlaylistToFile();
					if(reloadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					// Controls are rebound because isPlayingThisPlaylist now compares against the
					// new list.
					bindPlaybackControls();
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from resources instead.
				expandPlaylist();
			} else if("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without the save and without rebinding the
				// controls; expandPlaylist already asked the manager to save after expanding.
				boolean reloadPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio360326_PlaylistManager.getLoadedPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(reloadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}
				// The refresh action stops showing progress once expansion is done, whether or not
				// a playlist came back.
				hideRefreshMenu();
			} else if("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error changes the screen: the refresh progress is
							// hidden.
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles AudioCacheService entries with the files
	 * on disk and with the service's playback state. doInBackground reads the activity's fields
	 * from the worker thread, and onPostExecute redraws the rows on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * This field must be set before execute, since doInBackground reads everything through it.
		 */
		Audio360326 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist currentPlaylist = activity.playlist;
			if(currentPlaylist != null && activity.audioCacheService != null) {
				int index;
				boolean isWifiConnected = NetworkState.isWifiConnected();
				// fileExists below is true only while Wi-Fi is connected and the file at
				// getFilePath exists.
				boolean isConnected  = NetworkState.isConnected();
				boolean isPlayingThisPlaylist;
				AudioItem currentItem;
				if(activity.audioService != null) {
					isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if(isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// With another list playing, AudioItem.empty() is compared instead;
						// isCurrent only counts together with isPlayingThisPlaylist anyway.
						currentItem = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					// The loop stops early on cancel. The result is true when any cache entry
					// changed, and onPostExecute uses it to redraw the rows.
					for(index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent  = item.isSameAs(currentItem);
							boolean updatedState = false;
							CacheItem.CacheState cacheState;
							if(activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// E.g. an entry marked cached whose file is gone loses the flag; a
								// DOWNLOADED entry whose file exists is marked cached, otherwise
								// it is reset to NONE.
								if(cacheItem.cached) {
									boolean fileExists = (isWifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if(!fileExists) {
										activity.audioCacheService.setCacheFlag(uri, false);
										updated = true;
									}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (isWifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(fileExists) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
										cacheState = CacheItem.CacheState.NONE;
										activity.audioCacheService.setState(uri, cacheState);
									}
									updated = true;
								}
								cacheState = cacheItem.state;
								// Queued entries are requeued only while connected, and only for
								// remote items that are not live streams.
								if(isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
									cacheState = CacheItem.CacheState.STOPPED;
									activity.audioCacheService.setState(uri, cacheState);
									updated = true;
								}
							}
							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(isPlayingThisPlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									updatedState = true;
									if(activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setState(uri, cacheState);
								} else if(activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setState(uri, cacheState);
									updatedState = true;
								}
								if(updatedState) {
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the cached flag and DOWNLOADED entries are
					// checked. continue skips rows that need no change, so updated stays false for
					// them.
					int playlistSize = activity.playlist.size();
					for(index = 0; index < playlistSize && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							CacheItem.CacheState state;
							if(activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.cached) {
									boolean fileExists = (isWifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if(!fileExists) {
										activity.audioCacheService.setCacheFlag(uri, false);
									} else {
										continue;
									}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (isWifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if(fileExists) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
										state = CacheItem.CacheState.NONE;
										activity.audioCacheService.setState(uri, state);
									}
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the task is raw-typed; onPostExecute casts it back.
			Boolean result = new Boolean(updated);
			return result;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Nothing is redrawn after a cancel or when no entry changed.
			if(!isCancelled() && updated) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into screen updates: state changes set the buttons, blink and
	 * title, position broadcasts move the seek bar, and text changes and errors set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist, so this screen's
			// controls only track its own list.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			String state;
			if("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
				// The STATE extra must name a PlaybackState constant; valueOf throws on any other
				// name and on null.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				switch(ps) {
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							int progress = 0;
							seekBar.setProgress(progress);
						}
						setCurrentTimeText("0:00");
						updateControlVisibility(false);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing rebinds all controls, which restarts the one-second updater that
						// stopped when playback paused.
						bindPlaybackControls();
						updateControlVisibility(true);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows play and starts the blink; the updater ends on its own
						// because the service no longer reports playing.
						updateControlVisibility(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						if(audioService != null) {
							// Preparing shows the new title at once and resets the bar and the
							// elapsed time to zero.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Every state change redraws the rows, so per-row play state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action)) {
				// Only a cached seek bar moves; after onStop nulls it, positions are ignored until
				// the controls are bound again.
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, a non-empty now-playing text is replaced by an empty title,
					// unless the title already shows no_track.
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action)) {
				// The error text replaces the title; a null message leaves the title as it was.
				String message = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
