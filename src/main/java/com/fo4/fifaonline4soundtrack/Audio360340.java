/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives a bound AudioService by sending it action intents while mirroring its state from local
 * broadcasts. The playlist is built from resource arrays or handed over by the
 * Audio360340_PlaylistManager service, which answers LOAD, EXPAND and SAVE requests with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist for the list and the service.
 * Long-pressing a row opens actions for track info (fetched by background metadata tasks behind
 * two managed dialogs), setting ringtones after permission steps, sharing, and cache downloads
 * through AudioCacheService. Shuffle and repeat modes are persisted in shared preferences and
 * pushed to both the activity's and the service's playlist. onCreate builds views and starts
 * loading, onStart binds the service and registers receivers, and onStop saves, unbinds and
 * unregisters them again.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own row click and context
 * listener for PlaylistAdapter, so all row and button input arrives in onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio360340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Registered with LocalBroadcastManager in onStart and removed in onStop; it maps playback
     * broadcasts from the service onto the title, seek bar, time labels and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service sends the same broadcasts whatever playlist it plays; updates are
            // dropped unless it holds this activity's playlist, and also until the service is
            // bound, since isPlayingThisPlaylist needs audioService set.
            if (!isPlayingThisPlaylist()) return;

            if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                // Preparing already shows the pause button and resets progress to zero, so the
                // controls react before the track actually starts.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // A title equal to the no_track text is left in place; any other title is
                    // cleared when playback stops.
                    if (statusText != null && !statusText.equals(Audio360340.this.getString(R.string.no_track))) setTrackTitle("");

                    break;
                case Playing:
                    // updateSeekBar re-reads duration and position and restarts the one-second
                    // seekBarUpdater chain, which ends on its own once playback is no longer
                    // running.
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // While paused the current time label blinks; every other state calls
                    // stopBlinking so the label ends up visible.
                    startBlinking();

                    break;
                default:
                    break;
                }

                // Rows are redrawn on every state change because PlaylistAdapter is given the same
                // playlist whose current track and state changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Progress uses the same unit as the maximum set from
                    // audioService.getDuration() in updateSeekBar, so the bar and the time text
                    // stay consistent.
                    int position = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped unless the title
                // currently shows no_track; null or empty text becomes no_track. Example: service
                // stopped, title "Intro", text "Song" gives "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Audio360340.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Accepted by the filter but handled with no change; the title and seek bar follow
            // from the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts instead.
            if ("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
                // Error text from the service replaces the track title; a missing message leaves
                // the title unchanged.
                if (msg != null) setTrackTitle(msg);
                return;
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; both are received and
     * end handling without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Its onReceive has an empty body, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ids for the managed dialogs: 2 shows the collected track info, 3 is the progress dialog
     * whose preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Older cache index file; the cache service connection merges it into audio_cache.dat after
     * selecting that file.
     */
    private static final String CACHE_FILE_NAME_LEGACY = "Audio360340_cache.dat";

    private static boolean staticFlag = true;
    private static AndromoActivity.ActivityReachability reachability = new AndromoActivity.ActivityReachability();
    /**
     * Last text given to setTrackTitle; saved as "StatusText" so the title survives recreation,
     * and compared with no_track by the receiver.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every use is guarded by a null
     * check because the binding arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a cache sync does not run on after the activity is
     * hidden.
     */
    private CacheSyncTask pendingCacheTask;

    private View trackInfoView;
    /**
     * The trackInfo fields below hold the text of dialog 2; setTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState stores them so the dialog comes back
     * with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is pending, it is saved as
     * "GettingTrackInfo", and preparing dialog 3 starts the fetch from it.
     */
    AudioItem pendingContextItem;
    /**
     * Running metadata task; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask currentTask;
    /**
     * Compared with a live stream's uri before fetching; when they match, the fetch is skipped and
     * empty metadata is shown. volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Add to the options menu to start a refresh action.
    private MenuItem refreshMenuItem;

    // Flag indicating that an activity refresh is in progress.
    private boolean refreshInProgress;

    // Flag specifying whether to add a refresh action in the action bar.
    private boolean needRefreshAction;

    /**
     * True while dialog 2 should show; the dialog's OK and cancel listeners reset it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * permission dialogs and screens; -1 means no request is pending. The type also serves as the
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the visible message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Control colours; applyToolbarColors replaces both from the toolbar theme or swatch,
     * selectedColor marking active controls and tintColor inactive ones.
     */
    private int selectedColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Label resource of the app, resolved once in onCreate while still -1; used for the fallback
     * share text.
     */
    int appNameId = -1;

    /**
     * serviceBound follows the connection callbacks; bindRequested stops a second bindService
     * while one is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu; each one gates both adding the menu entry and
     * handling it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Blink phase: each blinker tick shows the time label when true and hides it when false, then
     * flips the flag.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
     * refreshPlaylistAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Playlist shown in the list; replaced by each loaded or expanded playlist, and by the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheInfo;
    /**
     * Views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so the next
     * lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share text for one track: the title followed by whichever of album, artist and
     * year are non-empty in parentheses, then the link. Example: title "T", album "A", artist "B",
     * no year gives "T (A, B)"; a track with a link adds a space and its uri. Without a title the
     * uri alone is used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum =  (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = trackItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", ";
                            description += artist;
                        }
                        if (hasYear) {
                            description += ", ";
                            description += year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", ";
                                description += year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                if (trackItem.hasLink()) {
                    if (description.length() > 0) description += " ";
                    description += trackItem.uri;
                }
            } else {
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    description = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Last step before setting a ringtone: with storage permission held the action runs at once;
     * otherwise the pending type and row are kept and permission is requested with the type as
     * request code, so onRequestPermissionsResult knows which action to finish.
     */
    private void ensureStoragePermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu's action numbers onto RingtoneManager types; any other number does
            // nothing and only clears the pending request.
            switch (ringtoneType) {
            case 1:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        } else {
            // When permission is not granted by user, show them message why this permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, a confirm dialog explains the need
                // first; OK asks for permission, while the Cancel button (sharing the listener)
                // and the back key both drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Give user option to still opt-in the permissions
                                ActivityCompat.requestPermissions(Audio360340.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    });
            } else {
                // Show permission request popup
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the system write-settings screen; the result code is ignored and the
        // permission is read again, since the screen reports no grant itself.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values set means the request survived the trip to settings; the flow then
                // continues with the storage permission step.
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     * maxAgeMillis travels to the service unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.action.LOAD", null, this, Audio360340_PlaylistManager.class);
        loadIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360340_playlist.json");
        loadIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the dialog 2 fields. Metadata is compared by reference with TrackMetadata.empty(); for
     * anything else the stream statistics are formatted into trackInfoShoutcast, otherwise only
     * the item title is used and that section is hidden.
     */
    private void setTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Live set" give "Radio", two line breaks,
            // then "Live set"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? trackItem.title + newline + newline + metadata.getSongTitle()
                    : trackItem.title;
            // A non-zero status picks the online text; each statistic goes on its own line using
            // the platform line separator.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Failed to fetch metadata
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // of the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Receives the fetch result; clearing currentTask and pendingContextItem first means a later
     * state save does not store the item as pending, so dialog 3 will not fetch it again after
     * recreation.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingContextItem = null;
        if (handler != null) {
            // Posting runs the dialog work on the thread that created handler, which is the main
            // thread since the field is initialised while the activity is constructed; the result
            // may arrive from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // builds it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // The three helpers below run from Audio360340InfoCallback and Audio360340ShowInfoRunnable
    // around showDialog(2).
    void clearDialogState() {
        // The answered request is cleared, as showTrackInfo does, so a state save no longer
        // stores it as pending and dialog 3 does not fetch it again.
        currentTask = null;
        pendingContextItem = null;
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills dialog 2's views from the fields just set; they open scrolled to
        // the top.
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoLoading() {
        // An info dialog left from an earlier track is dropped, so dialog 2 is built afresh for
        // the loaded values.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE recolours the current icon
     * with selectedColor; any other value resets to the inactive icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = selectedColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference. A toast appears only for a non-empty message; the options menu passes
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // After onServiceConnected adopts the service's instance, both names refer to one
            // playlist already shuffled above; the service list is shuffled only when its order
            // differs, so that one playlist is not shuffled twice.
            boolean different = (playlist == null) || !servicePlaylist.matchesOrder(playlist);

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && different) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in selectedColor; other values reset to the inactive icon
     * and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = selectedColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio360340.this, R.attr.colorPrimary));
                color = selectedColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode on the service first, then on the activity's playlist, then updates the
     * indicator and stores the mode under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * On API levels that require it, explains and then opens the system screen where the user
     * allows this package to change system settings; onActivityResult resumes the stored request,
     * and Cancel or back drops it.
     */
    private void ensureWriteSettingsPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use with
     * empty text and then given the message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, so callers tell them apart by the which argument; backing
     * out calls only cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Chooses selectedColor from the argument or, when it is -1, from the text colour of the
     * toolbar theme, derives tintColor as that theme's inactive variant, and paints the play,
     * pause, previous and next buttons, the title and both time labels, plus the two mode
     * indicators.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeId));
            }
        } else {
            selectedColor = textColor;
        }

        // Without a toolbar theme attribute the inactive colour stays equal to selectedColor, so
        // active and inactive indicators look the same.
        tintColor = selectedColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, themeId), selectedColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(selectedColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(selectedColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackDuration = (TextView) findViewById(R.id.time_total);
        if (trackDuration != null) {
            trackDuration.setTextColor(selectedColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for ringtones only, the device has telephony; any failure
     * ends in a long toast, and success hands the item, its folder and the type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int selectedPos, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedPos)) {
                    selectedItem = playlist.getItem(selectedPos);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone radio; notification and alarm sounds are allowed
                        // on devices without one.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            setRingtoneIntent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String setRingtoneText = getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType));
            Toast.makeText(this, setRingtoneText, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String setTimeText) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(setTimeText);
    }

    /**
     * Starts playback of one row: marks it current, pushes this playlist to the service with
     * offset 0 and auto-resume off, then sends the play action with the index. The item is read
     * from the adapter, so nothing happens while the list has no adapter or the index has no item.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (trackAdapter != null ? (AudioItem)trackAdapter.getItem(trackIndex) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar find it again and
                // restore the title from the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    // service is being started
                    bindRequested = true;
                    // Binds with the same play intent; onServiceConnected then refreshes the seek
                    // bar, which the bound branch does directly.
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String setTimeText) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(setTimeText);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, then "_" and "event".
     */
    private static String getAnalyticsEventName() {
        String typeName = "Audio";
        return (typeName.toLowerCase() + "_" + "event");
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, so callers pass just those three.
     */
    private String getSetTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:             return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:         return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is kept even when the view cannot be found, so the title is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(statusText);
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager service: a skeleton
     * playlist with path, stored modes and the class name as id goes into the manager's static
     * slot, the intent carries the array ids and file name, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Request the audio playlist from the Audio360340_PlaylistManager service.
        Intent expandIntent = new Intent("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360340_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.path = "Audio360340/playlist_827744_417767_360340";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio360340_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360340_track_files);
        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360340_track_titles);
        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360340_track_descriptions);
        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360340_track_types);
        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360340_playlist.json");
        // Asks the manager to save the expanded playlist itself, so the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        expandIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the list adapter on first use or swaps its playlist, scrolls back to the stored
     * "listIndex", then runs the one-time auto-play once both the playlist and the service are
     * present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360340));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)  adapter.setPlaylist(playlist);
        }

        // getPreferences is private to this activity, unlike getAudioPreferences;
        // savePlaybackState writes "listIndex" here in onPause.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int lastVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit index from the intent wins over autoPlayOnStart, which plays row 0.
            // Playback starts only if the service is stopped, or paused on another playlist, so a
            // running or paused session of this playlist is left alone. Example: launched with
            // AutoPlayTrack 3 while the service is stopped plays row 3.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist((audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                // Both flags are cleared even when nothing was started, so auto-play is tried
                // once; onServiceConnected runs the same check when the service arrives after the
                // playlist.
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist((audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared file holding "PLAYLIST_MODE" and "REPEAT_MODE"; its name is independent of this
     * activity, so other screens opening the same file see the same modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fo4.fifaonline4soundtrack.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as the default. Enum.valueOf throws for a stored name
     * that is not a RepeatMode constant; the fallbacks below apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL and falling back
     * to the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, replaced by 0 when none is, together with the
     * playlist's player state and current index; nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the cache service is unbound or the name is null or empty; otherwise the
     * service maps the stored name to a full path that is checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Carries the playback position and state of the service's playlist over to a newly loaded one.
    private void setLoadedPlaylistState(Playlist loadedPlaylist) {
        // Callers assign playlist before calling, so playlist and loadedPlaylist are the same
        // object here. If the service playlist is equal to it, the index mapping is skipped; if
        // the service holds an unrelated playlist, the method returns without touching the
        // service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the current item is searched in the loaded playlist, first
                    // as an item and then by uri. Example: service at index 4 but its item moved
                    // to row 2 in the loaded list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded playlist leaves the loaded
                    // playlist's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state and then replaces
                // the service's playlist with offset 0.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist: cache flags
     * against Wi-Fi and file existence, queued downloads, and play states against the service's
     * current track. It returns whether anything changed so onPostExecute can redraw rows.
     * hostActivity must be set before execute, since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio360340 hostActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = hostActivity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && hostActivity.audioCacheService != null) {
                // Network state is sampled once per run, so every track in one pass is judged
                // against the same values.
                boolean wifiAvailable = NetworkState.isWifiConnected();
                boolean internetAvailable = NetworkState.isConnected();
                if (hostActivity.audioService != null) {
                    boolean samePlaylist = hostActivity.playlist.isSamePlaylist(hostActivity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item is compared
                    // instead of the service's item, and the same-playlist check below also keeps
                    // the play-state updates off.
                    AudioItem currentTrack = (samePlaylist ? hostActivity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = hostActivity.playlist.size();
                    // Stops early once cancelled; onStop cancels a pending task.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = hostActivity.playlist.getItem(i);
                        if (track != null) {
                            String cacheUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (hostActivity.audioCacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = hostActivity.audioCacheService.getCacheItem(cacheUri);
                                // A cached entry keeps its flag only while on Wi-Fi and with the
                                // file present; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(wifiAvailable && hostActivity.cachedFileExists(cacheItem.fileName))) {
                                        hostActivity.audioCacheService.setCacheFlag(cacheUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && hostActivity.cachedFileExists(cacheItem.fileName)) {
                                        hostActivity.audioCacheService.setCacheFlag(cacheUri, true);
                                    } else {
                                        hostActivity.audioCacheService.setState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the item fetched at the top of this
                                // iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued while any connection is up, but
                                // only for remote tracks that are not live streams.
                                if (internetAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        hostActivity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    hostActivity.audioCacheService.setState(cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, untouched when stopped.
                            if (samePlaylist && isCurrentTrack) {
                                if (hostActivity.audioService.isPlaying()) {
                                    if (hostActivity.audioService.isStreaming()) {
                                        hostActivity.audioCacheService.setState(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        hostActivity.audioCacheService.setState(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (hostActivity.audioService.isPaused()) {
                                    hostActivity.audioCacheService.setState(cacheUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded states are reconciled;
                    // continue skips the change flag for entries that need no update.
                    int trackCount = hostActivity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = hostActivity.playlist.getItem(i);
                        if (track != null) {
                            String trackFileUri = track.uri;
                            if (hostActivity.audioCacheService.isTracked(trackFileUri)) {
                                CacheItem cacheItem = hostActivity.audioCacheService.getCacheItem(trackFileUri);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && hostActivity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    hostActivity.audioCacheService.setCacheFlag(trackFileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && hostActivity.cachedFileExists(cacheItem.fileName)) {
                                        hostActivity.audioCacheService.setCacheFlag(trackFileUri, true);
                                    } else {
                                        hostActivity.audioCacheService.setState(trackFileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or a pass without changes leaves the list as it is.
            if (!isCancelled() && ((Boolean)result).booleanValue() && hostActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = hostActivity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 the permission to change system settings is granted per app on a settings
        // screen; earlier versions need no check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Before the options menu exists the request is only recorded; onCreateOptionsMenu starts the
     * spinner later, and the flag is saved as "StartProgressWhenActionReady" to survive rotation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Puts the bar and the current time back to zero; the bar is looked up first if it has not
     * been cached yet.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action if present and always clears the deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the seek bar from the service each time, with the view found again because onStop
     * drops it. The bar is enabled only while the service holds this playlist; it shows position
     * and duration, starts the one-second updater while playing, and installs the seek listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Restore the track title that was shown before leaving the activity.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means none is known; the bar and the label then show zero.
                    // Example: position 65000 goes into the bar unchanged and into the label
                    // through TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                    // Started after one second and then rescheduled by seekBarUpdater itself while
                    // playback lasts.
                    if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000); // trigger first tick in a second
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the updater or by broadcasts
                        // arrives with fromUser false. The label follows the drag even when the
                        // service holds another playlist, but seeking only applies to this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while the service is missing or plays another playlist, so dragging
                // cannot seek the wrong track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true otherwise.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks for a save to the
     * JSON file; the PLAYLIST_SAVED reply is received but causes no action.
     */
    private void savePlaylist() {
        // Save the audio playlist into a file.
        Intent saveIntent = new Intent("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.action.SAVE", null, this, Audio360340_PlaylistManager.class);
        saveIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360340_playlist.json");
        Audio360340_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    /**
     * The label may have been left invisible mid-blink, so stopping also makes it visible; nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it holds this playlist; exactly one of the play and
        // pause buttons is visible at a time.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; serviceBound and the seek bar
            // are set up first so the code below sees a live service.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateSeekBar();

            // Handle service in paused state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this activity's playlist; when both hold the same
                // playlist, the activity adopts the service's instance so index and shuffle
                // changes act on one shared object; an unrelated service playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                }

                // As in refreshPlaylistAdapter, playback starts only when the service is stopped,
                // or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) playTrackAt(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            // Indicators are refreshed last so they reflect the stored modes once the service is
            // available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The platform calls this only when the service connection is lost unexpectedly, not
            // on unbindService; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile runs before loadAndMerge, so the legacy file is merged while
            // audio_cache.dat is selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILE_NAME_LEGACY);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingCacheInfo is dropped together with the connection.
            pendingCacheInfo = null;
        }
    };

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
     * one and is synchronised with the service, a missing saved playlist triggers expansion, and
     * an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the previous activity playlist, so the service follows the new one
                // below.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from the preferences and forced onto the new playlist, so the
                // modes stored in the playlist file do not override the user's choice.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio360340_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Keep the activity's shuffle and repeat modes on the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    setLoadedPlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back right away, now carrying the current
                    // modes and the index set by setLoadedPlaylistState.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    updateSeekBar();

                    // Handle service in paused state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load yet, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch except the save, which the expand request
                // already asked for; the spinner is hidden even when no playlist was delivered.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio360340_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Keep the activity's shuffle and repeat modes on the expanded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    setLoadedPlaylistState(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED and unknown actions fall
            // through without effect. Enum.valueOf throws for a status name that is not a
            // PlaylistStatus constant.
            if (!"com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion error ends the refresh spinner; load and save errors
                        // are ignored here.
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the time label has been looked up by setCurrentTimeText or
            // stopBlinking.
            if (currentTimeView != null) {
                if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The chain reschedules itself only while playing, so it stops by itself on
                    // pause or stop; updateSeekBar starts it again.
                    if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a position not found in the list, are ignored.
        if (index < 0) return;

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every menu entry uses the row index as item id and the action number as group id, which
     * onContextItemSelected decodes; nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title); // set title in context menu
                // The track info entry needs an item; without one the menu gets a generic header
                // and only the sound and share entries.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the feature switch and telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports this screen under its activity title and the type "Audio".
        return getString(R.string.Audio360340_activity_title);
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
        // Parent classes come from the activity_000_classes resource array; isParentReachable asks
        // the shared static reachability helper with the "material" key.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // Click handling below only sends intents to the service or changes local state; the
        // service answers with broadcasts that update the controls.
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always pushes this playlist to the service first, so pressing play
                    // switches the service over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Pass the current playlist index so it plays the most recently selected track.
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist, previous and next are service actions;
                // otherwise only the local current row moves ("view mode") and the list is
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous(); // in view mode
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL); // in view mode
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // indicator's look.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context-menu items carry the track index as their item id and the action as their group
        // id, both set in onCreateItemContextMenu.
        int trackPosition = menuItem.getItemId();
        // An item id of -1 is not one of the row entries built by onCreateItemContextMenu, so it
        // goes to the superclass.
        if (trackPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
        case 6: // track info
            // Stores the row's item and shows the progress dialog; its onPrepareDialog starts the
            // fetch, and the answer arrives through showTrackInfo.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackPosition);
                if (trackItem != null) {
                    pendingContextItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        case 1: // ringtone
            if (ringtoneEnabled) {
                // Write-settings comes first and the storage permission second;
                // ensureWriteSettingsPermission resumes into ensureStoragePermission through
                // onActivityResult.
                if (canWriteSettings()) ensureStoragePermission(1, trackPosition);
                else ensureWriteSettingsPermission(1, trackPosition);
            }
            return true;
        case 2: // notification sound
            if (notificationSoundEnabled) {
                if (canWriteSettings()) ensureStoragePermission(2, trackPosition);
                else ensureWriteSettingsPermission(2, trackPosition);
            }
            return true;
        case 3: // alarm sound
            if (alarmSoundEnabled) {
                if (canWriteSettings()) ensureStoragePermission(3, trackPosition);
                else ensureWriteSettingsPermission(3, trackPosition);
            }
            return true;
        case 4: // share
            if (shareEnabled) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackPosition);
                    if (trackItem != null) {
                        String description = describeTrack(trackItem);
                        // Fallback share text naming the app when the track description is empty.
                        if (description.length() == 0) description = getString(R.string.listening_to, AppNameResolver.getName(Audio360340.this, appNameId));
                        share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) { startActivity(share); }
            }
            return true;
        case 11: // download and play when finished
            // Download and autoplay: builds a PLAY intent for AudioService with the row, player
            // type 0, playlist id, manager prefix, optional title and a PendingIntent that reloads
            // the playlist file, then gives it, wrapped in a PendingIntent, to the cache service
            // as the autoplay action of the download.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes. The platform
                    // treats PendingIntents with the same request code and equal intents as one,
                    // so sharing codes would let one download's autoplay replace another's.
                    int id = RequestCodes.next();

                    Playlist itemPlaylist = playlist;
                    String itemTitle = item.title;
                    Intent lowerLevelIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, Audio360340.this, AudioService.class);
                    lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackPosition);
                    lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                    if (itemPlaylist != null) {
                        lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX", Audio360340_PlaylistManager.getPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", itemTitle);
                    }

                    Intent loadIntent = Audio360340_PlaylistManager.createLoadIntent(Audio360340.this, "Audio360340_playlist.json");
                    lowerLevelIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio360340.this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoplayIntent = PendingIntent.getService(Audio360340.this, id, lowerLevelIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(Audio360340.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // When the cache service is bound the download is started directly; otherwise
                    // an intent starts the service with the uri, the autoplay flag and the
                    // PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadServiceIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
                        downloadServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
                        downloadServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadServiceIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12: // download
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackPosition);
                // Plain download without autoplay, limited like the autoplay action to remote
                // tracks that are not live streams.
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                    } else {
                        Intent downloadServiceIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
                        downloadServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
                        startService(downloadServiceIntent);
                    }
                }
            }
            return true;
        case 13: // cancel download
            // Cancelling needs the bound cache service; without it the action does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            return true;
        case 14:
        case 15: // play
            playTrackAt(trackPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16: // pause
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so another track's menu cannot pause the running one.
            if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))) {
                audioService.playlistOffset = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;
        case 17: // stop
            if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))) {
                audioService.playlistOffset = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        case 18: // rewind to start
            if (audioService != null && playlist != null) {
                boolean itemChanged = false;
                // Rewinding the current track seeks the service to 0 and resets its cached
                // progress; for any other row only the cached progress is reset, which needs the
                // cache service. The list is redrawn when anything changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                    itemChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                    itemChanged = true;
                }
                if (itemChanged) {
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                }
            }
            return true;
        case 19: // delete downloaded file
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null) {
                    // With the cache service unbound, a DELETE intent starts the service to remove
                    // the file instead.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent deleteServiceIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
                        startService(deleteServiceIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched first because onStart registers every receiver
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360340_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady uses to find them again.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppNameResolver.getLabelRes(this);

        boolean isInfoDisplayed = false;
        // Restores dialog text, blink and fetch state, title and refresh flags saved by
        // onSaveInstanceState, so a recreated activity continues where it stopped.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Reload the original item and continue load.
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch after recreation means dialog 3 is about to be restored and will
            // restart the fetch.
            isInfoDisplayed = (pendingContextItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh status for the pending refresh after orientation change.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch that did not come from the notification, so rotation or
        // returning from the notification does not restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle an expandable playlist is loaded from its file, while a plain
        // one is built from the resource arrays right here; while the manager is busy its
        // broadcast delivers the playlist after onStart registers the receiver.
        if (!Audio360340_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360340_track_types, R.array.Audio360340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean force = true;
                if (showingTrackInfo) {
                    force = false;
                } else if (isInfoDisplayed) {
                    force = false;
                }
                // 86,400,000 ms is 24 hours; while the info dialog is showing or a fetch is
                // pending the age limit sent is 0 instead. Example: rotating with dialog 2 open
                // sends 0.
                long maxAgeMillis = force ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays, with the stored modes and the class name as id, and shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio360340/playlist_827744_417767_360340";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio360340_track_files, R.array.Audio360340_track_titles, R.array.Audio360340_track_descriptions, R.array.Audio360340_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept; only a fresh start recomputes whether
            // the playlist can expand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360340_track_types, R.array.Audio360340_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist is already being expanded.
            if (Audio360340_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady passes the real toolbar colours.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text fields and scroll view; OK and cancel reset
            // showingTrackInfo so recreation does not show it again.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the spinner interrupts the running fetch and removes the
                        // dialog so the next request prepares it again; nothing happens when no
                        // task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingContextItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Interrupt fetching metadata
        if (currentTask != null) {
            // cancel(true) interrupts the metadata fetch so it does not report to a destroyed
            // activity.
            currentTask.cancel(true);
            currentTask = null;
        }

        // onSaveInstanceState has already stored the pending item by this point, so clearing it
        // here does not stop a recreated activity from resuming the fetch.
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Views are filled on every show, so text restored after recreation reaches the
            // dialog; each section's heading, line and text are hidden together when its value is
            // empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the track info.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted to run after layout, when the text has a
                                // height to scroll within; only the description section restores
                                // it, so with no description the dialog opens at the top.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            // Preparing dialog 3 starts the fetch for the pending item; after recreation the
            // platform prepares the restored dialog again, so an interrupted fetch starts over.
            final AudioItem trackItem = pendingContextItem;
            if (trackItem != null) {
                // Live streams use StreamMetadataTask unless the uri matches lastBadHtml, in which
                // case empty metadata is shown at once without a network request.
                if (trackItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        pendingContextItem = trackItem;
                        Audio360340LoadListener listener = new Audio360340LoadListener(this, trackItem);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(listener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingContextItem = trackItem;
                    Audio360340InfoCallback completionListener = new Audio360340InfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(completionListener);
                        currentTask = assetTask;
                        try {
                            String assetFilePath = trackItem.uri;
                            String folder = (playlist != null ? playlist.audioFolder : null);
                            // The asset path gets the playlist folder as prefix. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFilePath) });
                        } catch (IOException exception) {
                            // Failing to open the asset clears the pending fetch and still shows
                            // the info dialog through a posted runnable.
                            exception.printStackTrace();
                            // Cancel the pending operation.
                            currentTask = null;
                            pendingContextItem = null;
                            if (handler != null) {
                                // To ensure all dialog events are sent from the UI thread...
                                handler.post(new Audio360340ShowInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are read by
                        // CacheMetadataTask from their uri.
                        CacheMetadataTask remoteTask = new CacheMetadataTask(completionListener);
                        currentTask = remoteTask;
                        remoteTask.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // With no pending item, for example after recreation once the fetch had finished,
                // the leftover progress dialog is removed and the error toast shown.
                if (handler != null) {
                    // To ensure all dialog events are sent from the UI thread...
                    handler.post(new Audio360340ToastRunnable(this));
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as an action with its icon when enabled, and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad request loads the ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set consumed to false, including both shuffle items, are passed on to the
        // superclass after being handled here.
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so the rebuilt list can return to it
            // in refreshPlaylistAdapter.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else
                consumed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
                consumed = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else
                consumed = false;
            break;
        case R.id.share:
            // Get the text for the audio track to include in the status.
            String currentSong = "";
            // The share text prefers the service's now-playing text unless it is no_track, plus
            // the current item's link; without a service track it describes the playlist's current
            // row, and when both are empty it names the app.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    currentSong = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (currentSong.length() > 0) currentSong += " ";
                    currentSong += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentSong = describeTrack(playlist.getCurrentItem());
            }

            if (currentSong.length() == 0) {
                currentSong = getString(R.string.listening_to, AppNameResolver.getName(Audio360340.this, appNameId));
            }

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, currentSong);
            startActivity(share);
            consumed = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            consumed = false;
            break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves scroll position and playlist index whenever the activity leaves the foreground, so
        // later scroll restoration has a value.
        super.onPause();

        // Save the position of the content scroll area.
        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu opens, so the menu agrees with the indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone type set by ensureStoragePermission, and the track
        // comes from pendingTrackPosition; both pending values are cleared whatever the outcome.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart: a playlist last expanded is expanded
        // again, and a saved one is loaded with a 24-hour (86,400,000 ms) age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio360340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the original item for continued load.
        if (pendingContextItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingContextItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred spinner request, the refresh action flag, expandability and the title text
        // are restored at the top of onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; bindRequested prevents a
        // second bind while the first connection is still pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent playIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, Audio360340.this, AudioService.class);
                playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE); // create service
            }
        }

        // Each receiver is registered once per start, guarded by its null field, and onStop
        // unregisters it and nulls the field again.
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter syncFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            syncFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            syncFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            syncFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            syncFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.broadcast.ERROR");
            syncFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, syncFilter);
        }

        // Before the service connects this disables the bar; onServiceConnected calls it again
        // once the service is there.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saves an expandable playlist when hidden, unless the manager is already saving or
            // expanding it.
            if (!Audio360340_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so that bind is
        // released too.
        if (serviceBound || bindRequested) {
            // Unbind from the audio playback service after this activity becomes invisible.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateSeekBar find them again and restore the title from the
        // service on the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner is not restarted by the next menu creation
        // unless expansion is still running.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged; the text colour still goes to
        // applyToolbarColors, where -1 means theme colours.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the main layout, which must contain the recycler, music_controls stub and
        // contentAdLayout views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
