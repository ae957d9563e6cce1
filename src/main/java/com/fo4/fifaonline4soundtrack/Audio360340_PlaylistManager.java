package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expansion, and saving of music playlists.  
 * Loaded and expanded playlists are handed to the AudioService.
 */
public class Audio360340_PlaylistManager extends IntentService {

    // Internal use only for intent processing
    private static final String INTENT_ACTION = 
                    "com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager.";

    // Actions are used to indicate which operation to perform with the intent.
    /**
     * Asks PlaylistManager to load a playlist.  File to load is 
     * specified by the field constant {@link #EXTRA_FILENAME}.
     */
    static final String ACTION_LOAD = INTENT_ACTION + "action.LOAD";
    /**
     * Asks PlaylistManager to expand the playlist.
     * Playlists must be loaded before they can be expanded.
     */
    static final String ACTION_EXPAND = INTENT_ACTION + "action.EXPAND";
    /**
     * Asks PlaylistManager to save the currently loaded playlist (even if expanded)
     * to disk.  
     * Filename to use is specified by the field constant {@link #EXTRA_FILENAME}.
     */
    static final String ACTION_SAVE = INTENT_ACTION + "action.SAVE";
    /**
     * Asks PlaylistManager to cancel loading, expanding, or saving operations.
     */
    static final String ACTION_CANCEL = INTENT_ACTION + "action.CANCEL";

    // Used for parcelable data.
    private static final String EXTRA = 
                    "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.";
    /**
     * Extras use a different prefix from actions and broadcasts.
     */
    static final String EXTRA_FILENAME = 
                    EXTRA + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = 
                    EXTRA + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = 
                    EXTRA + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
                    EXTRA + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
                    EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
                    EXTRA + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
                    EXTRA + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = 
                    EXTRA + "STATUS";
    static final String EXTRA_PLAYLIST_ID = 
                    EXTRA + "PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = 
                    INTENT_ACTION + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
                    INTENT_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
                    INTENT_ACTION + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = 
                    INTENT_ACTION + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = 
                    INTENT_ACTION + "broadcast.ERROR";

    /**
     * The name of the preferences file that holds the persisted status.
     */
    static final String PLAYLIST_MANAGER_PREFS = 
                    "com.fo4.fifaonline4soundtrack.Audio360340.PlaylistManager";
    private static final String STATUS = "STATUS";

    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;
	
    // Kept so that loading or saving can be cancelled at any point.
    private volatile Playlist.PlaylistLoader playlistFile;
    // This field must be saved so that the expansion of it can be cancelled.
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Read from onDestroy on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
	

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio360340_PlaylistManager() {
	super("Audio360340_PlaylistManager");
    }

    // Static methods to start PlaylistManager with specific intents.

    /**
     * Creates an intent that has the PlaylistManager load a 
     * playlist.  The file to use is passed in the extra 
     * {@link #EXTRA_FILENAME}.
     * 
     * @return intent that, when sent to the PlaylistManager,
     *         will have the PlaylistManager load the given playlist
     */
    static Intent createLoadIntent(Context context, String file) {
	// Create an Intent with an action, targeting an IntentService
	Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio360340_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, file);
	// a max age of 0 disables the age check
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {

	Playlist loadedPlaylist = null;
	
	playlistFile = new Playlist.PlaylistLoader(); 
	if (playlistFile != null) {
	    try {
		long startTimeMs = System.currentTimeMillis();
		playlistFile.load(this, filename);
		// If the loader was cancelled or failed, this returns null. A failure sets ERROR_LOADING;
		// a cancel leaves the status as the caller set it, normally LOADING.
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    // The start time is taken before read(), so the time spent reading does not count
		    // toward the age.
		    long ageInMs = startTimeMs - playlistFile.savedAt;
		    // A maxAgeMs of zero or less turns the age check off. A timestamp later than the start
		    // time also counts as stale. Example: with maxAgeMs 86400000 and a file written 25
		    // hours ago, the age is 90000000 ms, so the result is STALE.
		    if (maxAgeMs > 0 && (ageInMs < 0 || ageInMs > maxAgeMs)) {
			// exceeded max age, return null and don't even try to load it
			setStatus(PlaylistStatus.STALE);
			return null;
		    }
		    loadedPlaylist = playlistFile.createPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    // Hand the loaded playlist to the AudioService
		    AudioService.onPlaylistLoaded(loadedPlaylist);
		} else if (playlistFile.hasFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    // Distinguish a missing file from other loading errors.
	    } catch (FileNotFoundException fnf) {
		// FileNotFoundException is a subclass of IOException, so it must be caught first or
		// NOT_FOUND is never reported.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    } 
	}
	return loadedPlaylist;
    }

    // Reads the last status saved to the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN; 
	SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
	if (sp != null && sp.contains(STATUS)) {
	    // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	    // constant.
	    readStatus = PlaylistStatus.valueOf
		    (sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return readStatus;
    }

    /**
     * This prefix is shared by the actions and broadcasts, but not by the extras.
     */
    public static String getPrefix() {
        return INTENT_ACTION;
    }

    /**
     * Sets the playlist shared by the PlaylistManager.
     */
    static void setLoadedPlaylist(Playlist playlist) {
	loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
	// A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
	// disk.
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}

	setStatus(PlaylistStatus.SAVING);
	playlistFile = new Playlist.PlaylistLoader(playlist);
	if (playlistFile != null) {
	    try {
		playlistFile.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		// Broadcast saved playlist
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistSavedIntent);	
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	    }
	}
    }

    private void setStatus(PlaylistStatus newStatus) {
	// save the status to the shared preferences so it can be retrieved later
	status = newStatus;
	SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
	if (sp != null) {
	    SharedPreferences.Editor editor = sp.edit();
	    if (editor != null) {
		editor.putString(STATUS, newStatus.name());
		// commit() writes synchronously, so the static status readers see the new value as soon as
		// this returns.
		editor.commit();
	    }
	}
    }

    private void broadcastError(String filename, String playlistId) {
	Intent errorIntent = new Intent();
	errorIntent.setAction(BROADCAST_ERROR);
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// The current status is sent with the error, so every caller sets the status before calling
	// this.
	errorIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    errorIntent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a running service instance and
     * report whatever status was last written.
     */
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save already in progress is left to finish; only reading or writing in other states is
     * cancelled.
     */
    @Override
    public void onDestroy() {
	// If writing to file in progress, don't cancel
	if (status != PlaylistStatus.SAVING) {
	    // trying to cancel loading or saving of a playlist
	    if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isQueued())) {
		playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
	    }
	}
	// trying to cancel expanding a playlist
	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isQueued())) {
	    playlistExpander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The one-day default applies only when the extra is absent; createLoadIntent always puts
		// 0, which disables the check.
		long maxAgeMs = intent.getLongExtra
			(Audio360340_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				DateUtils.DAY_IN_MILLIS);
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		final Playlist playlist = loadPlaylist(filename, maxAgeMs);
		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
			(playlistExpander != null && playlistExpander.isCancelled())) {
		    // If there was a request to cancel the loading, report it
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}				
		if (playlist != null) {
		    // Broadcast loaded playlist
		    if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only when loading succeeds and was not cancelled.
			loadedPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(playlistLoadedIntent);
		    }
		    return;
		} 
		// Broadcast not-loaded playlist
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistNotLoadedIntent);
		return;					
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = loadedPlaylist;
		// If no playlist exists to modify, error
		if (playlist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}
		// The id is kept for error broadcasts after expansion.
		String playlistId = playlist.id;
		// expand the playlist that was loaded, preserving its id
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		boolean saveAfterExpanding = false;
		// A null filename passes this test, so saving is attempted and savePlaylist then reports
		// ERROR_SAVING.
		if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		    saveAfterExpanding = true;
		}
		Playlist expandedPlaylist = null;
		if (cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlist.id);
		    return;
		} else {
		    Resources res = getResources();
		    if (res != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
				playlist.name);
			if (playlistExpander != null) {
			    String[] files = res.getStringArray(filesResId);
			    String[] titles = res.getStringArray(titlesResId);
			    String[] descs = res.getStringArray(descrResId);
			    String[] trackTypes = res.getStringArray(trackTypesResId);
			    // The expanded playlist keeps the loaded playlist's description, version, author and
			    // creation time.
			    playlistExpander.description = playlist.description;
			    playlistExpander.version = playlist.version;
			    playlistExpander.author = playlist.author;
			    playlistExpander.createdAt = playlist.createdAt;
			    expandedPlaylist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
			}
		    }
		}
		// A cancellation is reported in preference to a failed build.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}
		// If expanding failed, don't alter the loaded playlist
		if (expandedPlaylist == null) {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		    return;
		}
		setStatus(PlaylistStatus.EXPANDED);
		AudioService.onPlaylistExpanded(expandedPlaylist);
						
		// Broadcast expanded playlist
		if (expandedPlaylist != null) {
		    Intent playlistExpandedIntent = new Intent();
		    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The shared playlist is replaced only after a successful expansion; on failure the
		    // loaded one stays in place.
		    loadedPlaylist = expandedPlaylist;
		    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcaster.sendBroadcast(playlistExpandedIntent);
		}
		// if asked to save the expanded playlist, do so.
		if (saveAfterExpanding) {
		    // save the newly expanded playlist
		    savePlaylist(expandedPlaylist, filename);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancel is handled in onStartCommand, which checks the intent action
	    }
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// If intent has a cancel request, tell any playlist loaders/expanders to cancel
	if (intent != null) {
	    String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelled = true;
		// trying to cancel loading or saving of a playlist
		if (playlistFile != null) {
		    playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// trying to cancel expanding a playlist
		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}
		// stopSelf() with no start id stops the service even if intents are still queued;
		// onDestroy then cancels whatever is running.
		stopSelf();
	    } 
	}
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once while onHandleIntent is still busy on the worker thread. The cancel
        // intent is still passed on and later reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
