/*
 * Activity screen that lists one playlist of audio tracks, drives playback through a bound
 * AudioService and keeps its controls in step with that service's local broadcasts. The list is
 * either built straight from resource arrays or, when expandable, loaded and expanded by
 * Audio360322_PlaylistManager, whose results reach PlaylistManagerReceiver and are merged into the
 * service so its current track and state carry over. onStart binds the player service and
 * registers the receivers; onStop undoes both and saves an expandable list. Long-press entries set
 * a track as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain, share it, manage cache downloads, or fetch metadata through a progress dialog that leads
 * into an info dialog. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the local and the service playlist.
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

/**
 * Audio list activity that plays the tracks of a playlist through the audio service.
 */
public class Audio360322 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean defaultEnabled = true;

    /**
     * A single reachability checker is shared by all instances of this activity; isParentReachable
     * asks it, with the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityReachability parentChecker = new AndromoActivity.ActivityReachability();
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it, so they hear only broadcasts sent through the same local manager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null, and updateSeekBar
     * copies the service's now-playing text into the title only while it is null, so clearing it
     * is what makes the next seek bar update refresh the title.
     */
    private TextView    trackTitleView;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private SeekBar     seekBar;
    /**
     * Play and pause are looked up lazily; updatePlayPauseButtons keeps exactly one of the two
     * visible at any time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the layout in onCreate and then used without null checks by many handlers, so
     * those paths rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** The AudioItem selected by the user for the Track Info dialog. */
    AudioItem trackInfoItem;
    /**
     * True while the track info dialog is meant to be on screen: set by showTrackInfo, cleared by
     * the dialog's OK button or cancel, and saved across recreation; onPrepareDialog fills the
     * dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's description; onSaveInstanceState reads it from the
     * scroll view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * The list this screen shows, null until built from resources or delivered by the playlist
     * manager. onServiceConnected may swap in the service's own instance when both describe the
     * same playlist, after which changes to it are seen by the service as well.
     */
    private Playlist playlist;

    /**
     * Result of Playlist.isExpandable. When true the list comes from the playlist manager, is
     * saved in onStop and reloaded in onRestart; otherwise it is built straight from the resource
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service clears it,
     * so track 0 is started at most once.
     */
    private boolean autoPlayPending;

    private AudioCacheApi cacheHelper;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // saved instance state keys
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle keys for the refresh spinner state and the expandable flag; onCreate restores them
     * before asking the playlist manager about its state.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog does more than display a spinner: onPrepareDialog starts the metadata
     * fetch for trackInfoItem, and showTrackInfo removes the dialog when the result arrives.
     */
    private static final int DIALOG_PROGRESS = 3;

    // request code for the system "modify settings" screen
    private static final int WRITE_SYSTEM_SETTINGS_PERMISSION_CODE = 50;

    /**
     * Despite the name, this only checks that the service exists and holds the same playlist as
     * this screen; playback state is not consulted. The service receiver, the seek bar and the
     * previous and next buttons are all gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected String getActivityTitleForAnalytics()
        { return getString(R.string.Audio360322_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
        { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    // the saved playlist mode
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // the saved repeat mode
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // the static key for saving scroll position
    private static final String listIndexKey = "listIndex";

    // the static key for saving playback state
    private static final String playerStateKey = "playerState";

    // the static key for saving the current track
    private static final String currentTrackKey = "currentTrack";

    // The type of player requested.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    // Pending settings values requiring permission checks.
    private int pendingRequestCode = -1;
    /**
     * The ringtone request waiting for a permission answer: the code is 1, 2 or 3 and the index a
     * playlist position, with -1 meaning nothing pending. Both must outlive the settings screen
     * and the permission prompt, which report back through separate callbacks.
     */
    private int pendingTrackIndex = -1;

    // the audio service object
    private AudioService audioService;

    // the audio cache service object
    private AudioCacheService audioCacheService;

    // a flag indicating whether we're bound to the player service
    private boolean serviceBound = false;

    // a flag indicating we're in the process of binding to the player service
    private boolean serviceBinding = false;

    // a flag indicating we're bound to the audio cache service
    private boolean cacheBound;

    /**
     * Tints for active and inactive controls. applyThemeColors, run at the end of onCreate and
     * again from onToolbarSwatchReady, replaces both, and the shuffle and repeat indicators choose
     * between them by mode.
     */
    private int defaultColor = 0xdfffffff;
    private int alternateColor = 0xdfffffff;

    private int toolbarColor;
    /**
     * String resource id of the app label, resolved in onCreate while still -1 and used for the
     * share text when a track yields none.
     */
    int appNameId = -1;

    /**
     * Each flag gates one context menu entry and its handler; the ringtone entry also requires
     * hasPhoneRadio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * priority over autoPlayPending and is reset to -1 once looked at, whether or not the service
     * state allowed playback.
     */
    private int autoPlayTrackIndex = -1;

    private boolean blinkState = false;

    /**
     * Created with the activity, so the runnables posted to it from showTrackInfo and
     * onPrepareDialog run on the thread the activity was constructed on, the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Cache sync task; onStop cancels it so it cannot report back into a stopped activity.
     */
    private PlaylistCacheTask syncTask;
    private View trackInfoView;

    /**
     * Refresh item of the options menu, or null before the menu exists or after needRefresh
     * removed it. updateRefreshAction treats null as a sign that the spinner must wait for
     * onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was wanted before the menu existed; onCreateOptionsMenu then
     * expands it, and hideRefreshAction clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefresh;

    // Toggles the visibility of the current play position text.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);

                // The flag is flipped after use, so a run that finds it false hides the text and
                // the following run shows it.
                blinkState = !blinkState;
            }
        }
    });

    // The runnable for updating the audio service seek bar.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Without a service there is no position to show, and returning here also ends the
            // one-second loop.
            if (audioService == null) return;
            if (seekBar != null) {
                // A position of -1 means the service has none; the text then reads 0:00.
                int newPosition = audioService.getCurrentPosition();
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    String time = TimeFormatter.format(newPosition);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service reports
                // playing, so pausing or stopping ends the loop. onStop nulls seekBar, which also
                // ends it at the next run.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Audio Service Connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection the seek bar is sized, the service's playlist is reconciled with this
        // screen's, any pending auto play is started and the mode indicators are refreshed. Auto
        // play is decided here as well as in refreshPlaylistView because either the service or the
        // playlist may be ready last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder
            // and get the AudioService instance.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            // Set before the calls below, since playTrack binds again whenever this flag is false.
            serviceBound = true;

            // Set the seekbar maximum.
            updateSeekBar();

            // A service already paused when the screen connects starts the blinking time display
            // at once, so the screen matches it without waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If needed, update the audio service playlist.
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is simply replaced by this one. The same
                // playlist is adopted instead, so the service's current track and order stay in
                // effect and both sides share one object. Any other playlist is left untouched
                // here.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the playlist held by the audio service.
                    playlist = servicePlaylist;
                    // playlistOffset goes to 0 and auto resume is turned off whenever the activity
                    // hands over or adopts a list, as playTrack and the play button also do.
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    // The adapter may still hold the screen's previous instance, so it is pointed
                    // at the adopted one to show the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit AutoPlayTrack index wins over the plain auto play flag. Both are
                // cleared so refreshPlaylistView does not start playback a second time when the
                // playlist loads.
                // As when the playlist loads, playback starts only when the service is stopped,
                // or paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, a launch with AutoPlayTrack 3 while the service is stopped plays
                // track 3; the same launch while the service is playing only clears the request.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    // Clear the auto play flag so we don't attempt
                    // to auto play again when the playlist loads.
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (mayAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Set the shuffle and repeat mode images.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    // Audio Cache Service Connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder
            // and get the AudioCacheService instance.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it.
            cacheBound = true;

            // Choose the cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio360322_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { cacheBound = false; cacheHelper = null; }
    };

    // Audio Cache Service Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every intent is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Records the request as pending, then starts the ringtone service at once if storage write
     * permission is held, or asks for it. When a rationale is due a confirm dialog comes first;
     * its OK asks the system and its other buttons or dismissal drop the request.
     * onRequestPermissionsResult finishes the job with the stored track index.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex)
    {
        // Stored before the check, because the permission result callback receives only the
        // request code and reads the track index from here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission, should we explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio360322.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any button other than OK drops the pending request, so a
                                    // later permission answer cannot act on it.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                // Returning leaves the pending request in place for onRequestPermissionsResult if
                // the user goes on to accept.
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // We already have permission, do the work.
        switch (requestCode)
        {
            // Request codes match the context menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm sound. Any other code does nothing but still clears the pending values below.
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid item, not a live stream,
     * and for ringtones a phone radio. Each failure shows a toast and stops; only when all pass is
     * SetRingtoneService started with the item, the playlist's audio folder and the ringtone type.
     */
    private void startSetRingtoneService(int trackIndex, int type)
    {
        // The literal equals Environment.MEDIA_MOUNTED, so any other storage state falls through
        // to the no-external-storage toast at the end.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
                return;
            }

            AudioItem item = null;
            // An out-of-range index leaves item null and reaches the same error toast as a missing
            // item.
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }

            // getSetTypeLabel names the destination in the message, for example the notification
            // sound label for TYPE_NOTIFICATION.
            if (item.type.isLiveStream())
            {
                // Live streams can't be saved as a ringtone.
                final String message = getString(R.string.unable_to_set_live_stream,
                    getSetTypeLabel(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs a phone radio; notification and alarm sounds are still
            // allowed without one.
            if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }

        final String message = getString(R.string.unable_to_set_no_external_storage,
            getSetTypeLabel(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes a request started by checkPermissionAndSetRingtone. Codes 1 to 3 start the ringtone
     * service for the stored track only when the first result is a grant; other codes go to the
     * superclass. The pending pair is cleared afterwards in every case, so a repeated answer
     * cannot reuse it.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type)
    {
        int setTypeLabelResId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                setTypeLabelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                setTypeLabelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                setTypeLabelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(setTypeLabelResId);
    }

    // Ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both actions are matched, but neither changes anything on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to update once the ringtone has been set.
            }
            else if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported to the user.
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist Manager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results: a load or an expansion swaps in the new list
         * with the saved modes and merges it into the service, a failed load starts an expansion,
         * and an expansion error hides the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // We're going to want to update the audio service
                // if it's already playing this playlist.
                boolean resetAudioService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from preferences before the new list is adopted, so the saved
                // shuffle and repeat choices override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static slot rather than the intent; null
                // keeps the current playlist.
                Playlist loadedPlaylist = Audio360322_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // resetAudioService was computed above against the previous playlist, before
                    // this assignment; after it the test would compare against the new list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeServicePlaylist carries the service's current track and state into the
                    // new list before the view is refreshed, so the view shows the service's
                    // current index.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved straight back through the manager; the expanded
                    // branch relies instead on SAVE_AFTER_EXPANDING, set by expandPlaylist.
                    savePlaylist();
                    if (resetAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateSeekBar();
                    // Blinking restarts when the service is paused on this playlist, matching what
                    // onServiceConnected does on first connection.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so one is built by expansion instead, which
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // We're going to want to update the audio service
                // if it's already playing this playlist.
                boolean resetAudioService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio360322_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // As in the loaded branch, resetAudioService was taken against the previous
                    // list before this assignment.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    // Update the list view.
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (resetAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                // Runs whether or not a list came back, so the spinner started by expandPlaylist
                // stops in either case.
                hideRefreshAction();
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was saved on background service
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Playlist loading error
                String statusText = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING has a visible effect.
                    switch (PlaylistStatus.valueOf(statusText))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when the service plays the same list.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service holds a list unequal
        // to this one but of the same playlist, the new list's current index is taken from the
        // service's current track. The service's playback state is copied whenever it has a list,
        // and unless that list is a different playlist, the new list is handed over with offset 0.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The comparison uses the playlist field rather than the argument; both callers
                // assign the field to the new list first, so here they are the same object.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service is left untouched and the new list is
                    // not handed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // If the service list's index still points at the service's current item, that
                    // position is used for the new list as it is. Otherwise the current item is
                    // looked up in the new list, first by equality and then by uri, for example
                    // finding it at position 5; -1 follows when there is no current item or it is
                    // absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else index = -1;
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied so the new list carries the service's playback state, which
                // savePlaylistPosition later stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /** Returns false only when the device reports no phone radio. */
    private boolean hasPhoneRadio()
    {
        // Without a TelephonyManager the device is assumed to have a radio, so only a reported
        // PHONE_TYPE_NONE disables ringtones.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
            return true;

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the four resource arrays. The
        // builder's output goes into the manager's static slot before the service starts, and the
        // receiver handles the PLAYLIST_EXPANDED or ERROR broadcast that follows.
        final Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio360322_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio360322/playlist_827744_417767_360322";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // Must come before startService, since the manager reads this slot to know what to expand.
        Audio360322_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio360322_track_files);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio360322_track_titles);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio360322_track_descriptions);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio360322_track_types);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360322_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch makes no savePlaylist call of
        // its own.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner, or remembers to show it once the menu exists.
        updateRefreshAction();
    }

    /**
     * Synchronizes the cache state of the playlist items with the audio cache service.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio360322 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns true when any cache flag or state was changed, which onPostExecute turns
            // into a list redraw.
            boolean needsSaved = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cached files count as usable only on Wi-Fi, while queued downloads may start on
                // any connection, so off Wi-Fi every item flagged as cached is unflagged below.
                boolean canUseCache = NetworkState.isWifiConnected();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean sameAsCurrent = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service plays another playlist, sameAsCurrent is false, so PLAYING
                    // or STREAMING rows are reset to STOPPED and the mirroring step below is
                    // skipped.
                    AudioItem currentItem = sameAsCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached item whose file is missing, or any cached item off
                                // Wi-Fi, loses its cached flag. A downloaded but unflagged item
                                // gains the flag when its file is usable, otherwise it falls back
                                // to state NONE.
                                if (cacheItem.cached)
                                {
                                    // The cached file must still be usable.
                                    if (!(canUseCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        needsSaved = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    needsSaved = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued remote items start downloading when any network is up;
                                // live streams are not downloaded this way.
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the downloads of queued items.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) &&
                                    (!sameAsCurrent || !itemIsPlaying))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsSaved = true;
                                }
                            }

                            // Mirror the playback state of the current item.
                            if (sameAsCurrent && itemIsPlaying)
                            {
                                // For the row the service is on, the cache state mirrors playback:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and no
                                // change in any other state, which the continue skips.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                needsSaved = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the cached-file checks run; playback states
                    // are left as they are.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!(canUseCache && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        needsSaved = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    needsSaved = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needsSaved);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean dataChanged = (Boolean)resultObject;

            // A cancelled task, an unchanged result or a missing list view leaves the rows as they
            // are.
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise the cache service turns
     * the name into a full path, which is checked on disk.
     */
    private boolean cacheFileExists(String filePath)
    {
        return audioCacheService != null &&
            filePath != null &&
            filePath.length() > 0 &&
            new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Playlist Item Context Menu (on long-click)
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // Each entry's group id says what it does and its item id carries the track position,
        // which onContextItemSelected reads back. Invalid positions get no entries at all.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem item = playlist.getItem(id);

            if (item == null)
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else
            {
                // The track info entry, group 6, is offered only when the item exists.
                menu.setHeaderTitle(item.title);

                // Allow the user to view track details.
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // Playlist Item context menu (on long-click)
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set by onCreateItemContextMenu; -1 marks an entry that
        // is not a track entry and goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        AudioItem selectedItem;

        // Track info
        if (groupId == 6)
        {
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog then
            // starts the metadata fetch, and showTrackInfo later replaces the spinner with the
            // info dialog.
            if (playlist != null)
            {
                selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null)
                {
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 share one route: with system-settings write access the storage
            // permission check runs at once, otherwise the user is first sent to the settings
            // screen, and onActivityResult resumes the same request code and track.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionAndSetRingtone(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                return true;

            case 4:
            {
                if (shareEnabled)
                {
                    // The share text comes from the chosen track, with the app name used when that
                    // text is empty; a missing playlist or item shows a toast and no share sheet.
                    Intent shareIntent = null;

                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem == null)
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                        else
                        {
                            String shareString = buildNowPlayingText(selectedItem);
                            if (shareString.length() == 0)
                            {
                                final String appName = AppNameResolver.getName(this, appNameId);
                                shareString = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            }

            // Download the track and play it when done.
            case 11:
            {
                // Group 11 downloads a remote, non-live track and plays it when done. The play
                // intent carries the track index, player type 0, playlist id, manager prefix,
                // title and a PendingIntent that loads the saved playlist file.
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own fresh request code from
                        // RequestCodes. This keeps the play intent and the load intent
                        // from replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio360322_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", title);

                        Intent loadIntent = Audio360322_PlaylistManager.createLoadIntent(this,
                            "Audio360322_playlist.json");
                        playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent ends the action with a toast and no download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with the same uri and autoplay PendingIntent starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                            startService(downloadIntent);
                        }
                        // Unlike most cases this one breaks, so the analytics lines after the
                        // switch run.
                        break;
                    }
                }
                return true;
            }

            // Download the track.
            case 12:
            {
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        // Group 12 only queues the download; the fallback intent sends AUTOPLAY
                        // false, so nothing plays when it finishes.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // Cancel the download.
            case 13:
            {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true;
            }

            // Play the track.
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track through playTrack, then reach the
                // analytics lines after the switch.
                playTrack(trackIndex);
                break;

            // Pause the track.
            case 16:
            {
                // Pause and stop are sent only when the service holds this playlist and the chosen
                // row is its current track; other rows are ignored.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Stop the track.
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Restart the track.
            case 18:
            {
                // For the current track of the playing list the service seeks to 0 and the cached
                // progress is reset; for any other track only the cached progress is reset, which
                // needs the cache service. The rows are redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playlistOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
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
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Delete the cached file.
            case 19:
            {
                // Deletion goes through the bound cache service when there is one, otherwise
                // through a DELETE intent to the cache service.
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only after the break of group 11 or of groups 14 and 15; every other case has
        // already returned.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Records the request as pending and asks the user to open the system write-settings screen
     * for this package. The answer returns through onActivityResult with
     * WRITE_SYSTEM_SETTINGS_PERMISSION_CODE; any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The action string equals Settings.ACTION_MANAGE_WRITE_SETTINGS, and
                            // the package uri opens that screen for this app.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
                            startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_PERMISSION_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
           new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              // Add action buttons
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted the pending request goes
        // on to the storage permission check, otherwise it is dropped.
        if (requestCode == WRITE_SYSTEM_SETTINGS_PERMISSION_CODE)
        {
            if (canWriteSettings())
            {
                // Both values must be set; a cleared pair means the request was already abandoned.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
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

    /**
     * This method is invoked when the toolbar colors are ready.
     * @param toolbarColorIn The toolbar color (RGBA).
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorIn, int textColor)
    {
        // -1 signals that no toolbar color was found; the controls' background then stays as it
        // was, while the text colors are still applied.
        if (toolbarColorIn != -1)
        {
            toolbarColor = toolbarColorIn;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor)
    {
        // A text color of -1 falls back to the toolbar theme's text color, and if that attribute
        // does not resolve, defaultColor keeps its previous value. The alternate color starts
        // equal to the default and becomes the theme's inactive variant when the theme resolves.
        if (textColor == -1)
        {
            // If we weren't able to retrieve a text color value, fall back on the theme.
            final int textColorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColorResId != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, textColorResId));
            }
        }
        else
        {
            defaultColor = textColor;
        }
        alternateColor = defaultColor;

        // Lookup the alternate text color.
        final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            alternateColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, resId), defaultColor);
        }

        // Playback buttons, title and both times take the default color; the shuffle and repeat
        // indicators start in the alternate color until updateModeIndicators tints them by mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        // Set the track title color.
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(defaultColor);

        // Set the time indicator color.
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(defaultColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(defaultColor);
    }

    // saved dialog key
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // saved dialog properties
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Holds the item whose metadata was still being fetched at save time; onCreate treats its
     * presence like an open dialog.
     */
    private static final String GET_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // track properties shown in the track info dialog
    volatile String lastBadHtml;
    /**
     * Texts of the track info dialog; an empty or null value hides its row, and all are saved with
     * the instance state so the dialog can be rebuilt after recreation.
     */
    String       trackInfoArtist;
    String       trackInfoAlbum;
    String       trackInfoShoutcast;
    String       trackInfoYear;
    String       trackInfoDescription;
    String       trackInfoTitle;

    /**
     * The running metadata fetch, or null. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared once results are shown.
     */
    MetadataTask trackInfoTask;

    /**
     * Receives the fetched metadata. The task and pending item are cleared at once so a state save
     * no longer records a fetch in progress; the dialog texts are then set on the handler's
     * thread, the spinner removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadataIn)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // A null result or the shared empty instance, compared by identity, shows only
                    // the track title and no listener block.
                    if (trackMetadataIn == null || trackMetadataIn == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String delim = System.getProperty("line.separator");

                        // The song title goes under the track title after a blank line; for
                        // example a track titled Radio with song Intro becomes Radio, two line
                        // separators, then Intro.
                        if (trackMetadataIn.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delim + delim + trackMetadataIn.getSongTitle();
                        else trackInfoTitle = item.title;

                        // A non-zero status selects the online label.
                        String statusString = getString(
                            trackMetadataIn.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines in fixed order: status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast =
                            statusString + delim +
                                getString(R.string.metadata_current_listeners,
                                    trackMetadataIn.currentListeners, trackMetadataIn.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, trackMetadataIn.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, trackMetadataIn.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, trackMetadataIn.bitrate);
                    }

                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three rows for metadata shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for null or for a value equal to lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isDifferentFromLastBad(String htmlOrUri)
    {
        return htmlOrUri != null && !htmlOrUri.equals(lastBadHtml);
    }

    // The three helpers below run from Audio360322InfoCallback and Audio360322ShowInfoRunnable
    // around showDialog(2).
    void printTrackInfoDebugMessages() {
        // The answered request is logged and cleared, as showTrackInfo does, so a state save no
        // longer stores it as pending.
        if (trackInfoItem != null) {
            Log.d("Audio360322", "Track info ready for " + trackInfoItem.uri);
        }
        trackInfoItem = null;
        trackInfoTask = null;
    }

    /**
     * Resets the saved scroll offset so the next track info dialog opens at the top of its
     * description.
     */
    void initTrackInfo() {
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoDialog() {
        // An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
        removeDialog(DIALOG_TRACK_INFO);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and only switches to the active color; SEQUENTIAL and
        // any other mode restore the shuffle icon in the inactive color.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            // Update the image/color to match the setting change.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets both the PLAYLIST_MODE preference and the shuffle mode on the
     * service's and the local playlist.
     *
     * @param shuffleMode the ShuffleMode to switch the playlist to
     * @param message an optional message to display when complete as a Toast
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local list reorders itself when shuffle is switched on. The service's list gets the
        // same mode but is reshuffled only when its order does not already match the local list's.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // only shuffle the service playlist if it differs from the local one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.matchesOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // ShuffleMode.valueOf never returns null and throws for an unknown stored name, so the
        // fallback chain below runs only when no preferences object is available.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and any unknown mode show the plain repeat icon in the inactive color, ONE_TRACK
        // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            // Update the image/color to match the setting change.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(alternateColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the REPEAT_MODE preference and the repeat mode.
     *
     * @param repeatMode the RepeatMode to switch the playlist to
     * @param message an optional message to display when complete as a Toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through setRepeatMode while the local list only gets its field set;
        // the preference is then committed so getRepeatMode returns the new value.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same rule as getShuffleMode: the stored name wins with OFF as default, and the playlist
        // and service are consulted only without preferences.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void updateModeIndicators()
    {
        // Both read the saved preferences, so the indicators show the stored modes even before a
        // playlist exists.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getPrefs()
    {
        // The modes live in this named file, while the list position uses getPreferences, whose
        // file is tied to the activity class.
        return getSharedPreferences(
            "com.fo4.fifaonline4soundtrack.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Shows the given message in the Toast view, if the message is not null and not empty.
     *
     * @param message the message to show
     */
    private void showToast(String message)
    {
        // The Toast is created once with empty text and then reused, so quick messages replace
        // each other instead of piling up.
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

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is stored as 0, which refreshPlaylistView later scrolls to.
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(listIndexKey, listIndex);
                    // Player state and current index are stored only when a playlist exists; the
                    // scroll index is stored regardless.
                    if (playlist != null)
                    {
                        prefsEditor.putString(playerStateKey,
                            playlist.playerState.name());
                        prefsEditor.putInt(currentTrackKey,
                            playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up once and cached; when the view is absent the call does nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    @Override
    protected void setContentView()
        { setContentView(R.layout.audio_main); }

    /**
     * This method is called when an AudioItem in the list is clicked,
     * playing the track.
     *
     * @param position the position clicked
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex)
    {
        // The index is set before the service is involved, so without a service or an adapter item
        // the click still moves the list's current track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the selected item.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, which reads the list it was last given; a null adapter
        // or item means nothing is sent to the service.
        final AudioItem item =
            adapter == null ? null : (AudioItem)adapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            // Update the service with the current playlist.
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoResume(false);

            // The play intent carries only the index; the service reads the list set just above.
            Intent mediaServiceIntent = new Intent(audioService.getActionPlay(),
                null, this, audioService.getClass());
            mediaServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);

            startService(mediaServiceIntent);

            // Clearing the cached title view makes the next updateSeekBar write the service's
            // now-playing text into the title.
            trackTitleView = null;

            // If not bound yet, the same play intent is used to bind and onServiceConnected later
            // updates the seek bar; when bound, the bar is updated right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(mediaServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    private void setTrackTitle(String titleText)
    {
        // Stored first so the text is kept and saved even when the title view is absent.
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, decides auto play, then
     * either asks the playlist manager for the list or builds it from resources. Binding and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360322_activity_title);

        // The controls stub is inflated once; with NO_ID the inflated root keeps the id from its
        // own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Add the track manipulation button handlers.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler view, which is used here and by many handlers
        // without a null check. setHasFixedSize tells RecyclerView that adapter changes do not
        // alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNameResolver.getLabelRes(this);

        boolean showTrackInfo = false;
        // The restored dialog fields also decide below how old a stored playlist may be; an open
        // or pending track info dialog forces age 0.
        if (savedInstanceState != null)
        {
            // Restore the dialog state.
            showTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GET_TRACK_INFO);
            // An item saved while its metadata was still loading counts the same as an open
            // dialog.
            if (trackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The last title shown is written back into the title view, and setTrackTitle stores
            // it again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // progressWhenReady comes back so onCreateOptionsMenu can show the spinner of an
            // expansion still running.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is set only for a fresh launch not started from a notification; an
        // AutoPlayTrack extra is honoured in either case.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is idle the list is loaded or built now; while it is busy, its
        // broadcasts deliver the list to the receiver.
        if (!Audio360322_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable decides which path is taken. The same answer is stored as
            // playlistExpandable, which later decides saving in onStop and reloading in onRestart.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio360322_track_types, R.array.Audio360322_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Reload right away while the track info dialog is involved, else allow a day-old playlist.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built from the four resource arrays with the saved
                // modes and shown at once. The service is not bound yet, so auto play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio360322/playlist_827744_417767_360322";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio360322_track_files,
                    R.array.Audio360322_track_titles,
                    R.array.Audio360322_track_descriptions,
                    R.array.Audio360322_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a recreated activity the saved flags are kept. Only a fresh launch asks
            // Playlist.isExpandable again while the manager is busy.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio360322_track_types, R.array.Audio360322_track_files);
            // A running expansion shows the spinner now, or schedules it for when the menu exists.
            if (Audio360322_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Set the audio volume to the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when a default display is returned.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Use the theme colors until the toolbar colors are ready.
        applyThemeColors(-1);
    }

    /**
     * Loads a deferred ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled and the pending item and service reference are dropped
        // before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Create the track info and the progress dialogs.
     *
     * @param id the dialog id
     *
     * @return the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two dialogs; their content is filled in onPrepareDialog each time they are
        // shown.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Both OK and cancel clear the flag, so a later state save does not
                            // reopen the dialog.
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
                    });

                dialog = builder.create();
            }
            break;

            case DIALOG_PROGRESS:
            {
                ProgressDialog cancelDialog = new ProgressDialog(this);
                cancelDialog.setMessage(getString(R.string.getting_track_info));
                cancelDialog.setIndeterminate(true);
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running fetch is stopped here; its pending item is cleared and
                        // the spinner removed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = cancelDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when a Dialog is ready to be shown: fills in the track info dialog,
     * or starts fetching the track info while the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog the saved texts go into its rows. For the progress dialog the
        // metadata fetch for trackInfoItem starts here, chosen by track kind, so every
        // showDialog(DIALOG_PROGRESS) triggers one.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each of the five sections follows one rule: a non-empty value shows heading,
                // divider and text, anything else hides all three.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView authorView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (authorView != null)
                        {
                            authorView.setText(trackInfoArtist);
                            authorView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (authorView != null)
                            authorView.setVisibility(View.GONE);
                    }

                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; before layout there is no height to scroll within.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
            {
                // Three routes: live streams use StreamMetadataTask unless the uri equals
                // lastBadHtml, assets use AssetMetadataTask on an opened file descriptor, and
                // everything else uses CacheMetadataTask. Each route returns early; with no item a
                // toast runnable is posted instead.
                final AudioItem trackInfoItemIn = trackInfoItem;
                if (trackInfoItemIn != null)
                {
                    if (trackInfoItemIn.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(trackInfoItemIn.uri))
                        {
                            trackInfoItem = trackInfoItemIn;

                            // Create a getting metadata callback.
                            Audio360322LoadListener callback = new Audio360322LoadListener(this, trackInfoItemIn);

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItemIn.uri});
                            return;
                        }

                        // A uri equal to lastBadHtml skips the fetch and shows the dialog with
                        // empty metadata.
                        showTrackInfo(trackInfoItemIn, TrackMetadata.empty());
                        return;
                    }

                    trackInfoItem = trackInfoItemIn;

                    // Create a getting metadata callback.
                    Audio360322InfoCallback callback = new Audio360322InfoCallback(this, trackInfoItemIn);

                    if (trackInfoItemIn.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        trackInfoTask = task;

                        try
                        {
                            String path, trackPath = trackInfoItemIn.uri;
                            // With no folder or an empty one the track path is used as is;
                            // otherwise, for example, folder music and track a.mp3 give
                            // music/a.mp3.
                            String folder = (playlist != null ? playlist.audioFolder : null);
                            // Assets of a playlist live in its folder, if it has one.
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + trackPath;
                            else path = trackPath;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException ioe)
                        {
                            // On failure the dialog still opens, showing only the track title and
                            // description.
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Audio360322ShowInfoRunnable(this, trackInfoItemIn));
                            return;
                        }
                    }

                    CacheMetadataTask task = new CacheMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{trackInfoItemIn.uri});
                    return;
                }

                if (uiHandler != null)
                    uiHandler.post(new Audio360322ToastRunnable(this));
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The refresh item is kept only while needRefresh holds, and its spinner is expanded now
        // if it was requested before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item in the action bar, if enabled.
        if (shareMenuEnabled)
        {
            // When shareMenuEnabled, the share item is pinned to the action bar with an icon;
            // otherwise it is removed.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the superclass overload with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        // Check marks follow the stored modes: SEQUENTIAL checks shuffle off and any other mode
        // shuffle on; ONE_TRACK and ALL_TRACKS check their items and any other repeat mode checks
        // repeat off.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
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
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is invoked when an options menu item is selected.
     *
     * @param item the MenuItem that was selected
     *
     * @return true when the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items and for repeat items without a playlist, so
        // those also reach the superclass.
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshPlaylistView can scroll back
            // to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String shareString = "";
                    // With a track loaded in the service, the share text is built from its
                    // now-playing text and link; otherwise the local list's current item is used,
                    // and empty text falls back to the app name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        final String currentTitle = audioService.getNowPlayingText();

                        // The service's no_track text is not shared as a title.
                        if (currentTitle != null &&
                            currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                        {
                            shareString = getString(R.string.listening_to, currentTitle);
                        }

                        // Add the address of a remote item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasLink())
                        {
                            if (shareString.length() > 0)
                                shareString += " ";
                            shareString += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareString = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (shareString.length() == 0)
                    {
                        final String appName = AppNameResolver.getName(this, appNameId);
                        shareString = getString(R.string.listening_to, appName);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                    startActivity(shareIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent mediaServiceIntent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                    startService(mediaServiceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text inside the listening_to string. A titled item gives its title plus
        // artist, album and year in brackets, comma separated; for example title T with album B
        // and no artist gives T (B), and a link adds a space and the uri. An untitled item uses
        // its uri, a null item an empty value.
        String value = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String arist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = arist != null && arist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String nowPlayingText = item.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += arist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else
                    {
                        if (hasYear)
                            nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasLink())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }

                value = nowPlayingText;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    value = item.uri;
            }
        }

        return getString(R.string.listening_to, value);
    }

    /**
     * Left empty, so leaving the app through the home key starts nothing from this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles the clicks on the music control buttons.
     *
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view)
    {
        // Handles the control buttons. Play, pause and stop act only with a service; previous and
        // next go through the service when it holds this playlist and otherwise move the local
        // list.
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Update the service with the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;

                    Intent mediaServiceIntent = new Intent(audioService.getActionPlay(),
                        null, Audio360322.this, audioService.getClass());
                    // With no list the intent asks for index 0.
                    int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                    mediaServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", trackIndex);
                    mediaServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);

                    startService(mediaServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent mediaServiceIntent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                    startService(mediaServiceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent mediaServiceIntent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                    startService(mediaServiceIntent);
                }
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                {
                    Intent mediaServiceIntent = new Intent(audioService.getActionPrevious(),
                        null, this, audioService.getClass());
                    startService(mediaServiceIntent);
                }
                else if (playlist != null)
                {
                    // Without the service on this list, only the local current index moves and the
                    // rows are redrawn; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    Intent mediaServiceIntent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                    startService(mediaServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                break;

            // The shuffle and repeat buttons cycle through their states on click.
            case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                    final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

            case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart()
    {
        // Binds the player service and registers the three receivers, each only when not already
        // done, so the matching teardown in onStop stays balanced.
        super.onStart();

        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first is still pending; onStop clears
        // both flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding uses the START action; the playlist hand-over happens in onServiceConnected.
            Intent mediaServiceIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START",
                null, Audio360322.this, AudioService.class);
            mediaServiceIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
            bindService(mediaServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            // Register audio service events.
            filter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
            filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
            filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
            filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // If the service has not connected yet the bar is disabled until onServiceConnected
        // updates it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio360322_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even when binding was only started, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled, which is what lets onStart register fresh ones.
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

        // Set other local references to null.
        trackTitleView = null;
        // Dropping the seek bar ends the progress loop at its next run; both fields are looked up
        // again later.
        seekBar = null;
        // The refresh spinner is collapsed and its pending flag cleared.
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's stored status decides: EXPANDED triggers a new
        // expansion, SAVED reloads a stored list with a limit of 86400000 ms, one day, and other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio360322_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Saves the dialog and refresh state of the activity.
     *
     * @param outState the Bundle to store data
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what is needed to rebuild the track info dialog and the refresh state; the
        // playlist itself is not stored here.
        super.onSaveInstanceState(outState);

        // A pending fetch item is stored so onCreate restarts the flow; showTrackInfo clears it
        // once results arrive.
        if (trackInfoItem != null)
            outState.putParcelable(GET_TRACK_INFO, trackInfoItem);

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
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
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track in preferences for
        // refreshPlaylistView.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Lower-cases the literal and appends _event, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the item exists; when it does not,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Pause is shown and play hidden only when the caller says the player is active and the
     * service holds this playlist; any other case shows play.
     */
    private void updatePlayPauseButtons(boolean playerActive)
    {
        final boolean isPlaying = playerActive && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Acts only when the time view exists, and then forces it visible so a blink stopped in
        // its hidden phase does not leave it blank.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and shows 0:00; used when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Synchronizes the current position of the service with the SeekBar.
     */
    private void updateSeekBar()
    {
        // The bar is looked up afresh on every call because onStop nulls the field. It is disabled
        // unless the service holds this playlist; with a track, its range becomes the service
        // duration and the times and the progress loop are started.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range is the service's duration, and progress uses the same units
                    // as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when its view was cleared, as playTrack and
                    // onStop do.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the current position.
                    int position = audioService.getCurrentPosition();
                    String elapsedTime;

                    // -1 from the service means no position; the bar and text then show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        elapsedTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        elapsedTime = "0:00";
                    }

                    setCurrentTimeText(elapsedTime);

                    // A duration of -1 shows as 0:00 in the total time.
                    int durationMilliseconds = audioService.getDuration();
                    String durationTime = durationMilliseconds != -1
                        ? TimeFormatter.format(durationMilliseconds)
                        : "0:00";

                    setTotalTimeText(durationTime);

                    // Initiate the periodic progress update if we're playing.
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop, which keeps itself going while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. User drags seek the service only while
                // it holds this playlist, but the time text follows the thumb regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            // Update the progress time.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Passes the list to the manager through its static slot, which must be set before the service
     * starts, and names the JSON file to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.action.SAVE",
            null, this, Audio360322_PlaylistManager.class);

        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360322_playlist.json");

        Audio360322_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the named JSON file with maxAgeMilliseconds as its MAX_AGE extra;
     * onCreate passes 0 when the track info dialog is involved and 86400000 otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360322.PlaylistManager.action.LOAD",
            null, this, Audio360322_PlaylistManager.class);

        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360322_playlist.json");
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current list, then scrolls
     * to the saved position and starts any pending auto play if the service is present. Without a
     * list view it does nothing.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio360322));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the index saved by savePlaylistPosition, 0 when none was saved.
        if (prefs != null)
        {
            int listIndex = prefs.getInt(listIndexKey, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start the requested track once the playlist is shown.
        if (playlist != null && audioService != null)
        {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist. Either way the request is used up.
            if (autoPlayTrackIndex >= 0)
            {
                // For example, when the service is paused on another playlist the requested track
                // starts; when it is paused on this one the request is dropped and the paused
                // track stays.
                boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !hasSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean hasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !hasSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else return;

            // Reached after either auto play branch, so auto play is attempted at most once per
            // launch.
            autoPlayPending = false;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Reacts to the audio service's broadcasts about state, position, now-playing text and errors,
     * but only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts while the service is on another playlist are ignored entirely, errors
            // included.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra =
                    intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateExtra))
                {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Stopped resets the bar; Playing resyncs it; Paused starts blinking. The rows
                    // are redrawn after any state.
                    case Preparing:
                        // Update the track title view with the current track.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the track name, unless no track is playing.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is cleared on stop unless it already reads no_track.
                            setTrackTitle("");
                        }
                        break;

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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0; nothing changes while the bar is detached.
                if (seekBar != null)
                {
                    // Update the seek bar and progress time.
                    int position =
                        intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a real title arriving while stopped is blanked when
                // the current title is not no_track, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update.
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a null message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
}
