/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is older than the allowed age. Expand builds a new
 * playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and may then save it. Save writes the current playlist to a file.
 * Each step records a PlaylistStatus in private SharedPreferences, which other components read
 * back through readStatus. A cancel intent is acted on in onStartCommand on the main thread, so it
 * reaches a load or expansion that is already running.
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

public class Audio360330_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot; with that dot removed, the same string also names the preferences file that
	 * holds the status.
	 */
	private static final String actionPrefix = "com.fo4.fifaonline4soundtrack.Audio360330.PlaylistManager.";
	private static final String broadcastPrefix = Audio360330_PlaylistManager.actionPrefix + "broadcast.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers should read them
	 * through these constants.
	 */
	private static final String extraPrefix = "com.fo4.fifaonline4soundtrack.PlaylistManager.extra.";

	static final String loadPlaylistAction = Audio360330_PlaylistManager.actionPrefix + "action.LOAD";
	static final String expandPlaylistAction = Audio360330_PlaylistManager.actionPrefix + "action.EXPAND";
	static final String savePlaylistAction = Audio360330_PlaylistManager.actionPrefix + "action.SAVE";
	static final String cancelAction = Audio360330_PlaylistManager.actionPrefix + "action.CANCEL";
	
	static final String errorBroadcast = Audio360330_PlaylistManager.broadcastPrefix + "ERROR";
	static final String playlistLoadedBroadcast = Audio360330_PlaylistManager.broadcastPrefix + "PLAYLIST_LOADED";
	static final String playlistNotLoadedBroadcast = Audio360330_PlaylistManager.broadcastPrefix + "PLAYLIST_NOT_LOADED";
	static final String playlistExpandedBroadcast = Audio360330_PlaylistManager.broadcastPrefix + "PLAYLIST_EXPANDED";
	static final String playlistSavedBroadcast = Audio360330_PlaylistManager.broadcastPrefix + "PLAYLIST_SAVED";

	static final String filenameExtra = Audio360330_PlaylistManager.extraPrefix + "FILENAME";
	static final String maxAgeMillisecsExtra = Audio360330_PlaylistManager.extraPrefix + "MAX_AGE_MILLISECS";
	static final String statusExtra = Audio360330_PlaylistManager.extraPrefix + "STATUS";
	static final String playlistIdExtra = Audio360330_PlaylistManager.extraPrefix + "PLAYLIST_ID";
	static final String filesResIdExtra = Audio360330_PlaylistManager.extraPrefix + "FILES_RES_ID";
	static final String titlesResIdExtra = Audio360330_PlaylistManager.extraPrefix + "TITLES_RES_ID";
	static final String descriptionsResIdExtra = Audio360330_PlaylistManager.extraPrefix + "DESCRIPTIONS_RES_ID";
	static final String trackTypesResIdExtra = Audio360330_PlaylistManager.extraPrefix + "TRACK_TYPES_RES_ID";
	static final String saveAfterExpandingExtra = Audio360330_PlaylistManager.extraPrefix + "SAVE_AFTER_EXPANDING";

	// One day.
	static final long maxPlaylistAgeMillisecs = 86400000L;
	
	/**
	 * Static, so the playlist is kept between intents even though an IntentService instance stops
	 * once its queue is empty; it is read and replaced through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; this in-memory copy supplies the status extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio360330_PlaylistManager.loadPlaylistAction, null, context, Audio360330_PlaylistManager.class);
		intent.putExtra(Audio360330_PlaylistManager.filenameExtra, filename);
		intent.putExtra(Audio360330_PlaylistManager.maxAgeMillisecsExtra, 0L);
		return intent;
	}

	public Audio360330_PlaylistManager() {
		super("Audio360330_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file, with the reason left in
	 * status. AudioService is told only when a playlist is actually built.
	 */
	private Playlist loadPlaylist(final String file, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(Audio360330_PlaylistManager.this, file);
				// A cancel without a failure leaves status at LOADING; onHandleIntent then sees
				// the cancelled loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading cancelled or failed.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// The time is taken before reading the file. Example: with a limit of 86400000 and
				// savedAt 90000000 ms before now, the age exceeds the limit and the playlist is
				// STALE. A negative age, meaning savedAt is in the future, is also STALE.
				final long ageMillisecs = now - loader.savedAt;
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(Audio360330_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips saving and ends with ERROR_SAVING and an
	 * error broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String file) {
		if ((playlist != null) && (file != null) && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel arriving now targets this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio360330_PlaylistManager.this, file);
				setStatus(PlaylistStatus.SAVED);

				// Notify the world.
				final Intent intent = new Intent();
				intent.setAction(Audio360330_PlaylistManager.playlistSavedBroadcast);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio360330_PlaylistManager.filenameExtra, file);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	/**
	 * Uses commit rather than apply, so the status is on disk before the next step. Status changes
	 * are made from onHandleIntent, so the disk write happens on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(Audio360330_PlaylistManager.actionPrefix.substring(0, Audio360330_PlaylistManager.actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", this.status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run before this call. The file name
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Notify the world.
		final Intent intent = new Intent();
		intent.setAction(Audio360330_PlaylistManager.errorBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio360330_PlaylistManager.statusExtra, status.name());
		if (filename != null) {
			intent.putExtra(Audio360330_PlaylistManager.filenameExtra, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio360330_PlaylistManager.playlistIdExtra, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio360330_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so any component holding a
	 * ContextWrapper can use them, including when no service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(Audio360330_PlaylistManager.actionPrefix.substring(0, Audio360330_PlaylistManager.actionPrefix.length() - 1), Context.MODE_PRIVATE);
		return ((preferences != null) && preferences.contains("STATUS"))
				? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
	}

	public static String getActionPrefix() {
		return Audio360330_PlaylistManager.actionPrefix;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio360330_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone. Otherwise a queued or running loader is
		// marked CANCELLED, and the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isQueued() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio360330_PlaylistManager.loadPlaylistAction.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file;
				long maxAgeMillisecs;

				file = intent.getStringExtra(Audio360330_PlaylistManager.filenameExtra);
				// Without the extra the age limit is one day; createLoadIntent passes 0 to turn it
				// off.
				maxAgeMillisecs = intent.getLongExtra(Audio360330_PlaylistManager.maxAgeMillisecsExtra, Audio360330_PlaylistManager.maxPlaylistAgeMillisecs);
				if ((file == null) || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
					final Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
					// Cancellation is checked first and wins even when a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Notify the world.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio360330_PlaylistManager.playlistLoadedBroadcast);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is stored before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see it.
							Audio360330_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio360330_PlaylistManager.filenameExtra, file);
							broadcastIntent.putExtra(Audio360330_PlaylistManager.playlistIdExtra, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Notify the world.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio360330_PlaylistManager.playlistNotLoadedBroadcast);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
						broadcastIntent.putExtra(Audio360330_PlaylistManager.statusExtra, status.name());
						broadcastIntent.putExtra(Audio360330_PlaylistManager.filenameExtra, file);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (Audio360330_PlaylistManager.expandPlaylistAction.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist, overridePlaylist;

				// Expansion needs a playlist that is already current, usually from an earlier
				// load.
				basePlaylist = Audio360330_PlaylistManager.currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = basePlaylist.id;

					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					// Each id defaults to 0. getStringArray throws Resources.NotFoundException for
					// an id that does not exist, so the sender must supply all four.
					filesResId = intent.getIntExtra(Audio360330_PlaylistManager.filesResIdExtra, 0);
					titlesResId = intent.getIntExtra(Audio360330_PlaylistManager.titlesResIdExtra, 0);
					descriptionsResId = intent.getIntExtra(Audio360330_PlaylistManager.descriptionsResIdExtra, 0);
					trackTypesResId = intent.getIntExtra(Audio360330_PlaylistManager.trackTypesResIdExtra, 0);
					final String saveTo = intent.getStringExtra(Audio360330_PlaylistManager.filenameExtra);
					// Saving needs both the boolean extra and a file name that is not empty. A
					// null name passes this check, but savePlaylist then ends with ERROR_SAVING.
					final boolean save = (!"".equals(saveTo) && intent.getBooleanExtra(Audio360330_PlaylistManager.saveAfterExpandingExtra, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						overridePlaylist = null;
						return;
					}
					else if (basePlaylist == null) {
						overridePlaylist = null;
					}
					else {
						final Resources resources = getResources();
						if (resources == null) {
							overridePlaylist = null;
						}
						else {
							// Kept in a field so a cancel or onDestroy can reach it. The new
							// playlist keeps the base id and name and copies the other metadata
							// below.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander == null) {
								overridePlaylist = null;
							}
							else {
								String[] files, titles, descriptions, trackTypes;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = basePlaylist.description;
								expander.version = basePlaylist.version;
								expander.author = basePlaylist.author;
								expander.createdAt = basePlaylist.createdAt;
								// Arrays are passed in this fixed order: files, titles,
								// descriptions, track types.
								overridePlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (overridePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(overridePlaylist);

						if (overridePlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio360330_PlaylistManager.playlistExpandedBroadcast);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is told first, then the stored playlist is replaced
							// before the expanded broadcast, whose only extra is the id.
							Audio360330_PlaylistManager.currentPlaylist = overridePlaylist;
							broadcastIntent.putExtra(Audio360330_PlaylistManager.playlistIdExtra, overridePlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs on the same worker thread after the expanded broadcast, moving
						// status through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(overridePlaylist, saveTo);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio360330_PlaylistManager.savePlaylistAction.equals(action)) {
				String file;

				setStatus(PlaylistStatus.SAVING);

				file = intent.getStringExtra(Audio360330_PlaylistManager.filenameExtra);
				// Saves whatever playlist is current at this point; if there is none, the result
				// is ERROR_SAVING.
				savePlaylist(Audio360330_PlaylistManager.currentPlaylist, file);
			}
			else if (Audio360330_PlaylistManager.cancelAction.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits in the queue. After stopSelf, onDestroy also cancels. The cancel intent is still
		// passed to super and queued, and onHandleIntent ignores it.
		if ((intent != null) && Audio360330_PlaylistManager.cancelAction.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
