/*
 * Shows one playlist of audio tracks and drives playback through a bound audio service, sending
 * each command as a startService intent built from the action strings the service reports. The
 * playlist is either built straight from resource arrays or loaded and expanded by a separate
 * playlist manager service. The manager hands playlists over through a static
 * setLastPlaylist/getLastPlaylist slot and announces results by local broadcast, which
 * PlaylistManagerReceiver installs and reconciles with the playlist the service already holds.
 * onStart binds the service and registers the receivers, and onStop undoes both, so playback
 * broadcasts only update the seek bar, title and buttons between those calls. Repeat and shuffle
 * modes live in a shared preferences file and are pushed to both the local and the service
 * playlist, while context-menu group ids route to ringtone setting behind permission steps,
 * sharing, cache downloads and a track-info dialog fed by background metadata tasks.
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

import com.fo4.fifaonline4soundtrack.Playlist.RepeatMode;
import com.fo4.fifaonline4soundtrack.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity to the PlaylistAdapter for those roles.
 */
public class Audio360321  extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{

    private static boolean enabled = true;

    /**
     * Label resource of the app, resolved in onCreate the first time it is still -1, and used to
     * build the fallback "listening to" share text when a track yields nothing to share.
     */
    int appNameId = -1;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) kept while the user passes through
     * the write-settings screen or the storage permission prompt; -1 means no request is waiting,
     * and the value is reset once the request ends or is declined.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; paired with pendingRequestCode
     * and cleared together with it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    /**
     * ARGB tint for the play, pause, skip and time views; 0xdf in the top byte keeps it slightly
     * translucent. applyThemeColors replaces it from the toolbar theme or the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; an active mode uses
     * controlColor instead so the two states look different.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and unbind or disconnect; audioService may still hold a
     * reference after this turns false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so a second onStart does not bind again while the
     * connection is pending, and so onStop still unbinds a connection that has not completed.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags gate both the context-menu entries that onCreateItemContextMenu adds and
     * the handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity on the main thread, so work posted to it from the metadata
     * callbacks runs on the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist shown in the list; replaced by a loaded or expanded playlist, or by the service's
     * own instance when both describe the same playlist, so that index and state changes are seen
     * by both sides.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheManager;

    /**
     * Visibility the blinker applies on its next run; flipped on every run.
     */
    private boolean progressBlinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Last text passed to setTitle; kept in the instance state and compared with the no_track
     * string to decide whether stop and now-playing events should blank the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none. Consumed
     * once by refreshList or onServiceConnected, whichever has both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a first launch that did not come from a notification; cleared after the first
     * chance to auto play, so rotation or returning to the screen never restarts playback.
     */
    private boolean shouldAutoPlay;

    /**
     * Set when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees this flag. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for playlists that the manager
     * expands.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * rather than built locally; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Held only while the menu contains the refresh item; null otherwise, which makes the start
     * and stop animation calls skip the menu work.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;


    // Broadcast receiver for playlist and media service state changes.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every playback broadcast is ignored unless the service is playing this activity's
            // playlist, so playback started from another screen does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");

               // valueOf throws if the STATE extra is missing or names no PlaybackState constant,
               // so the sender must always include a valid state name.
               switch (AudioService.PlaybackState.valueOf(stateName)) {
                  case Preparing:
                     if (audioService != null)
                        setTitle(audioService.getNowPlayingText());
                     // The pause button is shown while a track is being prepared, and the position
                     // is reset to 0:00 because the previous track's position no longer applies.
                     updatePlayPauseButtons(true);
                     // The blinker may have left the time label invisible mid-blink, so after
                     // stopping it the label is forced back to visible.
                     if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     break;

                  case Stopped:
                     // onStop releases the seekBar field, so a stop event after a restart finds
                     // the view again before resetting it.
                     if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     if (seekBar != null)
                        seekBar.setProgress(0);
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }

                     // The title is blanked only when it shows real track text; the "no track"
                     // placeholder is left so the screen still tells the user nothing is loaded.
                     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitle("");
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     // A blinking time label is how the paused state is shown; Preparing, Stopped
                     // and Playing stop it again.
                     if (progressBlinker != null)
                        progressBlinker.start();
                     break;

                  case Playing:
                     // updateSeekBar rereads duration and position and restarts the one-second
                     // progress loop, which ends by itself whenever playback is not running.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;

                  default:
                     break;
               }

               // Every state change redraws the whole list so rows can show the current track's
               // new state.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The position uses the same units as the maximum set from getDuration in
                  // updateSeekBar, so it can be applied to the bar directly and formatted for the
                  // label.
                  int seekPosition = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.format(seekPosition));
               }
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
               // An empty or missing now-playing text becomes the no_track string; otherwise,
               // while the service is stopped and the title does not show that placeholder, the
               // text is replaced by an empty title.
               if (text == null || text.length() == 0)
                  text = getString(R.string.no_track);
               else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  // Ignore now playing text while stopped.
                  text = "";
               }

               setTitle(text);
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)) {
               // Nothing to do.
            }
            else if ("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTitle(errorMessage);
               }
            }
        }
    }


    // Broadcast receiver for SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone service results are accepted without a visible reaction here;
            // setAsRingtone shows its own toasts before the service is started.
            String action = intent.getAction();
            if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }


    // Broadcast receiver for PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A playlist finished loading from the saved file; it replaces the activity's playlist
            // while keeping the modes from preferences.
            if ("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
               // Whether the service should be handed the new playlist afterwards.
               boolean serviceHasPlaylist = !(audioService == null
                       || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
               // Modes are read from preferences before the swap, so the user's current choice
               // wins over whatever modes were stored in the loaded file.
               RepeatMode repeat = getRepeatMode();
               ShuffleMode shuffle = getShuffleMode();
               // getLastPlaylist is the static slot the manager fills; when it is null nothing is
               // installed and the broadcast has no effect.
               Playlist loadedPlaylist = Audio360321_PlaylistManager.getLastPlaylist();
               if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = repeat;
                  playlist.shuffleMode = shuffle;

                  // Carries the service's current track and playback state into the new playlist
                  // before it is shown, so the highlighted row matches what is playing.
                  syncPlaylistWithService(playlist);

                  refreshList();
                  updateShuffleIndicator(getShuffleMode());
                  updateRepeatIndicator(getRepeatMode());

                  // Writes the playlist back with the current modes; savePlaylist also puts it
                  // into the manager's static slot.
                  savePlaylist();

                  // Uses the test computed before the swap against the old playlist: true when a
                  // service exists and holds either no playlist or the same one. Example: service
                  // on another activity's playlist gives false, and the service keeps playing that
                  // one.
                  if (serviceHasPlaylist)
                  {
                     audioService.setPlaylist(playlist);
                     audioService.playlistOffset = 0;
                  }

                  updateSeekBar();

                  // A service left paused on this playlist gets its blinking time label back,
                  // since the receiver could not show it while the playlist was being replaced.
                  if (audioService != null && isPlayingThisPlaylist()
                          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (progressBlinker != null)
                        progressBlinker.start();
                  }
               }
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // No usable saved playlist, so the playlist is rebuilt from resources; the manager
               // then answers with PLAYLIST_EXPANDED or an ERROR broadcast.
               expandPlaylist();
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

               // Same handover as for a loaded playlist, but without saving here, because
               // expandPlaylist asks the manager to save after expanding, and without touching the
               // blinker.
               boolean serviceHasPlaylist = !(audioService == null
                       || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
               RepeatMode repeat = getRepeatMode();
               ShuffleMode shuffle = getShuffleMode();
               Playlist loadedPlaylist = Audio360321_PlaylistManager.getLastPlaylist();
               if (loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  playlist.repeatMode = repeat;
                  playlist.shuffleMode = shuffle;

                  syncPlaylistWithService(playlist);

                  refreshList();
                  updateShuffleIndicator(getShuffleMode());
                  updateRepeatIndicator(getRepeatMode());

                  if (serviceHasPlaylist)
                  {
                     audioService.setPlaylist(playlist);
                     audioService.playlistOffset = 0;
                  }
               }
               // The refresh spinner stops once expansion ends, even when no playlist came back.
               stopRefreshAnimation();
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
               // Nothing to do.
            }
            else if ("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.ERROR".equals(action)) {
               // This local shadows the statusText field; it carries the manager's PlaylistStatus
               // name, and valueOf throws if the name is not a constant.
               String statusText = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
               if (statusText != null) {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                  switch (status) {
                     case ERROR_EXPANDING:
                        // Only a failed expansion needs a UI change, to stop the spinner started
                        // by expandPlaylist; save and load failures are accepted silently.
                        stopRefreshAnimation();
                        break;
                     case ERROR_SAVING:
                        break;
                     case ERROR_LOADING:
                        break;
                     default:
                        break;
                  }
               }
            }
        }
    }


    // Broadcast receiver for AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    // Service connection manager.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
           // The binder must be a ServiceBinder; its reference gives the service instance that all
           // later calls use directly.
           audioService = (AudioService)((ServiceBinder)service).reference.get();
           serviceBound = true;

           updateSeekBar();

           // A service already paused when the activity reconnects gets its blinking label shown
           // straight away.
           if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null)
                 progressBlinker.start();
           }

           // Three cases: a service without tracks is handed this playlist; a service holding the
           // same playlist makes the activity adopt the service's instance; a service on another
           // playlist is left alone.
           if (playlist != null && audioService != null) {
              Playlist loadedPlaylist = audioService.getPlaylist();
              if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                 // The service has no playlist yet, so hand it this one.
                 audioService.setPlaylist(playlist);
                 audioService.playlistOffset = 0;
                 audioService.setAutoResume(false);
              }
              else if (playlist.isSamePlaylist(loadedPlaylist)) {
                 // Use the playlist instance the service is actually playing.
                 playlist = loadedPlaylist;

                 audioService.playlistOffset = 0;
                 audioService.setAutoResume(false);

                 PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                 if (adapter != null)
                    adapter.setPlaylist(loadedPlaylist);
              }

              // Auto play of a track must wait for the service to connect. As in refreshList, it
              // starts only when the service is stopped or paused on another playlist.
              boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
              // An explicit track request wins over the general auto play, and both flags are
              // cleared whether or not playback started, so auto play is tried at most once.
              if (autoPlayTrack >= 0) {
                 if (mayAutoPlay)
                    playTrackAt(autoPlayTrack);
                 autoPlayTrack = -1;
                 shouldAutoPlay = false;
              }
              else if (shouldAutoPlay) {
                 if (mayAutoPlay)
                    playTrackAt(0);
                 shouldAutoPlay = false;
              }
           }

           // Indicators are redrawn after connecting so they match the stored modes even before
           // any playlist broadcast arrives.
           updateShuffleIndicator(getShuffleMode());
           updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
           // Only the bound flag is cleared; audioService keeps its last reference until
           // onDestroy.
           serviceBound = false;
        }
    };


    // Cache service connection manager.
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
           // The binder is assumed to be a ServiceBinder whose reference holds the cache service.
           audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
           audioCacheBound = true;

           // The shared cache data file is selected first, then the records kept under this
           // activity's own cache file name are merged into it; the order matters because the
           // merge targets the selected file.
           audioCacheService.selectFile("audio_cache.dat");
           audioCacheService.loadAndMerge("Audio360321_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
           audioCacheBound = false;
           // The cache manager reference is dropped with the connection so it is not used after
           // the service goes away.
           cacheManager = null;
        }
    };


    /**
     * Copies the service position into the bar and label, then reposts itself one second later
     * while the service is playing; when playback pauses or stops, or seekBar has been released,
     * the loop ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
           if (audioService != null) {
              if (seekBar != null) {
                 int pos = audioService.getCurrentPosition();
                 // getCurrentPosition gives -1 when there is no position. The bar still gets that
                 // value, while the label shows 0:00.
                 if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                 }
                 else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                 }

                 if (audioService.isPlaying()) {
                    // Posted through the seek bar view, so the loop follows that view; after
                    // onStop sets seekBar to null the next run finds it missing and does not
                    // reschedule.
                    seekBar.postDelayed(progressUpdater, 1000);
                 }
              }
           }
        }
    };


    /**
     * The BlinkController repeatedly runs this runnable while started; each run toggles the
     * current-time label so it flashes while playback is paused.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run() {
           if (currentTimeView != null) {
              // The stored flag is applied first and then inverted. Example: flag false gives
              // INVISIBLE and flag true, so the next run shows the label again.
              currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
              progressBlinkVisible = !progressBlinkVisible;
           }
        }
    });


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title from resources is reported to analytics as this screen's name.
        return getString(R.string.Audio360321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    // Analytics event name.
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One reachability checker shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityReachability activityReachability = new AndromoActivity.ActivityReachability();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are named by the activity_000_classes string array rather than in
        // code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent can be reached, passing the "material" key.
        return activityReachability.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the base class's delayed handling, the banner ad is loaded into the
        // contentAdLayout container.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360321_activity_title);

        // The player controls come from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout, and if nothing is inflated the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Set list of tracks from resources.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never resize it, so
        // notifyDataSetChanged avoids a full layout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a value already set is kept.
        if (appNameId == -1)
            appNameId = AppNameResolver.getLabelRes(this);

        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // The field is restored, and the local copy may also be raised by a pending info
            // request below; the local decides how fresh the loaded playlist must be.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track info request is treated like a showing track info dialog.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title shown before recreation is put back straight away, before any
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
               setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch did not ask for a particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: rotation passes a saved state, so shouldAutoPlay is false; a tap on the
        // playback notification sets fromNotification, also false; only a fresh normal launch is
        // true.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is not already busy, the playlist is either loaded from the saved file
        // or built here; when it is busy, its later broadcast installs the result.
        if (!Audio360321_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360321_track_types, R.array.Audio360321_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Load from previous expansion.
                loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : (24 * 60 * 60 * 1000));
            }
            else // Build activity default active playlist.
            {
                // The playlist is built from four parallel resource arrays of files, titles,
                // descriptions and types, tagged with this class's name as id, the same id
                // expandPlaylist gives, and with modes from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio360321/playlist_827744_417767_360321";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio360321_track_files, R.array.Audio360321_track_titles,
               R.array.Audio360321_track_descriptions, R.array.Audio360321_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();

                // The service is usually not connected yet here, so refreshList only installs the
                // list and leaves auto play to onServiceConnected.
                refreshList();
            }
        }
        else {
            // Expandability is only recomputed on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360321_track_types, R.array.Audio360321_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion still running from before recreation gets its spinner back, deferred
            // until the menu exists.
            if (Audio360321_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // getDefaultDisplay may give null, in which case displayRotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Initial application of theme colors.
        applyThemeColors(-1);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
       // Marks a configuration-change retain; onPause clears the flag again on the next pause.
       configRetained = true;
       return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configRetained;

    /**
     * Overridden with an empty body, so leaving through the home key does nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) writing system settings needs the user's grant in system
        // settings, checked with Settings.System.canWrite; earlier versions grant it at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE is treated as having no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Stores the request, then asks the user to confirm; OK opens the system write-settings screen
     * for this package and its result returns with request code 50 to onActivityResult, while
     * Cancel, any other button or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch (button) {
                       case DialogInterface.BUTTON_POSITIVE: {
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The package URI makes the system screen open directly on this app's
                          // write-settings switch.
                          intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
                          startActivityForResult(intent, 50);
                          break;
                       }

                       // The default label falls through into the negative branch, so any button
                       // other than OK drops the request.
                       default:
                       case DialogInterface.BUTTON_NEGATIVE: {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                       }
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
    }


    /**
     * Stores the request; without storage permission it either shows the rationale first or asks
     * at once, and the answer arrives in onRequestPermissionsResult with the same request code.
     * With permission already granted the sound is set immediately.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button) {
                               case DialogInterface.BUTTON_POSITIVE: {
                                  // Uses the stored pendingRequestCode, which holds the
                                  // requestCode passed above, so onRequestPermissionsResult can
                                  // map it back to a ringtone type.
                                  ActivityCompat.requestPermissions(Audio360321.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                  break;
                               }

                               default:
                               case DialogInterface.BUTTON_NEGATIVE: {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                               }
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
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Example: code 2 selects TYPE_NOTIFICATION; codes other than 1 to 3 set nothing but
            // still clear the pending request.
            switch (requestCode) {
               case 1: {
                  setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                  break;
               }
               case 2: {
                  setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                  break;
               }
               case 3: {
                  setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                  break;
               }
            }

            // Cleanup.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone, notification and alarm requests; other codes go
        // to the base class.
        switch (requestCode) {
           case 1: {
              // An empty results array means the request was interrupted, so only a present first
              // result that is granted continues; one permission is asked, so the first result is
              // the only one.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              }
              break;
           }
           case 2: {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
           }
           case 3: {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
           }
           default: {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
           }
        }

        // Cleanup.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With settings access granted the flow continues to the storage permission
                    // step using the stored request and track.
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class always sees the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones; each failure shows a toast and stops. Otherwise the
     * item, folder and type go to SetRingtoneService, whose results come back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
           Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
           return;
        }

        if (playlist != null) {
           // An invalid index yields null, which leads to the could-not-get-item toast.
           AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
           if (item != null) {
              if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
              }

              // Only the ringtone type needs a phone radio; notification and alarm sounds can be
              // set on any device.
              if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
              }

              // Start service to set as a ringtone.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled with interruption so it cannot deliver into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped only here; disconnects and onStop keep it.
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Always update preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; onServiceConnected completes the
        // handshake and onStop undoes it.
        if (!serviceBound) {
           if (!serviceBinding) {
              serviceBinding = true;

              // The binding intent carries the START action, the service class and player type 0.
              Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, this, AudioService.class);
              intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
              bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
           }
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
           // Registered with the LocalBroadcastManager, so only broadcasts sent inside this
           // process reach these receivers.
           IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
           filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
           filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
           filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           audioServiceReceiver = new AudioServiceReceiver();
           if (audioServiceReceiver != null)
              localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
           IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           setRingtoneReceiver = new SetRingtoneReceiver();
           if (setRingtoneReceiver != null)
              localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listens for all five playlist manager results: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
           IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_LOADED");
           filter.addAction("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           filter.addAction("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_SAVED");
           filter.addAction("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           filter.addAction("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           playlistManagerReceiver = new PlaylistManagerReceiver();
           if (playlistManagerReceiver != null)
              localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is not connected yet the bar is disabled; onServiceConnected calls this
        // again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only managed playlists are refreshed on return; locally built ones stay as they are.
        if (playlistExpandable) {
            AdHelper.reset();

            // The manager's last status decides the action: EXPANDED re-expands, SAVED reloads
            // with a one-day maximum age, any other status leaves the list as it is.
            PlaylistStatus status = Audio360321_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop()
    {
       super.onStop();
       // Managed playlists are saved on every stop unless the manager is already saving.
       if (playlistExpandable && ! Audio360321_PlaylistManager.isSaving(this)) {
          savePlaylist();
       }

       // The cache sync task is cancelled with interruption; its loop checks isCancelled and
       // onPostExecute skips the redraw.
       if (cacheSyncTask != null) {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
       }

       // Unbinding also covers a bind still pending; both flags are reset so the next onStart
       // binds again.
       if (serviceBound || serviceBinding) {
          unbindService(audioServiceConnection);

          serviceBound = false;
          serviceBinding = false;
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

       // Release views.
       titleView = null;
       seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not restart the spinner
        // on its next menu creation.
        stopRefreshAnimation();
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

        // The scroll position, player state and current index are saved on every pause.
        savePlaybackState();

        configRetained = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share item is pinned to the toolbar with its share icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for managed playlists; a spinner requested earlier starts
        // now that the item can be found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes on to the base class's three-argument menu setup with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check marks are set from the stored modes each time the menu opens, so they follow changes
     * made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update shuffle mode.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeMenuSub = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuSub != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem shuffleModeItem = shuffleModeMenuSub.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        // Update repeat mode.
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeMenuSub = repeatModeMenu.getSubMenu();
            if (repeatModeMenuSub != null) {
                RepeatMode mode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // OFF and any mode not listed map to the "off" item.
                switch (mode) {
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMenuItem = repeatModeMenuSub.findItem(repeatModeId);
                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
           // Always answers with the no-current-track toast.
           case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;

           case R.id.refresh:
              // Scroll position and playback state are saved before the playlist is rebuilt by the
              // manager.
              savePlaybackState();
              expandPlaylist();
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              handled = true;
              break;

           case R.id.share: {
              String meta = "";
              // With a track loaded in the service, the share text uses its now-playing text,
              // unless that text is empty or the no_track placeholder, followed by the item's
              // link. Example: title T and link U give listening_to(T) + " " + U.
              if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                      meta = getString(R.string.listening_to, title);
                  }

                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null && currentItem.hasLink()) {
                      if (meta.length() > 0)
                        meta += " ";
                      meta += currentItem.uri;
                  }
              }
              else
              {
                 // Without a service track, the playlist's current item is described instead, if
                 // the playlist has one.
                 if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        meta = describeTrack(currentItem);
                    }
                 }
              }

              // An empty text falls back to "listening to" plus the app name.
              if (meta.length() == 0) {
                  // Fall back to the app name.
                  meta = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, meta);

              startActivity(shareIntent);
              handled = true;
              break;
           }

           // The shuffle cases leave handled false, so after the mode changes the item is also
           // offered to the base class.
           case R.id.shuffle_mode_on:
              setPlaylistMode(ShuffleMode.SHUFFLE, null);
              break;

           case R.id.shuffle_mode_off:
              setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
              break;

           case R.id.repeat_mode_all:
              // The repeat mode changes only with a playlist loaded; otherwise the item goes to
              // the base class.
              if (playlist != null) {
                 setRepeatMode(RepeatMode.ALL_TRACKS, null);
                 handled = true;
              }
              break;

           case R.id.repeat_mode_single:
              if (playlist != null) {
                 setRepeatMode(RepeatMode.ONE_TRACK, null);
                 handled = true;
              }
              break;

           case R.id.repeat_mode_off:
              if (playlist != null) {
                 setRepeatMode(RepeatMode.OFF, null);
                 handled = true;
              }
              break;

           case R.id.stop:
           {
                 // Stop is sent as an intent to the service's own stop action.
                 if (audioService != null) {
                    // Send stop.
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                 }
                 handled = true;
                 break;
           }
        }

        // Items not handled here go to the base class, and its answer is returned.
        if (!handled) {
           if (super.onOptionsItemSelected(item)) {
              return true;
           }
           else {
              return false;
           }
        }

        return true;
    }

    @Override
    public void onClick(View v)
    {
       if (v != null) {
          int id = v.getId();

          // Play hands the service this playlist from the start (offset 0) and plays its current
          // index, or index 0 without a playlist; commands use startService, so the service also
          // runs as a started service.
          if (id == R.id.play) {
             if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;

                // Send play.
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                startService(intent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
             }
          }
          else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause.
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
          else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send stop.
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
          else if (id == R.id.prev) {
             // Previous and next go to the service only while it plays this playlist; otherwise
             // only the local cursor moves and the list is redrawn, so the selection changes
             // without starting playback.
             if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
             }
             else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
             }
             else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }
          }
          else if (id == R.id.next) {
             if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
             }
             else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
             }
             else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }
          }
          else if (id == R.id.indicator_shuffle) {
             // Toggles between the two shuffle modes and shows a toast naming the new state.
             if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
             }
             else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
             }
          }
          else if (id == R.id.indicator_repeat) {
             // Rotate repeating mode in the order of off, single track, all tracks, off, ...
             RepeatMode mode = getRepeatMode();
             // Example: ONE_TRACK goes to ALL_TRACKS with the "repeating all songs" toast.
             switch (mode) {
                default:
                   break;
                case OFF:
                   setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                   break;
                case ONE_TRACK:
                   setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                   break;
                case ALL_TRACKS:
                   setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                   break;
             }
          }
        }
    }


    private SharedPreferences getModePreferences() {
        // A named, private preferences file for the repeat and shuffle modes, separate from the
        // activity's own getPreferences file used for the list position.
        return getSharedPreferences("com.fo4.fifaonline4soundtrack.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Reads the stored name with OFF as default; the fallbacks to the playlist, the service and
     * OFF apply only when no preferences object is available.
     */
    private RepeatMode getRepeatMode()
    {
       RepeatMode mode = null;
       SharedPreferences preferences = getModePreferences();
       if (preferences != null) {
          String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
          mode = RepeatMode.valueOf(name);
       }
       if (mode == null) {
          if (playlist != null)
             mode = playlist.repeatMode;
          else if (audioService != null)
             mode = audioService.getRepeatMode();
          else
             mode = RepeatMode.OFF;
       }
       return mode;
    }


    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private ShuffleMode getShuffleMode()
    {
       ShuffleMode mode = null;
       SharedPreferences preferences = getModePreferences();
       if (preferences != null) {
          String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
          mode = ShuffleMode.valueOf(name);
       }
       if (mode == null) {
          if (playlist != null)
             mode = playlist.shuffleMode;
          else if (audioService != null)
             mode = audioService.getShuffleMode();
          else
             mode = ShuffleMode.SEQUENTIAL;
       }
       return mode;
    }


    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode; commit writes synchronously so the value is in place before the next read.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
           audioService.setRepeatMode(mode);
        if (playlist != null)
           playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Always save mode to preferences.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
           SharedPreferences.Editor editor = preferences.edit();
           if (editor != null) {
              editor.putString("REPEAT_MODE", mode.name());
              editor.commit();
           }
        }

        // Show message if needed.
        if (message != null && message.length() > 0)
           showToast(message);
    }


    /**
     * The mode goes to the local playlist and to whatever playlist the service holds, which may be
     * the same instance; both are stored and reflected on the indicator.
     */
    private void setPlaylistMode(ShuffleMode mode, String message)
    {
        if (playlist != null) {
           playlist.shuffleMode = mode;
           // Turning shuffle on reshuffles immediately; turning it off only changes the mode.
           if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
           servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
           servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or
                // matchesOrder reports its order differs from the local one, which avoids
                // shuffling a shared playlist twice.
                if (playlist == null || !servicePlaylist.matchesOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
           SharedPreferences.Editor editor = preferences.edit();
           if (editor != null) {
              editor.putString("PLAYLIST_MODE", mode.name());
              editor.commit();
           }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * An itemColor of -1 means derive the control colour from the toolbar theme's text colour; any
     * other value is used as given. The indicator colour becomes the theme's inactive variant of
     * it, and every control view is then tinted.
     */
    private void applyThemeColors(int itemColor)
    {
        // 1. Control color.
        if (itemColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio360321.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // If the theme cannot be resolved, controlColor keeps its previous value.
                itemColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(Audio360321.this, toolbarTheme));
                controlColor = itemColor;
            }
        }
        else {
            controlColor = itemColor;
        }

        // 2. Indicator color.
        indicatorColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(Audio360321.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Without a toolbar theme the indicators use the same colour as the controls.
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(Audio360321.this, toolbarTheme), controlColor);
        }

        // 3. Main controls and related item colors.
        ImageView play = (ImageView)findViewById(R.id.play);
        // SRC_IN replaces the icon's colours with the tint and keeps only the icon's alpha shape.
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(controlColor);

        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(controlColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(controlColor);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int itemColor)
    {
        // A swatch of -1 means no colour was extracted, so the controls keep their background; the
        // item colour is passed on in any case, where -1 again selects the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
               controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(itemColor);
    }


    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused so quick repeated taps replace its text rather than queueing
            // several toasts.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
              toast.setText(message);
              toast.show();
            }
        }
    }


    @Override
    public void onItemClick(int itemAdapterPosition)
    {
       // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
       if (itemAdapterPosition < 0)
          return;

       playTrackAt(itemAdapterPosition);

       getAnalyticsEventName();
       getActivityTitleForAnalytics();
    }


    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its button argument;
        // back or an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
       // The group id of each entry names the action and the item id carries the row position;
       // onContextItemSelected reads both back.
       if (playlist == null)
          return;
       if (!playlist.isValidIndex(pos))
          return;

       AudioItem item = playlist.getItem(pos);
       // The track-info entry (group 6) is only offered for a real item; a missing item gets a
       // generic header.
       if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
       }
       else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
       }

       // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
       if (ringtoneEnabled && hasTelephony()) {
          menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
       }

       if (notificationSoundEnabled) {
          menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
       }

       if (alarmSoundEnabled) {
          menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
       }

       if (shareEnabled) {
          menu.add(4, pos, 0, R.string.audio_context_menu_share);
       }
    }


    // Gets information describing the track that is to be shared.
    private String describeTrack(AudioItem track)
    {
         // Builds "title (album, artist, year)" from the parts that are present, appends the link
         // for linked tracks, or uses the uri when there is no title. Example: title S, album A,
         // artist B, no year gives "S (A, B)"; with a link U, "S (A, B) U".
         String info = "";

         if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
               String albumTitle = track.album;
               String artistName = track.artist;
               String albumYear = track.year;

               boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
               boolean hasArtistName = (artistName != null && artistName.length() > 0);
               boolean hasAlbumYear = (albumYear != null && albumYear.length() > 0);

               if (hasAlbumTitle || hasArtistName || hasAlbumYear) {
                  info = title + " (";
                  if (hasAlbumTitle) {
                     info += albumTitle;
                     if (hasArtistName)
                        info += ", " + artistName;
                     if (hasAlbumYear)
                        info += ", " + albumYear;
                  }
                  else if (hasArtistName) {
                     info += artistName;
                     if (hasAlbumYear)
                        info += ", " + albumYear;
                  }
                  else if (hasAlbumYear)
                     info += albumYear;
                  info += ")";
               }
               else {
                  // With a title but no other details the title stands alone, without brackets.
                  info += title;
               }

               // For tracks with a link (remote files and live streams) the uri is appended after
               // a space.
               if (track.hasLink()) {
                  if (info.length() > 0)
                     info += " ";
                  info += track.uri;
               }
            }
            else {
               // Untitled tracks are described by their uri only.
               String text = track.uri;
               if (text != null && text.length() > 0)
                  info = track.uri;
            }
         }

         // The result is always wrapped in the listening_to string, even when info stayed empty.
         return getString(R.string.listening_to, info);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the adapter position of the selected track.
        int itemAdapterPosition = item.getItemId();

        // An item id of -1 carries no row position, so the base class handles it.
        if (itemAdapterPosition == -1) {
           return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
           case 14:
           // Groups 14 and 15 both play the selected row.
           case 15: {
              playTrackAt(itemAdapterPosition);

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
           }

           case 16: {
              // Pause (group 16) and stop (group 17) are only sent when the row is the current
              // track of the playlist the service is playing; otherwise the entry is consumed
              // without effect.
              if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemAdapterPosition)) {
                 audioService.playlistOffset = 0;
                 audioService.setAutoResume(false);

                 Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                 startService(intent);
              }
              return true;
           }

           case 17: {
              if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemAdapterPosition)) {
                 audioService.playlistOffset = 0;
                 audioService.setAutoResume(false);

                 Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                 startService(intent);
              }
              return true;
           }

           case 18: {
              if (audioService != null && playlist != null) {
                 boolean rewound = false;
                 // The current track is rewound in the player and in the cache's saved progress;
                 // another track only has its saved progress reset, which needs the cache service.
                 if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemAdapterPosition)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                       audioCacheService.setProgress(playlist.getUri(itemAdapterPosition), 0);
                    rewound = true;
                 }
                 else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemAdapterPosition), 0);
                    rewound = true;
                 }

                 // The list is redrawn only when something was reset.
                 if (rewound) {
                    // Refresh adapter UI.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                 }
              }
              return true;
           }

           case 11: {
              if (playlist != null) {
                 AudioItem track = playlist.getItem(itemAdapterPosition);
                 // Download-and-play applies only to remote tracks that are not live streams.
                 if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents with equal intents and the same request code would be
                    // reused and overwrite each other's extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;

                    // Intent that plays the track once it has been downloaded.
                    Intent playIntent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", itemAdapterPosition);
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                       playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio360321_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                       playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio360321_PlaylistManager.createLoadIntent(this, "Audio360321_playlist.json");
                    playIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A missing PendingIntent means playback could not be arranged, so nothing is
                    // downloaded.
                    if (autoPlayIntent == null) {
                       Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                       return true;
                    }

                    // The bound cache service is called directly; without it the same download is
                    // requested by a DOWNLOAD intent to AudioCacheService.
                    if (audioCacheService != null) {
                       audioCacheService.download(track.uri, false, true, autoPlayIntent);
                    }
                    else {
                       Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD",
                               null, getApplicationContext(), AudioCacheService.class);
                       downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", track.uri);
                       downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
                       downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", autoPlayIntent);
                       startService(downloadIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                 }
              }
              return true;
           }

           case 12: {
              if (playlist != null) {
                 AudioItem track = playlist.getItem(itemAdapterPosition);
                 // Queues a plain download for remote non-live tracks, directly or by intent, with
                 // autoplay off.
                 if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                       audioCacheService.queueDownload(track.uri);
                       return true;
                    }
                    Intent downloadIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                 }
              }
              return true;
           }

           case 19: {
              if (playlist != null) {
                 AudioItem track = playlist.getItem(itemAdapterPosition);
                 if (track != null) {
                    // Deletes the cached file for the track, directly through the bound cache
                    // service or by a DELETE intent.
                    if (audioCacheService != null) {
                       audioCacheService.deleteCachedFile(track.uri);
                       return true;
                    }
                    Intent deleteIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                 }
              }
              return true;
           }

           case 13: {
              // Cancelling a download needs the bound cache service; without it the entry does
              // nothing.
              if (playlist != null && audioCacheService != null) {
                 AudioItem track = playlist.getItem(itemAdapterPosition);
                 if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                 }
              }
              return true;
           }

           case 1: {
              // Groups 1 to 3 first make sure settings can be written, then move on to the storage
              // permission step, which sets the sound.
              if (ringtoneEnabled) {
                 if (canWriteSettings())
                     requestStoragePermissionAndSet(1, itemAdapterPosition);
                 else
                     requestWriteSettingsPermission(1, itemAdapterPosition);
              }
              return true;
           }

           case 2: {
              if (notificationSoundEnabled) {
                 if (canWriteSettings())
                     requestStoragePermissionAndSet(2, itemAdapterPosition);
                 else
                     requestWriteSettingsPermission(2, itemAdapterPosition);
              }
              return true;
           }

           case 3: {
              if (alarmSoundEnabled) {
                 if (canWriteSettings())
                     requestStoragePermissionAndSet(3, itemAdapterPosition);
                 else
                     requestWriteSettingsPermission(3, itemAdapterPosition);
              }
              return true;
           }

           case 4: {
              if (shareEnabled) {
                 Intent shareIntent = null;
                 if (playlist != null) {
                    AudioItem track = playlist.getItem(itemAdapterPosition);
                    if (track != null) {
                        // The share text is built by describeTrack, with the app name as fallback.
                        String title = describeTrack(track);

                        if (title.length() == 0) {
                            // Fall back to the app name.
                            title = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {
                       Toast.makeText(Audio360321.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                 }
                 else {
                    Toast.makeText(Audio360321.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                 }

                 if (shareIntent != null) {
                    startActivity(shareIntent);
                 }
              }
              return true;
           }

           case 6: {
              if (playlist != null) {
                 AudioItem track = playlist.getItem(itemAdapterPosition);
                 if (track != null) {
                    // The track is remembered and the progress dialog (id 3) is shown; its
                    // onPrepareDialog starts the metadata fetch for this track.
                    pendingTrackInfoItem = track;
                    showDialog(3);
                 }
              }
              return true;
           }

           default:
              return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved as a Parcelable so an info request survives recreation and
        // restarts in onCreate.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restoration is done in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // The first completely visible row is stored; RecyclerView.NO_POSITION (-1), when no
            // row is fully visible, is saved as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        // The player state name and the current index are saved alongside the
                        // scroll position, which refreshList reads back.
                        editor.putString("playerState", playlist.playerState.name());

                        // Always save the current track index.
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }


    private void refreshList()
    {
       // Does nothing before onCreate has found the list.
       if (recyclerView == null)
          return;

        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its layout manager and scroll.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360321));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackState, or the top when none was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play needs both the playlist and the service; without the service the flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null) {

          // A requested auto play track takes precedence over the general auto play.
          if (autoPlayTrack >= 0) {
              boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean stopped = audioService.isStopped();
              boolean pausedOtherPlaylist = (audioService.isPaused() && !playingSame);
              // Example: service stopped plays the requested track; service paused on another
              // playlist also does; service playing, or paused on this playlist, keeps its
              // session.
              if (stopped || pausedOtherPlaylist) {
                 playTrackAt(autoPlayTrack);
              }
              autoPlayTrack = -1;
          }
          else {
              // No auto play wanted, so the method ends here.
              if (!shouldAutoPlay)
                 return;

              boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
              boolean stopped = audioService.isStopped();
              boolean pausedOtherPlaylist = (audioService.isPaused() && !playingSame);
              if (stopped || pausedOtherPlaylist) {
                 playTrackAt(0);
              }
          }

          // Never auto play again.
          shouldAutoPlay = false;
        }
    }


    // Matches a freshly loaded playlist to the state of the playlist the service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
           Playlist current = audioService.getPlaylist();
           if (current != null) {
              // The shared playlist state is checked before the service's playlist is compared.
              Playlist.checkState();
              // Compares with the playlist field, which both callers have already set to
              // newPlaylist; when the service's playlist is a different one the method returns and
              // the service keeps its own.
              if (!current.isEqualTo(playlist)) {
                 if (!current.isSamePlaylist(newPlaylist)) {
                    return;
                 }
                 int trackIndex = current.getCurrentIndex();
                 // The service playlist's own index is trusted only while it still points at the
                 // item being played; otherwise the played item is searched in the new playlist by
                 // item, then by uri. Example: the service plays uri b, found at index 3 of the
                 // new list, so index 3 becomes current.
                 if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                       trackIndex = newPlaylist.indexOf(track);
                       if (trackIndex == -1) {
                          trackIndex = newPlaylist.indexOfUri(track.uri);
                       }
                    }
                    else {
                       trackIndex = -1;
                    }
                 }
                 // A track not found (-1) leaves the new playlist's index unchanged.
                 if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                 }
              }
              // The new playlist takes the service's playback state so its rows show playing or
              // paused correctly.
              newPlaylist.playerState = audioService.getPlaybackState();
           }

           // Reached when the service has no playlist or holds this same playlist; the new
           // instance then becomes the one the service plays.
           audioService.setPlaylist(newPlaylist);
           audioService.playlistOffset = 0;
        }
    }


    private void updatePlayPauseButtons(boolean playerActive)
    {
       // Only show the pause button when this playlist is the one being played.
       playerActive = playerActive && isPlayingThisPlaylist();

       if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);
       if (playButton != null) {
          if (playerActive)
             playButton.setVisibility(View.GONE);
          else
             playButton.setVisibility(View.VISIBLE);
       }

       if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);
       if (pauseButton != null) {
          if (playerActive)
             pauseButton.setVisibility(View.VISIBLE);
          else
             pauseButton.setVisibility(View.GONE);
       }
    }


    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
       ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
       if (shuffle != null) {
          int indicatorColorValue;
          // SEQUENTIAL and any unknown mode show the shuffle icon in the inactive colour; SHUFFLE
          // keeps the icon and uses the active control colour.
          switch (shuffleMode) {
             default:
                indicatorColorValue = indicatorColor;
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColorValue, PorterDuff.Mode.SRC_IN);
                break;
             case SEQUENTIAL:
                indicatorColorValue = indicatorColor;
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColorValue, PorterDuff.Mode.SRC_IN);
                break;
             case SHUFFLE:
                indicatorColorValue = controlColor;
                shuffle.setColorFilter(indicatorColorValue, PorterDuff.Mode.SRC_IN);
                break;
          }
       }
    }


    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int indicatorColorValue;
            // OFF and unknown modes use the plain repeat icon in the inactive colour; ONE_TRACK
            // switches to the repeat-one icon; both active modes end with the control colour.
            switch (repeatMode) {
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    indicatorColorValue = indicatorColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicatorColorValue = controlColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicatorColorValue = controlColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }

            repeat.setColorFilter(indicatorColorValue, PorterDuff.Mode.SRC_IN);
        }
    }


    private void playTrackAt(int itemAdapterPosition)
    {
       // The local index is set first so the list highlights the row even when nothing can be
       // sent.
       if (playlist != null)
          playlist.setCurrentIndex(itemAdapterPosition);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(itemAdapterPosition);

       if (item != null && audioService != null) {

          audioService.setPlaylist(playlist);
          audioService.playlistOffset = 0;
          // Auto resume is turned off and the service is given this playlist from its start before
          // the explicit play command.
          audioService.setAutoResume(false);

          // Send play.
          Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
          intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", itemAdapterPosition);
          startService(intent);
          // Releasing the cached title view makes updateSeekBar set the title from the service's
          // now-playing text.
          titleView = null;

          // Without a bound service, the play intent itself is used to bind, and
          // onServiceConnected refreshes the seek bar.
          if (!serviceBound) {
             serviceBinding = true;
             bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          }
          else {
             updateSeekBar();
          }
       }
    }


    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId;
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
           default:
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
           case RingtoneManager.TYPE_RINGTONE:
              typeResId = R.string.ringtone;
              break;
           case RingtoneManager.TYPE_NOTIFICATION:
              typeResId = R.string.notification_sound;
              break;
           case RingtoneManager.TYPE_ALARM:
              typeResId = R.string.alarm_sound;
              break;
        }

        return getString(typeResId);
    }


    private void setTitle(String text)
    {
        // The text is recorded even when the view is missing, so it is saved and compared later.
        this.statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    private void setTotalTime(String text)
    {
        // The view is looked up lazily and cached; a missing view leaves the text unset.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    private void startRefreshAnimation()
    {
        // Defer until the refresh menu item exists.
        boolean wait = true;
        // Without the refresh item the request is only remembered; onCreateOptionsMenu starts the
        // animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }

        startProgressWhenReady = wait;
    }


    private void stopRefreshAnimation()
    {
        // The flag is cleared even when no item exists, so a late menu creation does not start the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }


    private boolean isPlayingThisPlaylist()
    {
       // False when either side is missing; otherwise isSamePlaylist decides against whatever
       // playlist the service holds, which may be null.
       boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
       return playing;
    }


    private boolean cacheFileExists(String path)
    {
        // The name is resolved to a path by the cache service, so the answer is false while it is
        // not bound or the name is empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }


    private void updateSeekBar()
    {
        // Looked up on every call because onStop releases the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
           // The bar is disabled unless the service plays this playlist, so dragging cannot seek
           // another screen's track.
           if (audioService == null || !isPlayingThisPlaylist()) {
               seekBar.setEnabled(false);
           }
           else {
              seekBar.setEnabled(true);

              if (audioService.hasTrack()) {
                 // The bar's maximum is the track duration, so positions from the service map to
                 // it directly.
                 seekBar.setMax(audioService.getDuration());
                 if (titleView == null) {
                    setTitle(audioService.getNowPlayingText());
                 }

                 int pos = audioService.getCurrentPosition();
                 String text;
                 // A position of -1 means none is available; the bar and label then show 0 and
                 // 0:00, as they do for a duration of -1.
                 if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormatter.format(pos);
                 }
                 else {
                    seekBar.setProgress(0);
                    text = "0:00";
                 }

                 setCurrentTime(text);

                 int duration = audioService.getDuration();
                 setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                 // Starts the one-second progress loop only while playing; progressUpdater keeps
                 // it going.
                 if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                 }
              }
              else {
                 seekBar.setProgress(0);
              }

              seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
              {
                 @Override
                 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is playing; programmatic
                    // setProgress calls from the loop and broadcasts are ignored here.
                    if (fromUser) {
                       if (audioService != null) {
                          if (isPlayingThisPlaylist()) {
                             audioService.seekTo(progress);
                          }

                          setCurrentTime(TimeFormatter.format(progress));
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

              // Set initial visibility of play and pause buttons.
              updatePlayPauseButtons(audioService.isPlaying());
           }
        }
    }


    private void savePlaylist()
    {
        // The playlist goes to the manager through the static slot, and the SAVE intent names the
        // file; the manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.action.SAVE", null, this, Audio360321_PlaylistManager.class);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360321_playlist.json");
        Audio360321_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }


    private void expandPlaylist()
    {
        // Started with the application context; the manager receives an expander-built playlist
        // with the current modes and id through the static slot, plus the four resource array ids.
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360321_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio360321/playlist_827744_417767_360321";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        // Pass the playlist to the manager.
        Audio360321_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360321_track_files);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360321_track_titles);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360321_track_descriptions);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360321_track_types);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360321_playlist.json");
        // Asks the manager to save once expanded, so the next load can use the file.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }


    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360321.PlaylistManager.action.LOAD", null, this, Audio360321_PlaylistManager.class);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360321_playlist.json");
        // The maximum age in milliseconds goes to the manager, which answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }


    private boolean isNewBadHtml(String html) {
        // True for any non-null value that differs from lastBadHtml; onPrepareDialog passes a live
        // stream's uri, and a stream whose uri matches is shown without fetching its metadata.
        return (html != null && !html.equals(lastBadHtml));
    }


    /**
     * Track-info state: the item waiting for metadata and the running task, both cleared when an
     * answer arrives or the request is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Volatile, since it may be read and written from different threads.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, saved with the instance state and restored after layout.
     */
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track-info dialog, id 3 the progress dialog shown while
        // metadata is fetched.
        switch (id) {
           case 2: {
              LayoutInflater inflater = LayoutInflater.from(this);
              // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
              // text and scroll views.
              trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
              return new android.support.v7.app.AlertDialog.Builder(this)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              // OK and cancel both mark the info dialog as no longer showing, so
                              // it is not restored after recreation.
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
           }

           case 3: {
              ProgressDialog dialog = new ProgressDialog(this);
              dialog.setMessage(getString(R.string.getting_track_info));
              dialog.setIndeterminate(true);
              dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {

                      // Cancelling stops the fetch and drops the request; removeDialog discards
                      // the dialog so the next request builds a new one.
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
                          removeDialog(3);
                      }
                  }
              });
              return dialog;
          }
       }

       return super.onCreateDialog(id);
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
       super.onPrepareDialog(id, dialog);

      // Each section (artist, album, year, stream status, description) is shown only when its text
      // is non-empty; otherwise its heading, rule and text are hidden together.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView meta = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (meta != null) {
               // An empty title is replaced by the track_has_no_title text.
               String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
               meta.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistTxt != null) {
                  artistTxt.setText(trackInfoArtist);
                  artistTxt.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistTxt != null)
                  artistTxt.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumTxt != null) {
                  albumTxt.setText(trackInfoAlbum);
                  albumTxt.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumTxt != null)
                  albumTxt.setVisibility(View.GONE);
            }


            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearTxt != null) {
                  yearTxt.setText(trackInfoYear);
                  yearTxt.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearTxt != null)
                  yearTxt.setVisibility(View.GONE);
            }


            View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (scHeading != null)
                  scHeading.setVisibility(View.VISIBLE);
               if (scLine != null)
                  scLine.setVisibility(View.VISIBLE);
               if (scTxt != null) {
                  scTxt.setText(trackInfoShoutcast);
                  scTxt.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (scHeading != null)
                  scHeading.setVisibility(View.GONE);
               if (scLine != null)
                  scLine.setVisibility(View.GONE);
               if (scTxt != null)
                  scTxt.setVisibility(View.GONE);
            }


            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descHeading != null)
                  descHeading.setVisibility(View.VISIBLE);
               if (descLine != null)
                  descLine.setVisibility(View.VISIBLE);
               if (descTxt != null) {
                  descTxt.setText(trackInfoDescription);
                  descTxt.setVisibility(View.VISIBLE);

                  final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     // The scroll is posted so it runs after the dialog has laid out its text; the
                     // saved offset is only restored when a description is shown.
                     scroller.post(new Runnable() {
                        @Override
                        public void run() {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descHeading != null)
                  descHeading.setVisibility(View.GONE);
               if (descLine != null)
                  descLine.setVisibility(View.GONE);
               if (descTxt != null)
                  descTxt.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3) {
         final AudioItem item = pendingTrackInfoItem;
         if (item != null) {
            // A live stream's metadata is fetched only when its uri passes isNewBadHtml; otherwise
            // the dialog shows the item without stream details.
            if (item.type.isLiveStream()) {
               if (isNewBadHtml(item.uri)) {
                  pendingTrackInfoItem = item;

                  // The stream task records itself as trackInfoTask so cancelling the progress
                  // dialog can stop it.
                  StreamMetadataTask stateTask = new StreamMetadataTask(new Audio360321LoadListener(this, item));
                  trackInfoTask = stateTask;
                  stateTask.execute(new String[] { item.uri });
                  return;
               }

               // Show the track info without stream metadata.
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            pendingTrackInfoItem = item;

            InfoCallback metadataTaskListener = new Audio360321InfoCallback(this, item);

            // Get meta data from internal asset.
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(metadataTaskListener);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    String folder = (playlist != null ? playlist.audioFolder : null);
                    String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;

                    if (handler != null)
                        handler.post(new Audio360321ShowInfoRunnable(this, item));
                    return;
                }
            }

            // Get meta data from remote file.
            CacheMetadataTask remoteTask = new CacheMetadataTask(metadataTaskListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
            return;
         }

         // With no pending item, the progress dialog is removed and the error toast shown on a
         // later turn of the message loop.
         if (handler != null)
             handler.post(new Audio360321ToastRunnable(this));
      }
    }


    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {

        // The request is cleared at once on the calling thread; the dialog changes are posted to
        // the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is discarded before the info dialog is shown.
                    removeDialog(3);

                    String title;
                    String sc;
                    // Compared by reference with the shared empty instance; only real metadata
                    // adds the song title and the stream status lines.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0)
                            title = item.title + lineSeparator + lineSeparator + meta.getSongTitle();
                        else
                            title = item.title;

                        // Example: a non-zero status gives the online text, followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        sc = getString(meta.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        meta.currentListeners, meta.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        meta.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        meta.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        meta.bitrate);
                    } else {
                        title = item.title;
                        sc = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = sc;
                    // Artist, album and year are cleared so nothing from an earlier track remains.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New information opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is already set, so onPrepareDialog fills the dialog from
                    // the fields just stored.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
    }

    // The three helpers below run from the track-info callbacks (Audio360321InfoCallback and
    // Audio360321ShowInfoRunnable) around showDialog(2).
    void clearTrackInfoRequest() {
        // The answered request is cleared, as showTrackInfo does, so the progress dialog's cancel
        // listener, onDestroy and a state save no longer act on it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        // New information starts at the top of the dialog.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
        removeDialog(2);
    }


    // Reconciles the cache state of each playlist track with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reaches the playlist, both services and the list through this reference, so it
         * must be set before execute.
         */
        Audio360321 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Wi-Fi decides whether cached files count as usable; any connection allows queued
                // downloads to be sent again.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When another playlist plays, an empty item stands in as current so no row
                    // matches it.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record is marked uncached unless Wi-Fi is connected
                                // and its file exists. A DOWNLOADED record becomes cached on the
                                // same test, and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(wifiConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are sent to the downloader again while online,
                                // for remote non-live tracks only.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: streaming while
                            // playing a stream, playing while playing otherwise, paused while
                            // paused; in any other player state the record is left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cache flags are reconciled, with the same file and
                    // Wi-Fi test as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every tracked record that gets here was updated, so the list
                                // needs a redraw.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Whether anything changed, reported to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a task that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
