/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. Outcomes go out as local
 * broadcasts whose actions start with getActionPrefix(). The playlist that was loaded or expanded
 * is kept in a static field; EXPAND builds on it and SAVE writes it. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the loader and expander and stops the service.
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

public class Audio360317_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance. It is replaced after a successful LOAD
	 * or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while the worker
	 * thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the last recorded status, which broadcastError and the not-loaded broadcast send as
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status;

	public Audio360317_PlaylistManager() {
		super("Audio360317_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.fo4.fifaonline4soundtrack.Audio360317.PlaylistManager.";
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fo4.fifaonline4soundtrack.Audio360317.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
	 * maxAge > 0.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio360317_PlaylistManager.class
		);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	static final boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds the saver, so it is left running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isQueued())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAge;
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME");
				// The 86400000 ms (24 h) default applies only when the extra is absent.
				maxAge = intent.getLongExtra(
						"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// The playlist is null here because loadPlaylist left STALE, NOT_FOUND or
					// ERROR_LOADING as the status, and that status goes out as the STATUS extra.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				// These four string arrays go to addTracks in this order: files, titles,
				// descriptions, track types.
				final int filesResId = intent.getIntExtra(
						"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID",
						0
				);
				final int titlesResId = intent.getIntExtra(
						"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID",
						0
				);
				final int descriptionsResId = intent.getIntExtra(
						"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
				);
				final int trackTypesResId = intent.getIntExtra(
						"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
				);
				filename = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME");
				// Saving follows expansion only when the flag is set and the filename is not
				// empty; savePlaylist then rejects a null filename with ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra(
								"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
						);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander copies the source's id, name and metadata, so the built
						// playlist keeps the same id.
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.name
						);
						if (expander != null) {
							expander.description = sourcePlaylist.description;
							expander.version = sourcePlaylist.version;
							expander.author = sourcePlaylist.author;
							expander.createdAt = sourcePlaylist.createdAt;
							playlist = expander.addTracks(
									res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptionsResId),
									res.getStringArray(trackTypesResId)
							).build();
						}
					}
				}
				// A cancel that arrived during expansion takes precedence over a playlist that was
				// built.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, with the added tracks.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(
								"com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id
						);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// savePlaylist moves the status from EXPANDED to SAVING, and then to SAVED or
					// ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME")
				);
				return;
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker thread is busy.
		// The intent still goes to super and is queued, where onHandleIntent does nothing with it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the loader's savedAt to the time taken before
					// loading. Example: with maxAge 86400000 and a save two days old, the age is
					// 172800000 > maxAge, so the result is STALE and null. A negative age, with
					// savedAt in the future, is also STALE.
					final long loaderAge = currentTime - loader.savedAt;
					if (maxAge > 0 && (loaderAge < 0 || loaderAge > maxAge)) {
						result = null;
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is given the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so CANCEL can also mark a save cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, an empty filename or an IOException.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value once
	 * this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.fo4.fifaonline4soundtrack.Audio360317.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
