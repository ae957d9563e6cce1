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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * Passes itself to PlaylistAdapter as the click, item-click and item-context listener. Taps on
 * transport buttons arrive in onClick, taps on rows in onItemClick, and long presses in
 * onCreateItemContextMenu and then onContextItemSelected. Lifecycle callbacks, service connections
 * and local broadcast receivers all read and write the instance fields on the main thread, while
 * CacheSyncTask.doInBackground reads them from a worker thread.
 */
public class Audio360332
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity. isParentReachable asks it whether the parent screen
   * can be reached, passing this activity and the fixed flavor "material".
   */
  private static AndromoActivity.ActivityReachability reachability = new AndromoActivity.ActivityReachability();
  // AsyncTask for updating existing cache files in a worker thread
  final class CacheSyncTask extends AsyncTask {
    /**
     * Walks the activity's playlist on a worker thread and brings each entry's cache record in
     * line with the files on disk. When an audio service is bound, it also brings the records in
     * line with what that service is doing. Returns a Boolean that is true when any record was
     * changed; onPostExecute uses it to decide whether to redraw the list. Every read goes through
     * the activity field, which must be assigned before execute.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
      // Set by every branch that writes a cache record. A pass that changes nothing returns false
      // and leaves the list as it is.
      boolean updated = false;
      // With no playlist or no bound cache service there is nothing to reconcile, and the task
      // returns false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // the Wi-Fi state is read once per pass; off Wi-Fi every cached file
        // counts as missing
        boolean wifiConnected = NetworkState.isWifiConnected();
        // Connectivity is read once per pass. canDownload only gates re-queueing of QUEUED tracks
        // further down, while the Wi-Fi state decides whether cached files are checked at all.
        boolean canDownload = NetworkState.isConnected();
        // With the audio service bound, the loop also reconciles playing, streaming and paused
        // states. The branch below handles only the cached flag and the DOWNLOADED state.
        if (activity.audioService != null) {
          // when another playlist owns the player, currentItem is AudioItem.empty(), so no track
          // here counts as current
          boolean ownsPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = ownsPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked before each item, so a cancel from onStop ends the pass between
          // entries instead of after the whole list.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            // Null entries are skipped and are not counted as changes.
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            // isCurrent feeds both the STOPPED downgrade below and the state mirroring at the end
            // of the loop.
            boolean isCurrent = item.isSameAs(currentItem);
            // Only entries that the cache service already tracks get their records checked. The
            // state mirroring after this block runs for the current track whether it is tracked or
            // not.
            if (activity.audioCacheService.isTracked(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              // A record flagged as cached keeps the flag only while on Wi-Fi and while
              // cachedFileExists finds its file; otherwise the flag is cleared. Example: on mobile
              // data wifiConnected is false, so exists is false, and even a file that is present
              // loses its flag.
              if (cacheItem.cached) {
                boolean exists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);
                if (!exists) {
                  // must force cache state to not cached
                  activity.audioCacheService.setCacheFlag(uri, false);
                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED record that is not yet flagged as cached becomes cached when its
                // file is found, and falls back to NONE when it is not. Either way the record
                // changed, so updated is set.
                boolean exists = wifiConnected && activity.cachedFileExists(cacheItem.fileName);
                if (exists) {
                  activity.audioCacheService.setCacheFlag(uri, true);
                }
                else {
                  // replace CacheState.DOWNLOADED with CacheState.NONE
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
              // The state is taken from the record fetched at the start of this iteration.
              CacheItem.CacheState state = cacheItem.state;
              // A QUEUED track is handed to the download queue again only when a network is up,
              // the track is remote and it is not a live stream. Offline, it stays QUEUED for a
              // later pass.
              if (canDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  activity.audioCacheService.queueDownload(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownsPlayer || !isCurrent)) {
                // A record still marked PLAYING or STREAMING is reset to STOPPED when the player
                // is not on that track, or when this playlist does not own the player. The row
                // then stops showing activity.
                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }
            // The current track's record mirrors the service: playing while streaming gives
            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED. A stopped
            // service leaves the record as it is. Example: isPlaying true and isStreaming false
            // writes PLAYING and marks the pass as changed.
            if (ownsPlayer && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                updated = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        }
        else {
          // Without the audio service, only cache-file presence is checked; play states are left
          // as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (!activity.audioCacheService.isTracked(uri)) {
              continue;
            }
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            // Same rule as in the bound branch: the cached flag survives only on Wi-Fi with the
            // file present. A kept flag moves on to the next entry without marking a change.
            if (cacheItem.cached) {
              if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                continue;
              }
              activity.audioCacheService.setCacheFlag(uri, false);
            }
            else {
              // Records that are neither cached nor DOWNLOADED are not touched in this branch.
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                activity.audioCacheService.setCacheFlag(uri, true);
              }
              else {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
              }
            }
            updated = true;
          }
        }
      }
      // The boolean is boxed because the task uses raw AsyncTask types and returns Object.
      return new Boolean(updated);
    }
    /**
     * Nothing needs undoing on cancel; AsyncTask calls onCancelled instead of onPostExecute for a
     * cancelled task.
     */
    @Override
    protected final void onCancelled() {
    }
    /**
     * Runs on the UI thread. The cast holds because doInBackground returns a Boolean on every
     * path. notifyDataSetChanged rebinds every row, because the pass does not record which entries
     * changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean)result;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    /**
     * Back-reference that doInBackground uses for the playlist, both services and
     * cachedFileExists. It must be set before execute is called.
     */
    Audio360332 activity;
  }
  /**
   * -1 until onCreate looks up the string resource of the app's name
   */
  int appNameResId = -1;
  /**
   * Last toolbar color received in onToolbarSwatchReady, where it also becomes the background of
   * the music controls.
   */
  private int toolbarColor;
  /**
   * True from onRetainCustomNonConfigurationInstance until the following onPause, marking a
   * configuration change in progress.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list shown in the RecyclerView. It may be replaced by the service's own Playlist object
   * when both describe the same list, or by the playlist delivered to PlaylistManagerReceiver, so
   * the screen and the service can end up sharing one object.
   */
  private Playlist playlist;
  /**
   * Set in onCreate for a first launch that was not started from a notification. Cleared after the
   * first auto-play attempt, in refreshPlaylistView or onServiceConnected, whichever first sees
   * both a playlist and a service.
   */
  private boolean autoPlayPending;
  /**
   * Looked up again on every updateSeekBar call and set to null in onStop, which also ends the
   * progressUpdater loop.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi cacheSession;
  /**
   * Together with pendingItemIndex, remembers a set-as-sound request while the user is away in a
   * permission dialog or the system write-settings screen. -1 in both means nothing is pending,
   * and every path that finishes or abandons the request resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Created on first use by showToast and then reused, with its text replaced for each message.
   */
  private Toast toast = null;

  /**
   * ARGB color literals with alpha 0xdf (223 of 255) over white. They are the starting values
   * until applyThemeColors recomputes them from the theme or the toolbar swatch.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound is set once the connection completes, and serviceBindRequested once bindService
   * has been called. onStart binds only when both are false, so repeated starts do not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Null until cacheServiceConnection connects. While it is null, context-menu actions fall back
   * to starting AudioCacheService with DOWNLOAD or DELETE intents; uncaching and the progress
   * reset are skipped instead.
   */
  private AudioCacheService audioCacheService = null;
  private boolean cacheBound = false;
  private AudioService audioService = null;
  /**
   * Switches for the context-menu actions. Each one gates both adding the entry in
   * onCreateItemContextMenu and acting on it in onContextItemSelected.
   */
  private boolean alarmEnabled = true;
  private boolean notificationEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Whether the share item appears in the options menu; when false, onCreateOptionsMenu removes
   * it.
   */
  private boolean shareMenuVisible = true;
  /**
   * Toggled on each blinker tick. The value before the flip decides whether the time label is
   * shown or hidden.
   */
  private boolean timeLabelVisible = false;
  /**
   * Created when the activity is constructed on the main thread, so Runnables posted to it run on
   * the UI thread even when they are posted from other threads.
   */
  private final Handler handler = new Handler();
  /**
   * Blinks the current-time label while playback is paused. Each tick shows the label if
   * timeLabelVisible was true and hides it otherwise, then flips the flag, so starting from false
   * the ticks go hide, show, hide. Callers that stop the blinker set the label VISIBLE themselves
   * so it is not left hidden.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (timeLabelVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeLabelVisible = !timeLabelVisible;
      }
    }
  });
  /**
   * Polls the service position once a second while it plays. Each run reschedules itself only if
   * the service is still playing, so the loop ends on pause or stop. It also ends when onStop has
   * set seekBar to null or the service is gone. updateSeekBar starts the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      int position = -1;
      if (audioService == null || seekBar == null) {
        return;
      }
      position = audioService.getCurrentPosition();
      // A value of -1 from getCurrentPosition means no position is available, and the label then
      // shows 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        String positionText = TimeFormatter.format(position);
        setCurrentTimeText(positionText);
      }
      else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        // check periodically
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  /**
   * Display rotation captured in onCreate; stays -1 if the display could not be read.
   */
  private int initialRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It takes priority
   * over the start-of-list auto-play and is used at most once.
   */
  private int autoPlayTrack = -1;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Always yields "audio_event": "Audio" lower-cased gives "audio", and "_event" is appended.
   */
  private static String getEventName() {
    String activityType = "Audio";
    String name = activityType.toLowerCase() + "_event";
    return name;
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  public void onClick(View control) {
    if (control != null) {
      int id = control.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // attach latest playlist
          audioService.setPlaylist(playlist);
          // playlistOffset is reset to 0 every time this activity hands a playlist to the service,
          // here and in every other hand-over.
          audioService.playlistOffset = 0;
          Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", index);
          intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // isPlayingPlaylist is true only when the service's playlist is this one. In that case the
        // service moves to the previous track itself.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            // redraw the playlist UI after changing the track selection
            playlist.previous();
            // recyclerView is expected to be set, since onCreate assigns it before any click can
            // arrive.
            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            // redraw the playlist UI after changing the track selection
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode currentMode = getShuffleMode();
        // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        // setPlaylistMode stores the choice in preferences and shows a confirming toast.
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode currentMode = getRepeatMode();
        // Repeat steps through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, one step per tap.
        switch (currentMode) {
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
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Every track entry was added with the playlist position as its item id and the action as its
    // group id, so both are read back here. An id of -1 is not one of these entries and goes to
    // the superclass.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int itemGroup = menuItem.getGroupId();
    switch (itemGroup) {
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          // On Android 6.0 and later, writing system sounds needs the write-settings grant.
          // Without it the user is first sent through requestWriteSettingsThenSet, and the request
          // resumes in onActivityResult.
          if (canWriteSettings()) {
            setTrackAsSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, position);
          }
          else {
            requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS, position);
          }
        }
        // The event counts as consumed even when the feature is switched off.
        return true;
      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setTrackAsSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, position);
          }
          else {
            requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS, position);
          }
        }
        return true;
      case MENU_GROUP_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setTrackAsSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, position);
          }
          else {
            requestWriteSettingsThenSet(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS, position);
          }
        }
        return true;
      case MENU_GROUP_SHARE:
        // Share builds its text from the selected row's track, not from what is playing. The app
        // name is used when that text comes back empty.
        if (shareEnabled) {
          Intent chooser = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String text = getNowPlayingText(item);
              if (text.length() == 0) {
                String name = AppNameResolver.getName(this, appNameResId);
                text = getString(R.string.listening_to, name);
              }
              chooser = new Intent(Intent.ACTION_SEND);
              chooser.setType("text/plain");
              chooser.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (chooser != null) {
            startActivity(chooser);
          }
        }
        return true;
      case MENU_GROUP_TRACK_INFO:
        // The item is stored before showDialog so that onPrepareDialog for the progress dialog
        // finds it and starts the fetch. It also survives rotation through onSaveInstanceState.
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            pendingTrackInfoItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case MENU_GROUP_PREPARE_TO_PLAY:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          // Prepare-to-play builds a PLAY request for the selected position and wraps it in a
          // PendingIntent, which the cache service fires once the download finishes. Playback
          // therefore starts only after the track is stored. Only remote, non-live tracks qualify.
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Fresh request codes from RequestCodes.next keep this PendingIntent and the load
            // PendingIntent from matching earlier ones with equal intents, which the system would
            // otherwise return unchanged.
            int requestCode = RequestCodes.next();
            Playlist downloadPlaylist = playlist;
            String title = item.title;
            Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", position);
            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
            if (downloadPlaylist != null) {
              intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", downloadPlaylist.id);
            }
            String prefix = Audio360332_PlaylistManager.getActionPrefix();
            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX", prefix);
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", title);
            }
            // The load intent names the same JSON file that savePlaylist and loadPlaylist use, so
            // the saved playlist is the one read back before playing.
            Intent loadIntent = Audio360332_PlaylistManager.createLoadIntent(this, "Audio360332_playlist.json");
            PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            // attach the intent to load the playlist before playing
            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            // A null PendingIntent ends the action with a toast, and no download is requested.
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the download is requested directly with autoplay on.
            // Otherwise the same request goes to AudioCacheService as a DOWNLOAD intent carrying
            // the source URI, the autoplay flag and the PendingIntent.
            if (audioCacheService != null) {
              boolean autoPlay = true;
              audioCacheService.download(item.uri, false, autoPlay, pendingIntent);
            }
            else {
              Intent preparePlayerIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              preparePlayerIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
              boolean autoStart = true;
              preparePlayerIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", autoStart);
              preparePlayerIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(preparePlayerIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;

      case MENU_GROUP_CACHE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Caching is offered only for remote, non-live tracks. Unlike prepare-to-play, no
            // PendingIntent is attached and AUTOPLAY is false, so the track is only stored.
            if (audioCacheService != null) {
              // queue the track for download
              audioCacheService.queueDownload(item.uri);
            }
            else {
              Intent cacheIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
              boolean autoStart = false;
              cacheIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", autoStart);
              startService(cacheIntent);
            }
          }
        }
        return true;
      case MENU_GROUP_UNCACHE:
        // Cancelling a download needs the bound cache service; without it this action does
        // nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        return true;

      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);
          if (item != null) {
            // Deletion goes directly to the bound cache service, or otherwise as a DELETE intent
            // carrying the track's URI.
            if (audioCacheService != null) {
              // delete track from disk cache
              audioCacheService.deleteCachedFile(item.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;

      case MENU_GROUP_PLAY_TRACK:
      case MENU_GROUP_DEFAULT:
        // Play and the default group share one path: select the position, then ask the service to
        // play it.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_PAUSE_TRACK:
        // pause and stop go to whatever the service is playing; position has to be this
        // playlist's current track, it is not sent along
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          playing = playing && playlist.isCurrentIndex(position);
          if (playing) {
            audioService.playlistOffset = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      // Stop follows the same rule as pause. It applies only when this playlist owns the player
      // and the position is its current track, and it also turns auto-resume off.
      case MENU_GROUP_STOP_TRACK:
        if (audioService != null && playlist != null) {
          boolean stopping = playlist.isSamePlaylist(audioService.getPlaylist());
          stopping = stopping && playlist.isCurrentIndex(position);
          if (stopping) {
            audioService.playlistOffset = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        return true;
      case MENU_GROUP_RESTART_TRACK:
        // Restart rewinds the player only when the chosen row is the current track of the playlist
        // the service is playing. Any other row only has its stored progress in the cache service
        // reset to 0 seconds, which needs the cache service to be bound. The list is redrawn
        // whenever either of these happened.
        if (audioService != null && playlist != null) {
          boolean rewind = false;
          boolean rewinding = playlist.isSamePlaylist(audioService.getPlaylist());
          rewinding = rewinding && playlist.isCurrentIndex(position);
          if (rewinding) {
            audioService.playlistOffset = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              String trackUri = playlist.getUri(position);
              int playSeconds = 0;
              audioCacheService.setProgress(trackUri, playSeconds);
            }
            rewind = true;
          }
          else if (audioCacheService != null) {
            String trackUri = playlist.getUri(position);
            int playSeconds = 0;
            audioCacheService.setProgress(trackUri, playSeconds);
            rewind = true;
          }
          if (rewind) {
            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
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
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio360332_activity_title);
    ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
    if (placeholder != null) {
      // The music controls are inflated from their own layout in place of the stub. If nothing
      // comes back, the stub is hidden.
      placeholder.setLayoutResource(R.layout.music_controls);
      // View.NO_ID: the inflated root keeps the id from its own layout instead of being
      // given a new one
      placeholder.setInflatedId(View.NO_ID);
      View inflated = placeholder.inflate();
      if (inflated == null) {
        placeholder.setVisibility(View.GONE);
      }
    }
    // Buttons are stored in fields only if not already set. Each listener is attached only when
    // the view exists in the layout.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler, because setHasFixedSize is called without a null
    // check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // set optimization flag
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The app-name string resource is looked up once; it feeds the share fallback text.
    if (appNameResId == -1) {
      appNameResId = AppNameResolver.getLabelRes(this);
    }
    // True when the restored state had the info dialog open or an info fetch pending. Either case
    // makes the saved playlist acceptable at any age.
    boolean restoredShowingTrackInfo = false;
    // The keys here mirror those written in onSaveInstanceState. A missing key reads as false,
    // null or 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoredShowingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoredShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is put back on the track-title view straight away.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent launchIntent = getIntent();
    boolean fromNotification = false;
    if (launchIntent != null) {
      // A missing extra gives -1, which means no track was requested.
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
    }
    // only auto-play on first creation and not when opened from a notification
    boolean shouldAutoplay = (savedInstanceState == null && !fromNotification);
    autoPlayPending = shouldAutoplay;
    // If the playlist manager is already working for this screen, no new load is started. On first
    // creation the expandable flag is still computed, and the refresh animation resumes when the
    // work in progress is an expansion.
    if (Audio360332_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio360332_track_types, R.array.Audio360332_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio360332_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    else {
      // Expandable playlists are read back from disk asynchronously, with a default maximum age of
      // one day. 1000*60*60*24 = 86,400,000 ms fits in an int, so the int product is exact before
      // it is widened to long.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio360332_track_types, R.array.Audio360332_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
        long maxAgeMillisecs = MILLISECS_PER_DAY;
        // when track info is being shown, use the saved playlist regardless of its age
        if (showingTrackInfo || restoredShowingTrackInfo) {
          maxAgeMillisecs = 0;
        }
        loadPlaylist(maxAgeMillisecs);
      }
      else {
        // A non-expandable playlist is built at once from the resource arrays with the saved
        // shuffle and repeat modes. Its id is this class's name, the same id expandPlaylist gives
        // to the playlist it builds.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio360332/playlist_827744_417767_360332";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio360332_track_files, R.array.Audio360332_track_titles, R.array.Audio360332_track_descriptions, R.array.Audio360332_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        // display the playlist
        refreshPlaylistView();
      }
    }
    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // load the banner ad
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
    // -1 tells applyThemeColors to take the active color from the toolbar theme instead of a
    // swatch.
    applyThemeColors(-1);
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Both the OK button and cancelling clear showingTrackInfo. After that,
        // onSaveInstanceState no longer records the dialog as open, and a recreated screen no
        // longer accepts a saved playlist of any age.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and forgets the pending item, so
        // it is neither saved nor restarted. It also removes the dialog so the next request builds
        // it again.
        DialogInterface.OnCancelListener progressDialogCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask == null) {
              return;
            }
            trackInfoTask.cancel(true); // interrupt busy thread, just in case
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        };
        progressDialog.setOnCancelListener(progressDialogCancelListener);
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        int visibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
        item.setShowAsAction(visibility);
        if (item != null) {
          visibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
          item.setShowAsAction(visibility);
          int drawableId = R.drawable.ic_share_black_24dp;
          item.setIcon(drawableId);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    boolean valid = needRefreshAction;
    if (valid) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      valid = refreshProgressActive;
      if (valid) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    int itemId = menuItem.getItemId();
    switch (itemId) {
      case R.id.refresh:
        // The list position is saved before the playlist is expanded again.
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        // The share text prefers the service's now-playing text, ignoring the no_track
        // placeholder, and appends the current item's URI when the item has a link. Without a
        // track in the service, the selected playlist item is used. Example: a title Song with a
        // linked item gives the listening_to text for Song, a space and the URI. With nothing at
        // all, the app name is used.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          boolean hasTitle = title != null && title.length() > 0;
          if (hasTitle && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasLink()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item = playlist.getCurrentItem();
          text = getNowPlayingText(item);
        }
        if (text.length() == 0) {
          String name = AppNameResolver.getName(this, appNameResId);
          text = getString(R.string.listening_to, name);
        }
        Intent chooser = new Intent(Intent.ACTION_SEND);
        chooser.setType("text/plain");
        chooser.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(chooser);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // There is no jump to the current track; this item only shows the no_current_track toast.
      case R.id.goto_current_track:
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(this, R.string.no_current_track, duration).show();
        break;
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a playlist; without one they are passed to the superclass instead.
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    configChanging = false;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = null;
          String title = "";
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty title is replaced by the track_has_no_title string.
            title = trackInfoTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          String artist = trackInfoArtist;
          boolean displayArtist = (artist != null && artist.length() > 0);
          if (!displayArtist) {
            if (artistHeading != null) {
              int visibility = View.GONE;
              artistHeading.setVisibility(visibility);
            }
            if (artistLine != null) {
              int visibility = View.GONE;
              artistLine.setVisibility(visibility);
            }
            if (textView != null) {
              int visibility = View.GONE;
              textView.setVisibility(visibility);
            }
          }
          else {
            if (artistHeading != null) {
              int visibility = View.VISIBLE;
              artistHeading.setVisibility(visibility);
            }
            if (artistLine != null) {
              int visibility = View.VISIBLE;
              artistLine.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(artist);
              int visibility = View.VISIBLE;
              textView.setVisibility(visibility);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          String album = trackInfoAlbum;
          boolean displayAlbum = (album != null && album.length() > 0);
          if (!displayAlbum) {
            if (albumHeading != null) {
              int visibility = View.GONE;
              albumHeading.setVisibility(visibility);
            }
            if (albumLine != null) {
              int visibility = View.GONE;
              albumLine.setVisibility(visibility);
            }
            if (textView != null) {
              int visibility = View.GONE;
              textView.setVisibility(visibility);
            }
          }
          else {
            if (albumHeading != null) {
              int visibility = View.VISIBLE;
              albumHeading.setVisibility(visibility);
            }
            if (albumLine != null) {
              int visibility = View.VISIBLE;
              albumLine.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(album);
              int visibility = View.VISIBLE;
              textView.setVisibility(visibility);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          String year = trackInfoYear;
          boolean displayYear = (year != null && year.length() > 0);
          if (!displayYear) {
            if (yearHeading != null) {
              int visibility = View.GONE;
              yearHeading.setVisibility(visibility);
            }
            if (yearLine != null) {
              int visibility = View.GONE;
              yearLine.setVisibility(visibility);
            }
            if (textView != null) {
              int visibility = View.GONE;
              textView.setVisibility(visibility);
            }
          }
          else {
            if (yearHeading != null) {
              int visibility = View.VISIBLE;
              yearHeading.setVisibility(visibility);
            }
            if (yearLine != null) {
              int visibility = View.VISIBLE;
              yearLine.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(year);
              int visibility = View.VISIBLE;
              textView.setVisibility(visibility);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          String shoutcast = trackInfoShoutcast;
          boolean displayShoutcast = (shoutcast != null && shoutcast.length() > 0);
          if (!displayShoutcast) {
            if (shoutcastHeading != null) {
              int visibility = View.GONE;
              shoutcastHeading.setVisibility(visibility);
            }
            if (shoutcastLine != null) {
              int visibility = View.GONE;
              shoutcastLine.setVisibility(visibility);
            }
            if (textView != null) {
              int visibility = View.GONE;
              textView.setVisibility(visibility);
            }
          }
          else {
            if (shoutcastHeading != null) {
              int visibility = View.VISIBLE;
              shoutcastHeading.setVisibility(visibility);
            }
            if (shoutcastLine != null) {
              int visibility = View.VISIBLE;
              shoutcastLine.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(shoutcast);
              int visibility = View.VISIBLE;
              textView.setVisibility(visibility);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          String description = trackInfoDescription;
          boolean displayDescription = (description != null && description.length() > 0);
          if (!displayDescription) {
            if (descriptionHeading != null) {
              int visibility = View.GONE;
              descriptionHeading.setVisibility(visibility);
            }
            if (descriptionLine != null) {
              int visibility = View.GONE;
              descriptionLine.setVisibility(visibility);
            }
            if (textView != null) {
              int visibility = View.GONE;
              textView.setVisibility(visibility);
            }
          }
          else {
            if (descriptionHeading != null) {
              int visibility = View.VISIBLE;
              descriptionHeading.setVisibility(visibility);
            }
            if (descriptionLine != null) {
              int visibility = View.VISIBLE;
              descriptionLine.setVisibility(visibility);
            }
            if (textView != null) {
              textView.setText(description);
              int visibility = View.VISIBLE;
              textView.setVisibility(visibility);
              // restore position in dialog scroll view
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // The fetch is chosen by the kind of item. Live streams query the stream, other non-asset
        // items go through CacheMetadataTask with their URI, and bundled assets are opened from
        // the app's assets for AssetMetadataTask.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          boolean isLive = item.type.isLiveStream();
          if (isLive) {
            // the live-stream check passes item.uri and is true when it is non-null and differs
            // from lastBadHtml; a uri equal to it is shown at once with an empty payload and no
            // fetch
            if (!isNewBadHtml(item.uri)) {
              showTrackInfo(item, TrackMetadata.empty());
            }
            else {
              // Kept set while the fetch runs so that a rotation saves it. When the managed dialog
              // is restored and prepared again, the fetch starts over.
              pendingTrackInfoItem = item;
              TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
              // get the track info of the live stream on a worker thread
              StreamMetadataTask jsoupTask = new StreamMetadataTask(callback);
              trackInfoTask = jsoupTask;
              // load in background and pass metadata to callback
              jsoupTask.execute(new String[]{item.uri});
            }
          }
          else {
            pendingTrackInfoItem = item;
            Audio360332InfoCallback callback = new Audio360332InfoCallback(this, item);
            if (!item.isAsset()) {
              CacheMetadataTask streamTask = new CacheMetadataTask(callback);
              trackInfoTask = streamTask;
              // load in background and pass metadata to callback
              streamTask.execute(new String[]{item.uri});
            }
            else {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              trackInfoTask = task;
              try {
                String path = item.uri;
                // The asset path is prefixed with the playlist's audio folder when one is set:
                // folder "audio" and uri "a.mp3" open "audio/a.mp3". Without a folder, the uri is
                // opened as it is.
                String folder = (playlist != null ? playlist.audioFolder : null);
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                // load in background and pass metadata to callback
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch (IOException ex) {
                // If the asset cannot be opened, the request is dropped and TrackInfoFallback is
                // posted to the handler, rather than the dialog being opened from inside this
                // callback.
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoFallback(this, item));
                }
              }
            }
          }
        }
        else {
          // with nothing to fetch the progress dialog is removed and an error toast shown; posting
          // lets the current showDialog call finish first
          if (handler != null) {
            handler.post(new TrackInfoErrorToast(this));
          }
        }
        break;
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int checkedId = R.id.shuffle_mode_on;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        }
        menuItem = subMenu.findItem(checkedId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
        }
        menuItem = subMenu.findItem(checkedId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setTrackAsSound(pendingItemIndex, ALARM);
        }
      }
      break;
      case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setTrackAsSound(pendingItemIndex, NOTIFICATION);
        }
      }
      break;
      case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setTrackAsSound(pendingItemIndex, RINGTONE);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // forget about the handled request
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    if (!playlistExpandable) {
      return;
    }
    AdHelper.reset();
    PlaylistStatus status = Audio360332_PlaylistManager.loadStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    }
    else if (status == PlaylistStatus.SAVED) {
      long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
      long maxAgeMillisecs = MILLISECS_PER_DAY;
      loadPlaylist(maxAgeMillisecs);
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
    // a configuration change is in progress
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves the pending fetch, the info-dialog fields and the refresh flags under the keys
    // onCreate reads. The info dialog's scroll position is read from the live view only while the
    // dialog is showing; otherwise it is not written.
    super.onSaveInstanceState(savedInstanceState);
    AudioItem item = pendingTrackInfoItem;
    if (item != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", item);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // remember position in dialog scroll view
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  @Override
  protected void onStart() {
    // Binds to AudioService once per start and registers each of the three local receivers only if
    // it is not already registered. Finally it refreshes the seek bar. If the service is not
    // connected yet, the bar stays disabled until onServiceConnected calls updateSeekBar again.
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateSeekBar();
  }
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio360332_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // a requested binding is undone too, even before its connection completes
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int trackColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      boolean hasController = (view != null);
      if (hasController) {
        view.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(trackColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Managed dialog ids used with showDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * These request codes double as permission request codes and as selectors for the sound to set:
   * 1 ringtone, 2 notification, 3 alarm.
   */
  private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS = 1;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS = 2;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS = 3;
  // sound types passed to SetRingtoneService
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 4;
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  /**
   * Context-menu group ids. The group picks the action in onContextItemSelected, while the item id
   * holds the playlist position.
   */
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_PAUSE_TRACK = 16;
  private static final int MENU_GROUP_STOP_TRACK = 17;
  private static final int MENU_GROUP_RESTART_TRACK = 18;
  private static final int MENU_GROUP_DEFAULT = 15;
  private static final int MENU_GROUP_CACHE = 12;
  private static final int MENU_GROUP_UNCACHE = 13;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_PREPARE_TO_PLAY = 11;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_DELETE = 19;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Last text put on the track-title view. It is saved in instance state and compared against
   * no_track when playback stops.
   */
  private String statusText;
  private View trackInfoView;

  // retain track info across screen rotation
  AudioItem pendingTrackInfoItem;
  /**
   * The metadata fetch in progress, or null. It is cancelled with interruption when the progress
   * dialog is cancelled and in onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * Value that isNewBadHtml compares against track URIs, saved under the "LastBad7Html" key. Being
   * volatile, a write from any thread is visible to later reads on the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog's text. It is restored after rotation and reset to 0 for each
   * new track's info.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation then.
   */
  private boolean refreshProgressActive;
  /**
   * Whether the refresh menu item is offered; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Result of Playlist.isExpandable for this screen's resource arrays. When true, the list is
   * loaded or expanded through the playlist manager instead of being built in onCreate.
   */
  private boolean playlistExpandable;
  @Override
  protected String getActivityTypeForAnalytics() {
    String type = "Audio";
    return type;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    boolean handleCustomWindowColor = false;
    return handleCustomWindowColor;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    boolean detail = false;
    return detail;
  }
  @Override
  protected boolean isParentReachable() {
    String flavor = "material";
    boolean reachable = reachability.isReachable(this, flavor);
    return reachable;
  }
  @Override
  protected boolean isToolbarEnabled() {
    boolean enabled = true;
    return enabled;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          setTrackAsSoundWithPermission(permissionRequestCode, pendingItemIndex);
        }
      }
      else {
        // forget about any request to do so
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio360332_activity_title);
  }
  /**
   * A trackColor of -1 takes the active color from the toolbar theme's text color, or keeps the
   * current one if the theme cannot be resolved; any other value is used directly. The inactive
   * color is derived from the theme and the active color, falling back to the active color.
   * Transport buttons, the title and the time labels get the active color; shuffle and repeat get
   * the inactive one until their indicators are updated.
   */
  private void applyThemeColors(int trackColor) {
    if (trackColor == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, themeResId));
      }
    }
    else {
      activeColor = trackColor;
    }
    inactiveColor = activeColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, themeResId), activeColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }
  /**
   * Asks the playlist manager service to expand the playlist from the resource arrays and then
   * save the result to the JSON file. A freshly built playlist carrying the path, id and current
   * modes is handed over first through setCurrentPlaylist. The refresh animation runs until a
   * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    // start PlaylistManager service
    Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360332_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio360332/playlist_827744_417767_360332";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio360332_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360332_track_files);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360332_track_titles);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360332_track_descriptions);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360332_track_types);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360332_playlist.json");
    boolean saveAfterExpanding = true;
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
    startService(intent);
    startRefreshAnimation();
  }
  /**
   * The stored preference wins. The fallbacks (the playlist, then the service, then OFF) are used
   * only when no preferences object is returned. A stored name that is not a RepeatMode constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String key = REPEAT_MODE;
      String name = prefs.getString(key, defaultValue);
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        }
        else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }
  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the default name and as the final fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
      String key = PLAYLIST_MODE;
      String name = prefs.getString(key, defaultValue);
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }
  /**
   * A named preferences file shared by every screen that opens the same name, unlike
   * getPreferences, which is private to this activity class.
   */
  private SharedPreferences getAppPrefs() {
    String name = "com.fo4.fifaonline4soundtrack.AudioActivity";
    SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
    return prefs;
  }
  /**
   * Builds a one-line description and wraps it in the listening_to string. With a title, the
   * non-empty tags are appended in parentheses in the order album, artist, year, separated by
   * commas, followed by the URI for linked items. Example: title Song, album Live, an empty artist
   * and year Y give "Song (Live, Y)". Without a title, the URI alone is used, or an empty string.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      final boolean displayTitle = (text != null && text.length() > 0);
      if (displayTitle) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        final boolean displayAlbum = (album != null && album.length() > 0);
        final boolean displayArtist = (artist != null && artist.length() > 0);
        final boolean displayYear = (year != null && year.length() > 0);
        boolean displayTags = (displayAlbum || displayArtist || displayYear);
        if (displayTags) {
          text += " (";
          if (displayAlbum) {
            text += album;
            if (displayArtist) {
              text += ", " + artist;
            }
            if (displayYear) {
              text += ", " + year;
            }
          }
          else if (displayArtist) {
            text += artist;
            if (displayYear) {
              text += ", " + year;
            }
          }
          else if (displayYear) {
            text += year;
          }
          text += ")";
        }
        if (item.hasLink()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
        else {
          text = "";
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }
  /**
   * Asks the playlist manager to read the saved JSON playlist, passing maxAgeMillisecs as the age
   * limit. The answer comes back as PLAYLIST_LOADED, which installs the list, or
   * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    // start PlaylistManager service to try and retrieve the playlist from disk
    String action = "com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.action.LOAD";
    Intent intent = new Intent(action, null, this, Audio360332_PlaylistManager.class);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360332_playlist.json");
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }
  /**
   * Attaches the playlist to the list, creating the adapter on first use, and scrolls to the
   * position that savePreferences stored. It then tries auto-play if both a playlist and a service
   * are present: the launch intent's track if one was given, otherwise track 0 when
   * autoPlayPending is set. Playback starts only when the service is stopped, or paused on another
   * playlist, so a paused track of this list is not replaced.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360332));
    }
    else {
      PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences opens this activity's private file; position 0 is used when nothing was
    // saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // restore the list position
    if (prefs != null) {
      int defaultFirst = 0;
      int first = prefs.getInt(LIST_INDEX, defaultFirst);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(first);
      }
    }
    if (playlist != null && audioService != null) {
      // an explicit auto-play track is used once and then cleared, whether or not it played; it
      // only plays if the service is stopped or paused on another playlist
      if (autoPlayTrack >= 0) {
        boolean ownsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !ownsPlayer)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending auto-play, the method returns here, before the auto-play flag is
        // touched.
        if (!autoPlayPending) {
          return;
        }
        boolean ownsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !ownsPlayer)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Before Android 6.0 the write-settings grant does not exist, and true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }
  // checks whether the cached file at the given path exists
  private boolean cachedFileExists(String path) {
    // A null or empty path, or an unbound cache service, counts as missing. Otherwise the cache
    // service resolves the name to a full file path, which is checked on disk.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }
  /**
   * Used to hide the ringtone menu entry and to refuse ringtones on devices without telephony.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      // a missing TelephonyManager counts as having phone service
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhoneService = false;
      }
    }
    return hasPhoneService;
  }
  /**
   * Callers pass a track URI. Returns true for a non-null value that differs from lastBadHtml;
   * while lastBadHtml is null, every non-null URI counts as new.
   */
  private boolean isNewBadHtml(String html) {
    boolean fresh = (html != null && !html.equals(lastBadHtml));
    return fresh;
  }
  /**
   * True only when both the service and a playlist exist and the service's playlist is the same
   * playlist. Broadcast handling, seeking and the play/pause display all depend on it.
   */
  private boolean isPlayingPlaylist() {
    boolean isPlayingPlaylist = false;
    boolean playlistMissing = (audioService == null || playlist == null);
    if (!playlistMissing) {
      isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return isPlayingPlaylist;
  }
  /**
   * Runs on the UI thread through showTrackInfo and removes the progress dialog. With no payload,
   * or with the shared empty payload (compared by reference), only the title is set and the status
   * text is empty. Otherwise the song title is added after a blank line, and the status text lists
   * online or offline, current and unique listeners, peak, max and bitrate on separate lines.
   * Artist, album and year are emptied so that onPrepareDialog hides those sections.
   */
  private void processTrackInfo(final AudioItem item, final TrackMetadata payload) {
    removeDialog(DIALOG_GETTING_TRACK_INFO);
    String message;
    if (payload == null || payload == TrackMetadata.empty()) {
      trackInfoTitle = item.title;
      message = "";
    }
    else {
      String lineSeparator = System.getProperty("line.separator");
      if (payload.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + payload.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      int stringId = R.string.metadata_status_offline;
      if (payload.status != 0) {
        stringId = R.string.metadata_status_online;
      }
      message = getString(stringId) + lineSeparator;
      stringId = R.string.metadata_current_listeners;
      int current = payload.currentListeners;
      int unique = payload.uniqueListeners;
      message += getString(stringId, current, unique) + lineSeparator;
      stringId = R.string.metadata_peak_listeners;
      int peak = payload.peakListeners;
      message += getString(stringId, peak) + lineSeparator;
      stringId = R.string.metadata_max_listeners;
      int max = payload.maxListeners;
      message += getString(stringId, max) + lineSeparator;
      stringId = R.string.metadata_bitrate;
      int bitrate = payload.bitrate;
      message += getString(stringId, bitrate);
    }
    trackInfoShoutcast = message;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(DIALOG_TRACK_INFO);
    isNewBadHtml(item.uri);
  }
  /**
   * Shows a confirm dialog. OK opens the system write-settings screen for this package with
   * request code 50, which onActivityResult handles. The negative button, or dismissing the
   * dialog, clears the remembered request.
   */
  private void requestWriteSettingsThenSet(int type, int position) {
    // remember the request in case the user grants the permission in the settings screen
    permissionRequestCode = type;
    pendingItemIndex = position;
    String title = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Uri uri;
        Intent intent;
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            uri = Uri.parse("package:com.fo4.fifaonline4soundtrack");
            intent.setData(uri);
            startActivityForResult(intent, 50);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // user cancelled the dialog
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(title, clickListener, cancelListener);
  }
  // hands the playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    // When the service holds another Playlist object for the same list, the new one takes over the
    // service's current track. The service's current index is used if it still points at the
    // service's current item; otherwise that item is searched for in the new list, first by
    // identity and then by URI. If the service list equals this activity's playlist, only the
    // playback state is copied. A service playlist for a different list is left alone, and the
    // method returns without handing over.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.checkState();
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        // Example: the service's index is 3, but its current item is no longer at 3. The item is
        // then looked up in the new list, and setCurrentIndex is called only if isValidIndex
        // accepts the resulting index, which is -1 when nothing matched.
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currentItem.uri);
            }
          }
          else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // The playback state is copied onto the new list whenever the service had a playlist.
      newPlaylist.playerState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playlistOffset = 0;
  }
  /**
   * Looks up the seek bar again on every call and enables it only while the service plays this
   * playlist. With a track loaded, it sets the range to the duration, fills the title if the title
   * view was dropped, shows the position and duration (0:00 for -1) and starts the progress loop
   * while playing. The change listener is installed again on each call. Only user drags seek, and
   * only while this playlist is playing, but the time label follows the drag either way.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlayingPlaylist()) {
      seekBar.setEnabled(false);
      return;
    }
    seekBar.setEnabled(true);
    String position = null;
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      if (trackTitleView == null) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      int seekPosition = audioService.getCurrentPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        position = TimeFormatter.format(seekPosition);
      }
      else {
        seekBar.setProgress(0);
        position = "0:00";
      }
      setCurrentTimeText(position);
      int duration = audioService.getDuration();
      String durationText = null;
      if (duration != -1) {
        durationText = TimeFormatter.format(duration);
      }
      else {
        durationText = "0:00";
      }
      setTotalTimeText(durationText);
      if (audioService.isPlaying()) {
        // check periodically
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      seekBar.setProgress(0);
    }
    // seek when the user drags the seek bar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            String seekPosition = TimeFormatter.format(progress);
            setCurrentTimeText(seekPosition);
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
    updatePlayPauseButtons(audioService.isPlaying());
  }
  /**
   * Hands the current playlist to the manager through setCurrentPlaylist before starting the SAVE
   * request, so the service has the list to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.action.SAVE", null, this, Audio360332_PlaylistManager.class);
    intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360332_playlist.json");
    Audio360332_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Stores the first fully visible row (0 when no row is fully visible, which is reported as -1)
   * in this activity's private preferences. With a playlist, it also stores the player state and
   * current index. commit writes synchronously.
   */
  private void savePreferences() {
    if (layoutManager == null) {
      return;
    }
    int defaultFirst = 0;
    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (first == -1) {
      first = defaultFirst;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(LIST_INDEX, first);
        if (playlist != null) {
          String playerState = playlist.playerState.name();
          editor.putString(PLAYER_STATE, playerState);
          int currentTrack = playlist.getCurrentIndex();
          editor.putInt(CURRENT_TRACK, currentTrack);
        }
        editor.commit();
      }
    }
  }
  // set the current time text, looking up the view if needed
  private void setCurrentTimeText(String position) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(position);
    }
  }
  // set the total time text, looking up the view if needed
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  // set the track title text, looking up the view if needed
  private void setTrackTitle(String title) {
    // statusText is updated even when no title view is found, so the text still reaches instance
    // state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  /**
   * Selects the row, then plays it through the service, using the adapter's item at the same
   * position. With no adapter item or no service, nothing is sent. Auto-resume is turned off, and
   * the title view reference is dropped so that updateSeekBar rewrites the title from the service.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      // attach the updated playlist
      audioService.setPlaylist(playlist);
      audioService.playlistOffset = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      // If the connection has not completed, the play intent is also used for binding, and
      // updateSeekBar then runs from onServiceConnected.
      if (!serviceBound) {
        // bind the AudioService
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }
  /**
   * Sets the shuffle mode on this screen's playlist and on the service's playlist, shuffling each
   * one when switching to SHUFFLE. The service list is shuffled only when matchesOrder says its
   * order differs from the local list, so a list that already matches is not shuffled a second
   * time. The mode is stored under PLAYLIST_MODE, the indicator is repainted and the optional
   * toast is shown.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffled = true;
        if (playlist != null) {
          shuffled = !serviceList.matchesOrder(playlist);
        }
        if (shuffled) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = PLAYLIST_MODE;
        editor.putString(key, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  /**
   * Applies the repeat mode to the service and to the local playlist, repaints the indicator,
   * stores the mode under REPEAT_MODE and shows the toast if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = REPEAT_MODE;
        editor.putString(key, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  /**
   * The checks run in this order, and each failure ends with a toast: external storage is mounted,
   * a playlist exists, the row is valid, the track is not a live stream, and for ringtones the
   * device has a phone. Then SetRingtoneService receives the item, the playlist's audio folder and
   * the type; its reply is broadcast to SetRingtoneReceiver.
   */
  private void setTrackAsSound(int position, int type) {
    if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    boolean live = item.type.isLiveStream();
    if (live) {
      String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      return;
    }
    boolean gotPhoneService = hasPhoneService();
    if (!gotPhoneService && type == RINGTONE) {
      String format = getString(R.string.unable_to_set_ringtone_on_wifi);
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", item);
    String audioFolder = playlist.audioFolder;
    intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", audioFolder);
    intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  /**
   * Stores the request first so that the asynchronous permission answer can find it. Without
   * storage permission, it either explains and then asks, or asks at once, and
   * onRequestPermissionsResult continues from there. With the permission already granted, the
   * request code is mapped to ringtone, notification or alarm, applied immediately and then
   * cleared. An unknown code sets nothing.
   */
  private void setTrackAsSoundWithPermission(int request_code, int itemIndex) {
    // remember request in case user grants permissions
    permissionRequestCode = request_code;
    pendingItemIndex = itemIndex;
    // Permission is not granted
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String title = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request the permission after the explanation
                ActivityCompat.requestPermissions(Audio360332.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // user cancelled the dialog
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(title, clickListener, cancelListener);
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
      }
    }
    else {
      int sound_type = -1;
      switch (request_code) {
        case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE_SETTINGS:
          sound_type = RINGTONE;
          setTrackAsSound(itemIndex, sound_type);
          break;
        case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SETTINGS:
          sound_type = NOTIFICATION;
          setTrackAsSound(itemIndex, sound_type);
          break;
        case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SETTINGS:
          sound_type = ALARM;
          setTrackAsSound(itemIndex, sound_type);
          break;
      }
      // forget about the handled request
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  /**
   * Maps RINGTONE, NOTIFICATION and ALARM to their display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int sound_name_id = -1;
    switch (type) {
      case RINGTONE:
        sound_name_id = R.string.ringtone;
        break;
      case NOTIFICATION:
        sound_name_id = R.string.notification_sound;
        break;
      case ALARM:
        sound_name_id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    String type_text = getString(sound_name_id);
    return type_text;
  }
  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant.
   * Dismissing without pressing a button goes to the cancel listener.
   */
  private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  /**
   * Null or empty messages are ignored.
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
   * The point where the metadata fetches finish. It clears the running task and the pending item
   * at once, then posts processTrackInfo to the main-thread handler, so the dialog work runs on
   * the UI thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata payload) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          processTrackInfo(item, payload);
        }
      });
    }
  }
    // The three helpers below run from the track-info callbacks (Audio360332InfoCallback,
    // TrackInfoFallback) around showDialog(2).
    static void resetTrackInfoViews(Audio360332 activity) {
        // The answered request is cleared, as showTrackInfo does, so a state save no longer stores
        // it as pending and a rotation does not start the fetch again.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }
    static void populateTrackInfoViews(Audio360332 activity) {
        // onPrepareDialog(2) puts the fields into the views; a new info dialog opens scrolled to
        // the top.
        activity.trackInfoScrollY = 0;
    }
    static void prepareTrackInfoDialog(Audio360332 activity) {
        // An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }
  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it records the request
   * in refreshProgressActive so that onCreateOptionsMenu starts the animation later.
   */
  private void startRefreshAnimation() {
    boolean startPending = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startPending = false;
    }
    refreshProgressActive = startPending;
  }
  /**
   * Collapses the action view if the item is present, and clears the pending flag in every case.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }
  /**
   * Exactly one of play and pause is visible; pause is shown only when playing is true and the
   * service plays this playlist. Buttons are looked up lazily and skipped if absent.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPauseButton = (playing && isPlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
   * active color, and ALL_TRACKS the plain icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int repeatIconResId;
      int repeatThemeColor;
      switch (repeatMode) {
        case OFF:
          repeatIconResId = R.drawable.ic_repeat_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIconResId));
          repeatThemeColor = inactiveColor;
          break;
        case ONE_TRACK:
          repeatIconResId = R.drawable.ic_repeat_one_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIconResId));
          repeatThemeColor = activeColor;
          break;
        case ALL_TRACKS:
          repeatIconResId = R.drawable.ic_repeat_black_24dp;
          repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIconResId));
          int attributeId = R.attr.colorPrimary;
          int primaryColor = ThemeUtils.resolveColor(this, attributeId);
          repeatIndicator.setColorFilter(primaryColor);
          repeatThemeColor = activeColor;
          break;
        default:
          {
            repeatIconResId = R.drawable.ic_repeat_black_24dp;
            repeatIndicator.setImageDrawable(getResources().getDrawable(repeatIconResId));
            repeatThemeColor = inactiveColor;
            repeatIndicator.setColorFilter(repeatThemeColor, PorterDuff.Mode.SRC_IN);
            return;
          }
      }
      repeatIndicator.setColorFilter(repeatThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  /**
   * SEQUENTIAL resets the icon and tints it with the inactive color; SHUFFLE keeps the current
   * icon and tints it with the active color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int shuffleIconResId;
      int shuffleThemeColor;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIconResId = R.drawable.ic_shuffle_black_24dp;
          Drawable shuffleDrawable = getResources().getDrawable(shuffleIconResId);
          shuffleIndicator.setImageDrawable(shuffleDrawable);
          shuffleThemeColor = inactiveColor;
          break;
        case SHUFFLE:
          shuffleThemeColor = activeColor;
          break;
        default:
          shuffleIconResId = R.drawable.ic_shuffle_black_24dp;
          shuffleDrawable = getResources().getDrawable(shuffleIconResId);
          shuffleIndicator.setImageDrawable(shuffleDrawable);
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(shuffleThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled) {
      boolean gotPhoneService = hasPhoneService();
      if (gotPhoneService) {
        menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  // ---- SERVICES -------------------------------------------------

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Takes the service from the binder, marks the binding as complete, refreshes the seek bar and
    // starts the blinker if playback is paused. It then reconciles the playlists. A non-empty
    // service playlist for the same list replaces this screen's object so both share it, an empty
    // or missing one receives this screen's list, and a different list keeps playing. Finally it
    // makes the pending auto-play attempt and repaints the mode indicators.
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      audioService = (AudioService)binder.reference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean autoplay = false;
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playlistOffset = 0;
            audioService.setAutoResume(autoplay);
            // refresh the adapter with the service playlist
            PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playlistOffset = 0;
          audioService.setAutoResume(autoplay);
        }
        // auto-play is also handled here because refreshPlaylistView may run before the service is
        // bound and then skips it; the explicit track from the launch intent wins over the
        // start-of-list default; as there, playback starts only when the service is stopped, or
        // paused on a different playlist
        boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          // play from the beginning on creation
          if (mayAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // update the mode indicators
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder)iBinder;
      audioCacheService = (AudioCacheService)binder.reference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio360332_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheSession = null;
    }
  };
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing: {
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // Stopped resets the bar and the label to zero and clears the title, unless the title
          // already shows the no_track text.
          case Stopped: {
            int startTime = 0;
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(startTime);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
        }
        RecyclerView.Adapter adapter =  recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String seekPositionText = TimeFormatter.format(seekPosition);
          setCurrentTimeText(seekPositionText);
        }
      }
      else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action)) {
        // Errors replace the title with the message; a broadcast without a message leaves the
        // title as it is.
        String errorMessage = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Installs playlists coming from the manager. serviceIsPlaying is computed against the old
     * list before it is replaced, and is false with no service or when the service holds a
     * different list. LOADED and EXPANDED adopt the manager's list with the stored modes, sync it
     * to the service, and refresh the view and indicators. If the service was on this list, they
     * hand it over; LOADED also saves it again. NOT_LOADED falls back to expanding, and an
     * ERROR_EXPANDING status stops the animation.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean serviceIsPlaying = true;
      String action = intent.getAction();
      if ("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null) {
          serviceIsPlaying = false;
        }
        else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
            serviceIsPlaying = false;
          }
        }
        // The modes come from preferences and override whatever the loaded file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio360332_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (serviceIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
          }
          updateSeekBar();
          // A paused player on this list restarts the time-label blink.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null) {
          serviceIsPlaying = false;
        }
        else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
            serviceIsPlaying = false;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio360332_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (serviceIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
          }
        }
        // The animation stops even when no playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
