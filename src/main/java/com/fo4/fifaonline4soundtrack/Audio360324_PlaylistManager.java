/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step records its progress in the in-memory status and in a SharedPreferences entry, which the
 * static helpers read, and reports its outcome through local broadcasts. A successful load or
 * expand replaces the static current playlist, which a later expand or save then works from.
 * Cancel requests are handled in onStartCommand on the main thread, so they can reach a loader or
 * expander that the worker is still using.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360324_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and other classes can read it through
     * getCurrentPlaylist; it is replaced only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
     * expand branch, while onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; the load branch checks it after loading
     * finishes and the expand branch checks it before building anything.
     */
    private volatile boolean cancelled;
    /**
     * Latest status of this instance, kept in step with the preferences entry by setStatus and
     * sent as the status extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Serves as the preferences file name and as the prefix of every action and broadcast name
     * below.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.fo4.fifaonline4soundtrack.Audio360324.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD = SHARED_PREFERENCES_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = SHARED_PREFERENCES_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = SHARED_PREFERENCES_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = SHARED_PREFERENCES_NAME + ".action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = SHARED_PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = SHARED_PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = SHARED_PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = SHARED_PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = SHARED_PREFERENCES_NAME + ".broadcast.ERROR";

    private static final String PREFER_KEY_STATUS = "STATUS";

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored string that is not an
     * enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFER_KEY_STATUS)) {
            String value = settings.getString(PREFER_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading, so callers see a busy state for the whole expand step.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as saving too, since an expand can end in a save when that was
        // requested.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        // Every broadcast action starts with this prefix, so a receiver can match all of this
        // service's broadcasts against it.
        return SHARED_PREFERENCES_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio360324_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio360324_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 loads this playlist
        // without complaining that it's too old
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio360324_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio360324_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // branch there may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling one queued intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty filename ends the load at once with ERROR_LOADING; with a
                // null name the error broadcast has no filename extra at all.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns, so a load cancelled
                    // part way reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is switched before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expansion working on one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // All four resource ids must name string arrays; a missing extra becomes 0,
                    // which getStringArray cannot resolve, so it throws
                    // Resources.NotFoundException.
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when it was requested and the filename is not empty; a
                    // null filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point stops the expansion with
                    // CANCELLED_EXPANDING before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while addTracks is still running.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null) {
                                    final String[] fileItems = resources.getStringArray(filesResourceId);
                                    final String[] titleItems = resources.getStringArray(titlesResourceId);
                                    final String[] descriptionItems = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypeItems = resources.getStringArray(trackTypesResourceId);
                                    // Carries the original metadata over, so the expanded playlist
                                    // keeps the same creation time, author, description and
                                    // version along with its id and name.
                                    expander.createdAt = originalPlaylist.createdAt;
                                    expander.author = originalPlaylist.author;
                                    expander.description = originalPlaylist.description;
                                    expander.version = originalPlaylist.version;
                                    expandedPlaylist = expander.addTracks(fileItems,
                                                                          titleItems,
                                                                          descriptionItems,
                                                                          trackTypeItems)
                                                               .build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build takes priority over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and ends in SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No playlist is loaded yet, so the error broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    // The loader is stopped by writing its state directly, while the expander is
                    // stopped through its cancel method.
                    fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy; the cancel intent itself is still
                // passed to super and queued, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write is not interrupted; only a
        // loader that is loading or waiting to load is cancelled.
        if (status != PlaylistStatus.SAVING &&
            fileLoader != null &&
            (fileLoader.isRunning() || fileLoader.isQueued())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when loading fails, is cancelled, finds no file or finds a stale file, and
     * leaves the matching status for the caller. For example, with savedAt = 1000 and a current
     * time of 90,001,000 the age is 90,000,000, which is above the one-day limit of 86,400,000, so
     * the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before the file is read, so reading time does not add to the age.
                long currentMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING; the caller then sets
                // CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Nothing to return
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentMillis - fileLoader.savedAt;
                    // A negative age means savedAt lies after the current time, and the file then
                    // counts as stale unless max age is zero or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent assigns it to
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException
     * all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader lets onDestroy find this loader while the status is SAVING and
            // leave it running.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first for broadcasts from this instance; commit writes synchronously,
     * so readStatus from other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFER_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this; a null
     * filename or playlist id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
