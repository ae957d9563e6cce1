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

/**
 * A service that runs in the background (off the UI thread) and
 * manages loading, saving and expanding the media playlist.
 */

public class Audio360328_PlaylistManager extends IntentService {

	/**
	 * PACKAGE_PREFIX adds nothing to NAMESPACE_PREFIX, so PM_PREFIX, the action names and the
	 * broadcast names all begin with the same text.
	 */
	protected static final String
		NAMESPACE_PREFIX = "com.fo4.fifaonline4soundtrack",
		PACKAGE_PREFIX = NAMESPACE_PREFIX + "";

	/**
	 * Name of the shared preferences file that holds the status
	 */
	protected static final String
		PM_PREFIX = PACKAGE_PREFIX + ".Audio360328.PlaylistManager";
	
	/**
	 * Action and broadcast name prefixes
	 */
	protected static final String
		PM_ACTION_PREFIX = NAMESPACE_PREFIX + ".Audio360328.PlaylistManager.action.",
		PM_BROADCAST_PREFIX = NAMESPACE_PREFIX + ".Audio360328.PlaylistManager.broadcast.";
	
	protected static final String
		PM_ACTION_LOAD = PM_ACTION_PREFIX + "LOAD",
		PM_ACTION_SAVE = PM_ACTION_PREFIX + "SAVE",
		PM_ACTION_EXPAND = PM_ACTION_PREFIX + "EXPAND",
		PM_ACTION_CANCEL = PM_ACTION_PREFIX + "CANCEL";

	/**
	 * Extra names leave out the Audio360328 segment, so they do not begin with getActionPrefix().
	 */
	protected static final String
		PM_EXTRA_PREFIX = NAMESPACE_PREFIX + ".PlaylistManager.extra.",
		PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME",
		PM_EXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS",
		PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID",
		PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID",
		PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID",
		PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	protected static final String
		PM_BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED",
		PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		PM_BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED",
		PM_BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		PM_BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";
	
	// The current playlist.
	
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Used to ask for cancellation.
	
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@link Audio360328_PlaylistManager} intent with the options
	 * for loading the given playlist file.
	 * 
	 * @param context	A full context, e.g. an activity or application
	 * @param filename	The name of the playlist file
	 * @return			The completed intent
	 */
	
	static Intent createLoadIntent(Context context, String filename) {

		// Explicit component intent, so only this service receives it.
		Intent intent = new Intent(
			Audio360328_PlaylistManager.PM_ACTION_LOAD, 
			null, 
			context, 
			Audio360328_PlaylistManager.class);
		
		intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_FILENAME, filename);

		// A maximum age of 0 (zero) milliseconds disables the staleness check
		intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Attempts to load the playlist from a local file.
	 * 
	 * @param filename - The playlist file name
	 * @param maxAgeMillis - Maximum age in milliseconds, or 0 for no limit
	 * 
	 * @return	The completed {@link Playlist}
	 * 			if it was successfully loaded and otherwise <code>null</code>
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null) {

			try {
				// The time is read before loading, so age is measured from the start of the load.
				// For example, a time of 100000 and a stamp of 40000 give an age of 60000 ms.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long loadedAgeMillis = now - this.playlistLoader.savedAt;
				
				// A stamp later than now gives a negative age, which also counts as stale. A max
				// age of 0 or less skips this check.
				if (maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.playlistLoader.createPlaylist(this);

				this.setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Retrieves the stored status of this service
	 * 
	 * @param context	A full context, e.g. an activity or application
	 * @return			The status value
	 */
	
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			context.getSharedPreferences(
				Audio360328_PlaylistManager.PM_PREFIX,
				Context.MODE_PRIVATE);
		
		if (prefs != null) {		
			// The status is stored as the enum constant name. valueOf throws
			// IllegalArgumentException if the stored text is not a constant name.
			if (prefs.contains("STATUS")) {
				playlistStatus = 
					PlaylistStatus.valueOf(prefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast names of this service.
	 * 
	 * @return	The string value
	 */
	
	public static String getActionPrefix() {
		
		// Because PACKAGE_PREFIX equals NAMESPACE_PREFIX, this matches the start of
		// PM_ACTION_PREFIX and PM_BROADCAST_PREFIX.
		return Audio360328_PlaylistManager.PM_PREFIX + ".";
	}

	/**
	 * Used to re-assign the value of the current playlist
	 */
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempts to save the playlist data to a file.
	 * 
	 * @param playlist	The {@link Playlist} object
	 * @param filename	The playlist file name
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {

		boolean playlistFileSaved = false;
			
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			this.setStatus(PlaylistStatus.SAVING);
				
			// Saving reuses the playlistLoader field, which is why onDestroy checks for SAVING
			// before it cancels the loader.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {	
				try {
					this.playlistLoader.save(this, filename);
						
					playlistFileSaved = true;

					this.setStatus(PlaylistStatus.SAVED);
						
					Intent intent = new Intent();
					intent.setAction(Audio360328_PlaylistManager.PM_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_FILENAME, filename);
		
					this.broadcastManager.sendBroadcast(intent);
						
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
		// Reached on invalid input and on any IOException from save.
		if (!playlistFileSaved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Updates the current status of this service and stores it
	 * 
	 * @param newStatus	The new status value
	 */
	
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;
		
		SharedPreferences prefs = 
			this.getSharedPreferences(
				Audio360328_PlaylistManager.PM_PREFIX,
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes before returning, so getStatus from another component sees the new
				// value. This only blocks the worker thread.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error using the built in broadcast manager.
	 * It's really important to know that in order to receive the broadcast
	 * an handle the events a {@link android.content.BroadcastReceiver}
	 * must be created and registered using the broadcast manager.
	 * 
	 * @param filename	The name of the file being loaded or saved
	 * @param playlistId The id for the current playlist
	 */
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(Audio360328_PlaylistManager.PM_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
			
		// Callers set the status before calling this, so the receiver learns the cause from this
		// extra.
		intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_STATUS, this.status.name());
			
		if (filename != null) {
			intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_FILENAME, filename);
		}
			
		if (playlistId != null) {
			intent.putExtra(Audio360328_PlaylistManager.PM_EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current {@link Playlist}
	 * 
	 * @return The current {@link Playlist}
	 */
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/**
	 * Checks the current state of expanding
	 * 
	 * @param context	A full context, e.g. an activity or application
	 * @return			Whether expanding is in progress
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks the current state of loading and expanding
	 * 
	 * @param context	A full context, e.g. an activity or application
	 * @return			Whether loading or expanding is in progress
	 */
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = getStatus(context);
		
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks the current state of saving and expanding
	 * 
	 * @param context	A full context, e.g. an activity or application
	 * @return			Whether saving or expanding is in progress
	 */
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = getStatus(context);
		
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	public Audio360328_PlaylistManager() {
		
		super("Audio360328_PlaylistManager");
	}
	
	/**
	 * Gets the broadcast manager when the service is created.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Get an instance of the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Performs housekeeping when the service is destroyed.
	 * Cancels pending loading and expanding operations.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	
	@Override
	public void onDestroy() {
		
    	// A running save is left alone, so onDestroy never marks it cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.playlistLoader != null
    			&& (this.playlistLoader.isQueued() || this.playlistLoader.isRunning())) {
		    	this.playlistLoader.state = 
		    		Playlist.PlaylistLoader.State.CANCELLED;
    		}
    	}

    	if (this.playlistExpander != null) {
    		if (this.playlistExpander.isQueued() || this.playlistExpander.isRunning()) {
		    	this.playlistExpander.cancel();
    		}
    	}

    	super.onDestroy();
	}
	
	/**
	 * Performs background processing of loading, saving and expanding the {@link Playlist}
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();
			
			if (PM_ACTION_LOAD.equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// When the extra is absent, the default is 86400000 ms, which is 24 hours.
				// createLoadIntent always sends 0, which turns the check off.
				long maxAgeMillis = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillis);

					boolean playlistSuccessfullyLoaded = (playlist != null);

					// Cancellation is checked before success, so a playlist that loaded in full is
					// still reported as cancelled.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlistSuccessfullyLoaded) {
						if (playlist != null) {
							
							Intent intentBroadcast = new Intent();
								
							intentBroadcast.setAction(PM_BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
							// currentPlaylist changes only on this success path.
							Audio360328_PlaylistManager.currentPlaylist = playlist;

							intentBroadcast.putExtra(PM_EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
								
							this.broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(
							PM_BROADCAST_PLAYLIST_NOT_LOADED);
							
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentBroadcast.putExtra(PM_EXTRA_STATUS, this.status.name());
						intentBroadcast.putExtra(PM_EXTRA_FILENAME, filename);
		
						this.broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			} else if (PM_ACTION_EXPAND.equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist loadedPlaylist = currentPlaylist;
				
				if (loadedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {

					boolean savePlaylistAfterExpanding = false;

					Playlist expandedPlaylist = null;
				
					String loadedPlaylistId = loadedPlaylist.id;

					// A missing id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so EXPAND intents need all four ids.
					int fileResId = intent.getIntExtra(Audio360328_PlaylistManager.PM_EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(Audio360328_PlaylistManager.PM_EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(Audio360328_PlaylistManager.PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(Audio360328_PlaylistManager.PM_EXTRA_TRACK_TYPES_RES_ID, 0);
				
					String filename = intent.getStringExtra(Audio360328_PlaylistManager.PM_EXTRA_FILENAME);
				
					// A null filename still reads the flag, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylistAfterExpanding = 
							intent.getBooleanExtra(
								Audio360328_PlaylistManager.PM_EXTRA_SAVE_AFTER_EXPANDING, 
								false);
					}
				
					// Only a CANCEL ever sets this flag, so once set it stays true for every later
					// intent on this instance.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							
							this.playlistExpander = 
								new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.name);
							
							if (this.playlistExpander != null) {
							
								String[] fileValues = resources.getStringArray(fileResId);
								String[] titleValues = resources.getStringArray(titleResId);
								String[] descValues = resources.getStringArray(descResId);
								String[] typeValues = resources.getStringArray(typeResId);
								
								// The expander receives only the id and name in its constructor.
								// The other metadata is copied here, and tracks are added in the
								// order files, titles, descriptions, types.
								this.playlistExpander.createdAt =
									loadedPlaylist.createdAt;
								
								this.playlistExpander.author =
									loadedPlaylist.author;
								
								this.playlistExpander.description =
									loadedPlaylist.description;
								
								this.playlistExpander.version =
									loadedPlaylist.version;
	
								expandedPlaylist = 
									this.playlistExpander.addTracks(
										fileValues, 
										titleValues, 
										descValues, 
										typeValues).build();
							}
						}
					}
					
					// A cancel that arrives during expansion wins over a built result
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {						

						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, and the call happens
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
							
						if (expandedPlaylist != null) {
							
							Intent intentBroadcast = new Intent();
								
							intentBroadcast.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
							Audio360328_PlaylistManager.currentPlaylist = expandedPlaylist;
								
							intentBroadcast.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
							this.broadcastManager.sendBroadcast(intentBroadcast);
						}

						// The save runs after the EXPANDED broadcast. If it fails, ERROR_SAVING
						// replaces EXPANDED as the stored status.
						if (savePlaylistAfterExpanding) {
							this.savePlaylist(
								expandedPlaylist, 
								filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
				}
			} else if (PM_ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist leads to ERROR_SAVING.
				this.savePlaylist(
					Audio360328_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(Audio360328_PlaylistManager.PM_EXTRA_FILENAME));
			} else if (PM_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancellation requests as soon as they arrive, before
	 * they reach the work queue. Cancels pending loading and expanding.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (PM_ACTION_CANCEL.equals(action)) {
			
				// onStartCommand runs on the main thread before the intent is queued, so the work
				// already running sees the cancel at once.
				this.cancelled = true;
				
				if (this.playlistLoader != null) {
	            	this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
	            	this.playlistExpander.cancel();
				}
				
				// IntentService quits its looper in onDestroy, so intents still waiting in the
				// queue are dropped.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed on to super, and onHandleIntent ignores it if it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
