/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent's action. Each job records its progress as a PlaylistStatus,
 * kept in a field and also written to private SharedPreferences, so the static getStatus helpers
 * can read it from any component. Results go out as local broadcasts carrying the filename,
 * playlist id or status. A loaded or expanded playlist is also stored in the static
 * loadedPlaylist, which the expand and save actions read. Cancel intents are handled in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and cancels the
 * current loader or expander while the worker is busy.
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

public class Audio360326_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The max age is set to zero; in loadPlaylist a max age of zero or less skips the staleness
     * check, so a saved playlist is accepted however old it is.
     */
    static Intent getLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio360326_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static final String PREF_NAME = "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 3600 * 24 * 1000 = 86,400,000 ms, one day. It is the default max age when a load intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 3600 * 24 * 1000;

    /**
     * Assigned on the worker thread by loadPlaylist, savePlaylist and expandPlaylist, and read on
     * the main thread by onStartCommand and onDestroy, so these fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives any one service instance. It is set by notifyPlaylistLoaded,
     * notifyPlaylistExpanded and setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a cancel intent. Load jobs check it after loading, and expand jobs check it
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written. broadcastError and notifyPlaylistNotLoaded send
     * its name, and onDestroy checks it so that a loader busy saving is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service. It returns UNKNOWN when the prefs or the key are absent. setStatus only ever writes
     * status.name(), so valueOf receives a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an expand job may go on to save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * As a method, it can be called by the static initializers above it; a forward reference to a
     * constant field declared here would not compile.
     */
    public static String getPrefix() {
        return "com.fo4.fifaonline4soundtrack.Audio360326.PlaylistManager.";
    }

    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * The EXTRA keys use a prefix different from getPrefix(), so senders must use these constants
     * rather than building names from getPrefix().
     */
    public static final String EXTRA_FILENAME = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio360326_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio360326_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast method can rely on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker. The cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A queued or running loader is cancelled only when the status is not SAVING, so a save
        // through the loader is left to finish. An active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isQueued() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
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
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename check, so even a bad request passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means one day. getLoadIntent always sends 0, which disables the
                // age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                // For a null or empty filename the status is ERROR_LOADING, and broadcastError
                // sends no filename because null is skipped.
                if (saveFileName != null && !"".equals(saveFileName)) {
                    Playlist playlist = loadPlaylist(saveFileName, maxAgeMillis);
                    // Cancellation is checked after loading and overrides any result. By then
                    // loadPlaylist may already have set FRESH and passed the playlist to
                    // AudioService, but the status becomes CANCELLED_LOADING and no loaded
                    // broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(saveFileName, null);
                    } else {
                        if (playlist != null) {
                            notifyPlaylistLoaded(playlist, saveFileName);
                        } else {
                            // The broadcast carries the status loadPlaylist left behind: STALE,
                            // NOT_FOUND, ERROR_LOADING, or FRESH if createPlaylist returned null.
                            notifyPlaylistNotLoaded(saveFileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(saveFileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static loadedPlaylist, so a load or setLoadedPlaylist
                // must come first. When it is null, the job ends in ERROR_EXPANDING with neither
                // filename nor id in the broadcast.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String loadedPlaylistId = playlistToExpand.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(playlistToExpand, filesRes, titlesRes, descRes, typesRes);
                    }
                    // A cancel that landed during expansion discards the built playlist, even
                    // though expandPlaylist returned it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which
                            // notifyPlaylistExpanded then also puts in loadedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            notifyPlaylistExpanded(playlist);
                            // The save runs on the same worker, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(playlist, saveFileName);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loadedPlaylist. A null playlist or a null or empty filename
                // gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The playlist is wrapped in a new PlaylistLoader held in the loader field, so onDestroy sees
     * it while the status is SAVING and leaves it alone. Success returns early after the SAVED
     * broadcast. A null playlist, a bad filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path calls this method directly without going
            // through ACTION_SAVE_PLAYLIST.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    notifyPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit() writes the preference synchronously on the worker
     * thread before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which kind of failure or cancellation happened. The
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist is stored before the broadcast is sent, so a receiver can fetch it with
     * getLoadedPlaylist().
     */
    private void notifyPlaylistLoaded(Playlist playlist, String playlistSaveFileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, playlistSaveFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistNotLoaded(String playlistSaveFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistSaveFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As with a load, loadedPlaylist is replaced before sending, so receivers see the expanded
     * version.
     */
    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The local status stays null on the fresh path, which sets FRESH itself, and when the loader
     * was cancelled without failing, which leaves LOADING in place. Example: with a max age of
     * 86,400,000 and a save 90,000,000 ms ago, the age exceeds the limit, so the result is STALE
     * and null. A savedAt in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long then = loader.savedAt;
                    long age = now - then;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        status =  PlaylistStatus.STALE;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status =  PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status =  PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Rebuilds the playlist's tracks from four string-array resources, carrying over its
     * description, version, author and creation time; returns null if resources are unavailable.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesRes, int titlesRes, int descRes, int typesRes) {
        Playlist expanded = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The expander is stored in the field before the resources are read, so a cancel
                // arriving during the build can reach it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesRes);
                    String[] titles = resources.getStringArray(titlesRes);
                    String[] descList = resources.getStringArray(descRes);
                    String[] types = resources.getStringArray(typesRes);
                    expander.description = playlist.description;
                    expander.version = playlist.version;
                    expander.author = playlist.author;
                    expander.createdAt = playlist.createdAt;
                    expanded = expander.addTracks(files, titles, descList, types).build();
                }
            }
        }
        return expanded;
    }
}
