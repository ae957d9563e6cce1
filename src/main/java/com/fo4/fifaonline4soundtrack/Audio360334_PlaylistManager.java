/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome by local broadcast. A load reads a saved playlist, rejects it if older than
 * the allowed age, and publishes it as the static current playlist. Expand and save act on that
 * current playlist, so a load or setCurrentPlaylist must come first. Each step records a
 * PlaylistStatus both in memory and in shared preferences, where the static status queries read
 * it. A cancel request arrives through onStartCommand on the main thread and sets flags that the
 * worker thread checks after loading or expanding.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio360334_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
      "com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager";
  private static final String ACTION_LOAD =
      ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + ".action.CANCEL";
  static final String PLAYLIST_LOADED =
      ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED =
      ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_EXPANDED =
      ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR =
      ACTION_PREFIX + ".broadcast.ERROR";
  private static final String EXTRA_FILENAME =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS";
  private static final String PREFS_NAME =
      "com.fo4.fifaonline4soundtrack.Audio360334.PlaylistManager";
  /**
   * Key in the PREFS_NAME preferences file under which setStatus stores the status constant's name
   * and readStatus reads it back.
   */
  private static final String KEY_PLAYLIST_STATUS = "STATUS";
  /**
   * Static, so it outlives a single service instance; only a successful load or expand, or
   * setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread; nothing here
   * clears it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so onStartCommand and onDestroy can reach the loader that the worker thread is
   * using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;


  public Audio360334_PlaylistManager() {
    super("Audio360334_PlaylistManager");
  }


  /**
   * Sets a maximum age of 0, which loadPlaylist treats as no limit, so a load started from this
   * intent never ends as STALE; without the extra the default would be one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audio360334_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }


  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled or
   * has failed. A failed loader gives ERROR_LOADING; on a cancel the status set by the caller is
   * left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stored in the field rather than a local, so a cancel from another thread can mark this
    // loader.
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      PlaylistStatus endStatus;
      try {
        // The clock is read before load, so the time spent reading the file does not count toward
        // the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileLastModifiedMillis = loader.savedAt;
          long fileAgeMillis = now - fileLastModifiedMillis;
          // A non-positive maximum age accepts a playlist of any age.
          if (maxAgeMillis > 0 && (fileAgeMillis < 0
                  || fileAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          result = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist here; the caller publishes it as currentPlaylist only
          // afterwards.
          AudioService.onPlaylistLoaded(result);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      } catch (FileNotFoundException e) {
        // Must stay ahead of the IOException catch because FileNotFoundException is a subclass of
        // IOException.
        endStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        endStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached through one of the catches, because the try block always returns.
      setStatus(endStatus);
    }
    return result;
  }


  /**
   * Static and backed by preferences, so other components can see the last recorded status without
   * a reference to the service. valueOf throws IllegalArgumentException if the stored text is not
   * a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    return prefs != null && prefs.contains(KEY_PLAYLIST_STATUS)
        ? PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS,
            PlaylistStatus.UNKNOWN.name()))
        : fallback;
  }


  public static String getActionPrefix() {
    // The trailing dot makes the result a prefix of every action and broadcast name built above;
    // the extra keys use a different prefix and do not match it.
    return ACTION_PREFIX + ".";
  }


  /**
   * Lets other components provide the playlist that later EXPAND and SAVE requests act on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast;
    // nothing is written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field; onDestroy leaves it alone while the status is SAVING, so a save
      // in progress is not marked cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(
              playlistSavedIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }


  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows.
   * Receivers that call readStatus then see the final status and not an earlier one.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_PLAYLIST_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }


  /**
   * Sends the current status field, so each caller first calls setStatus with the error status;
   * the filename and playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(PLAYLIST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }


  /**
   * Null until a load, an expand or setCurrentPlaylist has supplied a playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
   * These queries read the stored status rather than the field, so they reflect the last status
   * any instance recorded.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }


  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }


  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Set here because every broadcast from the worker thread uses it, and onCreate runs before
    // any intent is handled.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // Marks a running or queued loader as cancelled, except during a save, so a save already under
    // way is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isRunning() || loader.isQueued())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isQueued())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Stored first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel signal outranks the result: the service flag, this load's loader, or an
          // expander left from an earlier EXPAND on this instance.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(PLAYLIST_LOADED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast, so receivers that call getCurrentPlaylist get the
              // new playlist.
              currentPlaylist = loadedPlaylist;
              playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                  loadedPlaylist.id);
              broadcaster.sendBroadcast(
                  playlistLoadedIntent);
            }
          } else {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING as set by loadPlaylist.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(
                playlistNotLoadedIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          final String playlistId = playlistToExpand.id;
          // All four array ids must be supplied; getStringArray with the default 0 throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: with no filename extra, filename is null, so !"".equals(null) is true and a
          // requested save goes ahead; savePlaylist then ends as ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist;
          // A cancel that arrived before this point stops the request before any resources are
          // read; the status becomes CANCELLED_EXPANDING.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
            return;
          } else if (playlistToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field so onStartCommand and onDestroy can cancel it while addTracks
              // runs.
              expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                  playlistToExpand.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Copies the current playlist's metadata onto the expander, so the built playlist
                // keeps it along with the added tracks.
                expander.description = playlistToExpand.description;
                expander.createdAt = playlistToExpand.createdAt;
                expander.author = playlistToExpand.author;
                expander.version = playlistToExpand.version;
                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                        trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
          // Checked after build, so a cancel during expansion drops the built playlist even if it
          // is not null.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
              playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              playlistExpandedIntent.putExtra(
                  EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(
                  playlistExpandedIntent);
            }
            // The save runs after the expanded broadcast, so receivers may find the stored status
            // already moved on to SAVING or SAVED.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist: the error broadcast carries neither a filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current; if nothing is, savePlaylist ends as ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, so the flags are set at once instead of
    // waiting behind the request in progress.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed to super, which queues it; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
