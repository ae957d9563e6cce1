/*
 * Runs playlist work in the background, one request at a time: it loads a playlist file and checks
 * its age, expands the current playlist with tracks from four string-array resources, or saves it
 * to a file. onHandleIntent picks the work from the intent action and reports each result as a
 * local broadcast carrying the filename, the playlist id or a status name. Every step records a
 * PlaylistStatus in a volatile field and in shared preferences, so the static query methods can
 * check progress from any context. Save and expand act on the static loadedPlaylist, which a
 * successful load or expand replaces. A cancel arrives through onStartCommand on the main thread
 * and flags the running loader or expander; the worker checks those flags after its step.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fo4.fifaonline4soundtrack.Playlist.PlaylistExpander;
import com.fo4.fifaonline4soundtrack.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360319_PlaylistManager extends IntentService {
    /**
     * The status is stored in this private preferences file under PREFS_STATUS_KEY as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Broadcast and action names share the prefix from getIntentPrefix; the extra keys use a
     * different, fixed prefix.
     */
    private static final String PLAYLIST_SAVED_BROADCAST = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = getIntentPrefix() + "broadcast.ERROR";
    private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single service instance for as long as the process lives; it is the
     * only playlist that save and expand read.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by onStartCommand on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, so onDestroy and a cancel can reach it while it
     * runs.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio360319_PlaylistManager() {
        super("Audio360319_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getIntentPrefix() {
        return "com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.";
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old it is; an intent without
     * this extra gets the 24-hour default in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio360319_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. A
     * failure reported by the loader gives ERROR_LOADING; a cancel sets no status here, and the
     * caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist build;
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // request; with a now of 100000, a savedAt of 40000 and a limit of 86400000, the
                // age is 60000 and the file is FRESH.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    build = null;
                } else {
                    long age = currentTimeMillis - loader.savedAt;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; loadedPlaylist is set later by
                        // onHandleIntent, and only if no cancel is seen.
                        AudioService.onPlaylistLoaded(playlist);
                        build = playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        build = null;
                    }
                }
                playlist = build;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A stored name that matches no PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored key the result is UNKNOWN; when the key is present, the default passed
        // to getString is never used.
        return (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) ? PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    /**
     * Replaces the playlist that later save and expand requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * success gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a cancel reach this save, but onDestroy leaves it alone
        // while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus that runs right after this returns the new
     * value; it blocks the calling thread while it writes.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * All three checks read the stored status rather than the field, so they work from any context
     * and report the last recorded step even when no service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so no intent can be handled before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a save is left to finish while the status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isQueued() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, that is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag overrides the result, even a playlist that loaded successfully;
                // loadedPlaylist then keeps its old value.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent broadcastIntent;
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Only a successful load replaces the shared playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; when no playlist is loaded it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = loadedPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // Each id defaults to 0, which names no resource, so callers must supply
                        // all four ids for getStringArray to succeed.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns off the save after expanding; a null filename
                        // with the flag set still tries to save and ends in ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist build;
                        // A cancel that came before expansion started is reported without building
                        // an expander.
                        if (cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            build = null;
                            return;
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the current id, name, description,
                                // version, author and creation time.
                                this.expander = new PlaylistExpander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = playlist.description;
                                    this.expander.version = playlist.version;
                                    this.expander.author = playlist.author;
                                    this.expander.createdAt = playlist.createdAt;
                                    // The four arrays are passed side by side, one entry per
                                    // track.
                                    build = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    build = null;
                                }
                            } else {
                                build = null;
                            }
                        }
                        // A cancel during the build throws away its result and reports
                        // CANCELLED_EXPANDING.
                        if (expander == null || !expander.isCancelled()) {
                            if (build != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService gets the expanded playlist, with the added
                                // tracks.
                                AudioService.onPlaylistExpanded(build);
                                if (build != null) {
                                    Intent expandedIntent = new Intent();
                                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                                    // The expanded playlist replaces the shared one, so a later
                                    // save writes the added tracks.
                                    loadedPlaylist = build;
                                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, build.id);
                                    broadcastManager.sendBroadcast(expandedIntent);
                                }
                                // The save runs after the broadcast, and its SAVING and SAVED
                                // statuses overwrite EXPANDED.
                                if (saveAfterExpanding) {
                                    savePlaylist(build, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        return;
                    }
                    // Reached when no playlist is loaded, so the error carries neither filename
                    // nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here because onHandleIntent runs queued requests only after the
        // current one ends; the flags and stopSelf reach the running work at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
