/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step is recorded both in the in-memory
 * status and in shared preferences, so other components can poll progress through the static
 * helpers without binding to the service. The static current playlist is the shared state: LOAD
 * sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes whatever it
 * holds. EXPAND and SAVE therefore need an earlier LOAD or a call to setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, so they can act while another request
 * is still running.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360322_PlaylistManager extends IntentService
{

    private static final String PKG = Audio360322_PlaylistManager.class.getPackage().getName();
	private static final String ACTION_PREFIX = PKG + ".Audio360322.PlaylistManager.";
	/**
	 * 86,400,000 ms. It is the age limit a LOAD intent gets when it carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // a day
	private static final String EXTRA_PREFIX = PKG + ".PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREFS_NAME = PKG + ".Audio360322.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy touch this from the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences by setStatus. broadcastError and the
	 * not-loaded broadcast read it to say which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is visible to callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio360322_PlaylistManager()
	{
		super("Audio360322_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio360322_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check, because loadPlaylist compares age only when
		// the limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no age limit
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or fails, or when the file is stale, missing or
	 * unreadable. A failed read sets ERROR_LOADING; a cancelled one returns without changing the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		long now;
		try
		{
			// The time is taken before reading, so time spent in load does not count toward the
			// playlist's age.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			// Example: saved at 1,000 and read at 5,000 gives an age of 4,000, which passes a
			// one-day limit. A negative age, with savedAt ahead of the clock, is treated as stale.
			long age = now - loader.savedAt;

			if (maxAgeMillis > 0)
			{
				if (age < 0 || age > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only after the status is FRESH, and only on this success path.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Works from any ContextWrapper, such as an activity, and gives UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences status_prefs = context.getSharedPreferences(Audio360322_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (status_prefs != null && status_prefs.contains(Audio360322_PlaylistManager.STATUS_KEY))
			status = PlaylistStatus.valueOf(status_prefs.getString(Audio360322_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced while status is SAVING, and onDestroy leaves this loader
		// running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus new_status)
	{
		status = new_status;
		SharedPreferences status_prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (status_prefs != null)
		{
			SharedPreferences.Editor status_prefs_editor = status_prefs.edit();
			if (status_prefs_editor != null)
			{
				status_prefs_editor.putString(STATUS_KEY, new_status.name());
				status_prefs_editor.commit();
			}
		}
	}

	/**
	 * The error intent carries the current status name, so receivers can tell a load, expand, save
	 * or cancel failure apart.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled on destroy. A running or queued load and a running
		// or queued expand are.
		if (status != PlaylistStatus.SAVING) // not interruptable
			if (loader != null && (loader.isRunning() || loader.isQueued()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (builder != null)
			if (builder.isRunning() || builder.isQueued())
				builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Returns without action when the intent is null.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// Status is set to LOADING first, so a missing filename ends as ERROR_LOADING and not
			// LOADING.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading so a cancel that arrives during the read wins over any result,
			// even a playlist that did load.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on a playlist already loaded or set. With none, it fails with
			// ERROR_EXPANDING.
			final Playlist loaded = currentPlaylist;
			if (loaded == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = loaded.id;
			Playlist playlist = null;
			// Each array resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename passes the empty-string check, so with the save extra true
			// savePlaylist runs and reports ERROR_SAVING. An empty filename turns saving off.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					builder = new Playlist.PlaylistExpander(loaded.id, loaded.name);
					if (builder != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descsResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						// The expanded playlist keeps the loaded playlist's id, name and other
						// metadata.
						Playlist.PlaylistExpander expander = builder;
						expander.description = loaded.description;
						expander.version = loaded.version;
						expander.author = loaded.author;
						expander.createdAt = loaded.createdAt;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that reached the expander while tracks were being added or built.
			if (builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The callback receives the expanded playlist, not the loaded one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist means a later SAVE writes the expanded
					// playlist and not the loaded one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				if (saveAfter)
					savePlaylist(playlist, filename);
				return;
			}
			// Reached when resources were unavailable or build returned null.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVING is set here and again inside savePlaylist unless the arguments are rejected.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))// cancellation is handled in onStartCommand
		{
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request being handled. stopSelf then leads to onDestroy. The
	 * cancel intent is still passed to the superclass and reaches onHandleIntent, which does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
