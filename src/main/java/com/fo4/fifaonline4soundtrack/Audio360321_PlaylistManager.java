/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * action intents, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can report progress to other components. The latest loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE read, so a LOAD or a setLastPlaylist call must come
 * first. CANCEL is acted on in onStartCommand on the main thread, which flags the running loader
 * or expander and stops the service.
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

public class Audio360321_PlaylistManager extends IntentService
{
	private static final String TAG = "PlaylistManager";
	private static final String BROADCAST_SUBTAG = "broadcast.";
	/**
	 * Extra keys use their own prefix, distinct from the action prefix below, so an extra name
	 * never equals an action string.
	 */
	private static final String KEY_PREFIX = "com.fo4.fifaonline4soundtrack." + TAG + ".extra.";

	private static final String ACTION_PREFIX = "com.fo4.fifaonline4soundtrack.Audio360321." + TAG + ".";
	/**
	 * Broadcast actions append "broadcast." to the action prefix, so BCAST_ERROR ends in
	 * ".broadcast.ERROR".
	 */
	private static final String BCAST_PREFIX = ACTION_PREFIX + BROADCAST_SUBTAG;

	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = KEY_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = KEY_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID";

	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Static so the playlist outlives each service instance, which is created anew for later
	 * intents; EXPAND and SAVE both read it.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Private methods
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		try
		{
			// The time is taken before loading, so time spent reading the file does not count
			// toward the data's age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() &&
				!loader.hasFailed())
			{
				final long age = currentTimeMillis - loader.savedAt;	// data age in milliseconds
				// A maxAgeMillis of 0 or less turns the age check off; otherwise data saved in the
				// future or too long ago is stale, e.g. saved 25 hours ago gives age 90000000 >
				// 86400000, so STALE and null.
				if (maxAgeMillis > 0 &&
					(age < 0 || age > maxAgeMillis)) {
					playlist = null;
					updateStatus(PlaylistStatus.STALE); // too old
				} else {
					playlist = loader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH); // ready to use
					// AudioService gets the playlist here, before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed())
			{
				// A loader that was cancelled but did not fail leaves the status at LOADING and
				// returns null; onHandleIntent detects the cancellation itself.
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fileNotFound)
		{
			playlist = null;
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			playlist = null;
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * The error flag stays true unless the save completes, so a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		boolean error = true;
		if (p != null &&
			filename != null &&
			!"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(p);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				error = false;
				final Intent in = new Intent();
				in.setAction(BCAST_PLAYLIST_SAVED);
				in.addCategory(Intent.CATEGORY_DEFAULT);
				in.putExtra(EXTRA_FILENAME, filename);
				// The broadcast goes out only after the status is SAVED, so a receiver calling
				// readStatus sees SAVED.
				this.broadcastManager.sendBroadcast(in);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The preferences file is named after the action prefix minus its trailing dot, the same
		// name readStatus opens.
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX
				.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so the new status is on disk before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent in = new Intent();
		in.setAction(BCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, so receivers learn the reason, such as
		// ERROR_SAVING or CANCELLED_EXPANDING.
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(in);
	}

	// Static methods
	static Intent createLoadIntent(Context context, String filename) {
		Intent in = new Intent(ACTION_LOAD, null, context, Audio360321_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check; without this extra, onHandleIntent would
		// default to 24 hours.
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return in;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains(STATUS_KEY)) {
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public Audio360321_PlaylistManager()
	{
		super("Audio360321_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return	PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return	PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save under way is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isQueued()))
				loader.state = PlaylistLoader.State.CANCELLED;
		}
		// An expander that is queued or running is cancelled so its build can stop when the
		// service goes away.
		if (expander != null && (expander.isQueued() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000 /*24 hours in milliseconds */);
				if (filename == null ||
					"".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over a loaded playlist; the
					// flag comes from onStartCommand.
					if (cancelled ||
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null)
						{
							final Intent in = new Intent();
							in.setAction(BCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored so later EXPAND and SAVE intents work on this playlist.
							lastPlaylist = p;
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(in);
						}
					} else {
						final Intent in = new Intent();
						in.setAction(BCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(in);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				final Playlist originalPlaylist = lastPlaylist;
				if (originalPlaylist != null)
				{
					final String id = originalPlaylist.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for that, so the intent must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before building, so a cancel that arrived while earlier intents ran
					// skips the resource reads.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// the tracks are being built.
							this.expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (this.expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// These are copied from the original, so the expanded playlist
								// keeps its description, version, author and creation time.
								this.expander.description = originalPlaylist.description;
								this.expander.version = originalPlaylist.version;
								this.expander.author = originalPlaylist.author;
								this.expander.createdAt = originalPlaylist.createdAt;
								// build gives the expanded playlist that becomes lastPlaylist
								// below.
								p = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// the expansion may have been cancelled meanwhile
					if (this.expander != null && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, as lastPlaylist and the
						// broadcast do.
						AudioService.onPlaylistExpanded(p);
						if (p != null)
						{
							final Intent in = new Intent();
							in.setAction(BCAST_PLAYLIST_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigns the static field through the instance, so later intents see
							// the expanded playlist.
							this.lastPlaylist = p;
							in.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.broadcastManager.sendBroadcast(in);
							
							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// With no playlist loaded there is nothing to expand, so the error carries
					// neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist p = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent, which onHandleIntent
				// ignores.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
