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

// This IntentService loads, expands and saves playlists in a background thread so the UI can remain responsive

public class Audio360332_PlaylistManager extends IntentService {
	// Broadcast Actions
	// (Note: These actions should begin with the same prefix returned in the function 'getActionPrefix()'
	public static final String ACTION_PREFIX = "com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager.";
	// Prefix of the intent extras
	private static final String EXTRA_PREFIX = "com.fo4.fifaonline4soundtrack.PlaylistManager.";
	/**
	 * All actions share ACTION_PREFIX, so a filter built from getActionPrefix() matches every one
	 * of them.
	 */
	public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	
	public static final String PLAYLIST_LOADED_RESULT = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_RESULT = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_RESULT = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_RESULT = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Parameters to the intent
	public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * When a LOAD intent omits this extra, the default is 1000*60*60*24 = 86,400,000 ms (one day);
	 * a value of 0 or less turns the staleness check off.
	 */
	public static final String EXTRA_PARAM_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// The default max age of a saved playlist before it is considered stale.
	static final long PLAYLIST_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24 * 1);
	
	// Returned in the broadcast intents
	public static final String EXTRA_RESULT_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * This is the same key string as EXTRA_PARAM_FILENAME.
	 */
	public static final String EXTRA_RESULT_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_RESULT_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		
	// Private members
	private volatile Playlist.PlaylistExpander playlistExpander; // Only valid in the background service thread
	private volatile Playlist.PlaylistLoader playlistLoader; // Only valid in the background service thread
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and never cleared here, so every later intent
	 * handled by this service instance also takes the cancel path.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is shared by all of them in
	 * the process.
	 */
	private static Playlist currentPlaylist;

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Creates an intent for the 'LOAD' action with the specified filename.
	static Intent createLoadIntent(Context context, String filename) {
		// Max age is set to 0, which skips the staleness check, so a saved playlist of any age is
		// accepted.
		Intent loadIntent = new Intent(Audio360332_PlaylistManager.LOAD_ACTION, null, context, Audio360332_PlaylistManager.class);
		// Explicitly set the name of the file
		loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		// Set max age
		loadIntent.putExtra(EXTRA_PARAM_MAX_AGE, 0l);
		return loadIntent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio360332_PlaylistManager() {
		super("Audio360332_PlaylistManager");
	}
	
	// Loads a playlist with the specified name
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				// Time is taken before loading, so the time spent in load() does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or loader error this returns null; a loader error sets ERROR_LOADING,
				// and the caller reports a cancel.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long timeLoaded = playlistLoader.savedAt;
				long age = now - timeLoaded;
				// A negative age (saved time later than now) counts as stale too. Example: maxAge
				// 86,400,000 and a file saved 25 hours ago gives age 90,000,000, so the result is
				// STALE.
				if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Successfully loaded playlist, now try to parse it
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Store loaded playlist
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND is reported to listeners through the PLAYLIST_NOT_LOADED broadcast.
				newStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	// Returns whether a playlist is currently expanding
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Returns whether a playlist is currently loading or expanding
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Returns whether a playlist is currently being saved or expanded
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so other components can query it without binding.
	 * Returns UNKNOWN if no status was ever stored; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The SAVING check keeps a write in progress from being cancelled partway.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader if still running, unless a save is currently in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning()
						|| (playlistLoader.isQueued())))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

		// Cancel the playlist expander if it exists and is running
		if (playlistExpander != null
				&& (playlistExpander.isQueued() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time, in order, on one worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Attempt to load the playlist and then send a broadcast message indicating whether the playlist was loaded successfully or not
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, PLAYLIST_MAX_AGE_MILLISECS);
				// A missing or empty filename gets ERROR_LOADING without ever touching the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast a 'could not load' response
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// The load result goes out only if nothing was cancelled, whether through the
				// flag, the loader or the expander.
				if (!cancelled && ((playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
					broadcastLoadResult(loadedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Broadcast an abort response
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Can only expand a valid playlist
				Playlist playlist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				String playlistId = "";
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// All four array ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws on it.
					int fileIds = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int titleIds = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptionIds = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypeIds = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					
					Resources res;
					String[] items;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						// Expand the loaded playlist with items specified in the given item arrays
						res = getResources();
						if (res != null) {
							// Create new PlaylistExpander to merge the items with the current playlist
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								items = res.getStringArray(fileIds);
								titles = res.getStringArray(titleIds);
								descriptions = res.getStringArray(descriptionIds);
								trackTypes = res.getStringArray(trackTypeIds);
								// The builder only gets the id and name, so the rest of the
								// metadata is copied across by hand.
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.version = loadedPlaylist.version;
								playlistExpander.createdAt = loadedPlaylist.createdAt;
								playlist = playlistExpander.addTracks(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked after the build and wins over a successful result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						// The listener, the broadcast and currentPlaylist all get the expanded
						// playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpandResult(playlist);
						
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
							return;
						}
					}
					else {
						// Code evaluates to here if the playlist expansion fails
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else {
					// No loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// SAVING is set first, so onDestroy will not cancel the loader while the write
				// runs.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist or a null/empty filename gives ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Attempts to save the playlist with the given filename
		// Sends back either a PLAYLIST_SAVED or an ERROR broadcast, depending on the status
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader reference that onDestroy and onStartCommand cancel through.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(PLAYLIST_SAVED_RESULT);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Sets and saves the current status or state of the playlist manager
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The preferences name and the "STATUS" key must stay the same as in loadStatus.
		SharedPreferences preferences = getSharedPreferences("com.fo4.fifaonline4soundtrack.Audio360332.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastLoadResult(Playlist loadedPlaylist, String filename) {
		// Broadcast a PLAYLIST_LOADED if the playlist has been successfully loaded,
		// or PLAYLIST_NOT_LOADED if there was an error
		Intent resultIntent = new Intent();
		if (loadedPlaylist != null) {
			resultIntent.setAction(PLAYLIST_LOADED_RESULT);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loadedPlaylist;
			resultIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
			resultIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
		else {
			resultIntent.setAction(PLAYLIST_NOT_LOADED_RESULT);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Status is one of STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
			// reported cancel or error.
			resultIntent.putExtra(EXTRA_RESULT_STATUS, status.name());
			resultIntent.putExtra(EXTRA_RESULT_FILENAME, filename);

			broadcastManager.sendBroadcast(resultIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an ERROR with the current status and, if given, the filename and playlist id
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_MANAGER_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_RESULT_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_RESULT_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastExpandResult(Playlist playlist) {
		// Broadcast a PLAYLIST_EXPANDED if the playlist has been successfully expanded
		Intent resultIntent = new Intent();
		// A null playlist sends no broadcast at all.
		if (playlist != null) {
			resultIntent.setAction(PLAYLIST_EXPANDED_RESULT);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			
			resultIntent.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}
	
	// Can be used to cancel the playlist expansion or save operations that may currently be running in an IntentService
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancel intent is detected, try to cancel the busy playlist operation
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stop the current service right away
			stopSelf();
		}
		// This runs on the main thread before the intent is queued, so a cancel acts while the
		// worker is busy. The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
