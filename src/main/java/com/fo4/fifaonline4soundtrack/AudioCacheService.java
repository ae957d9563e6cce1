/*
 * Keeps one in-memory AudioCacheMap for the selected cache file, starts audio downloads through
 * FileDownloader, and loads and saves maps through the AudioCacheLoader and AudioCacheSaver
 * services, reporting every outcome as a local broadcast. Requests arrive through onStartCommand
 * or through the public methods that bound clients reach via ServiceBinder. Results return to four
 * receivers registered in onCreate, and each receiver updates shared state: the static name-to-map
 * registry, the currentFile, savingFile, loadingFile and queuedFile markers, and pendingUris with
 * the activeDownloads counter. While the counter is above zero the service stays in the foreground
 * with a progress notification. When the counter falls to zero, the map is saved only if
 * lastChangeTime is later than lastSaveTime.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ACTION_ constants are the requests onStartCommand accepts, and the BROADCAST_ constants are
 * the replies it sends through LocalBroadcastManager. The EXTRA_ keys are shared by both
 * directions and by the helper services, so renaming one breaks every sender and receiver that
 * uses it.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * ACTION_START and ACTION_SET_ITEM are accepted but do nothing. Starting the service with
     * ACTION_START only brings it up, so that onCreate registers its receivers.
     */
    public static final String ACTION_START = "com.fo4.fifaonline4soundtrack.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = "com.fo4.fifaonline4soundtrack.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fo4.fifaonline4soundtrack.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fo4.fifaonline4soundtrack.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE";

    /**
     * These go through LocalBroadcastManager, so only receivers in this app's process see them.
     * Each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADED = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_SAVED = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fo4.fifaonline4soundtrack.AudioCache.broadcast.ERROR";

    /**
     * EXTRA_FILE usually holds an item key. In the downloader error path it holds the downloader's
     * error text instead.
     */
    public static final String EXTRA_STATUS = "com.fo4.fifaonline4soundtrack.extra.STATUS";
    public static final String EXTRA_FILE = "com.fo4.fifaonline4soundtrack.extra.FILE";
    public static final String EXTRA_FILENAME = "com.fo4.fifaonline4soundtrack.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.fo4.fifaonline4soundtrack.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fo4.fifaonline4soundtrack.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.fo4.fifaonline4soundtrack.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.fo4.fifaonline4soundtrack.extra.MERGE_AND_DELETE";
    public static final String EXTRA_OVERWRITE = "com.fo4.fifaonline4soundtrack.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.fo4.fifaonline4soundtrack.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER = "com.fo4.fifaonline4soundtrack.extra.ACCEPT_HEADER";
    /**
     * Names the cache file a download belongs to. FileDownloaderReceiver compares it with
     * currentFile to decide whether a result updates the live map or is handed to
     * AudioCacheUpdater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fo4.fifaonline4soundtrack.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.fo4.fifaonline4soundtrack.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fo4.fifaonline4soundtrack.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * EXTRA_KEY and EXTRA_PATH carry the item URI and its local path on the round trip to
     * AudioCacheUpdater and back.
     */
    public static final String EXTRA_KEY = "com.fo4.fifaonline4soundtrack.extra.KEY";
    public static final String EXTRA_PATH = "com.fo4.fifaonline4soundtrack.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.fo4.fifaonline4soundtrack.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.fo4.fifaonline4soundtrack.extra.TOTAL_BYTES";

    /**
     * Static registry from cache file name to map, shared by every instance in the process. It
     * stays null until the first registerCache call, and until then getCache returns null for any
     * name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Handles AudioCacheLoader results in two modes. Merge-and-delete results come from
     * loadAndMerge. Plain results come from loadFile and apply only while the loaded name is still
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                boolean change = false;

                // Merge mode: the loader has registered the map read from filename. That map takes
                // in the current map's entries and becomes the live map, and the source file is
                // then deleted. If no map is registered under filename, nothing changes and
                // nothing is broadcast.
                if (mergeAndDelete) {
                    // Skipping the current file's name keeps the merge from deleting the live
                    // cache file.
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFile)) {
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null) {
                            cache.mapListener = mapListener;
                            cache.statusListener = itemListener;
                            // The merge runs from the current map into the loaded one. The
                            // identity check prevents merging a map into itself.
                            if (cache != cacheMap && cacheMap != null) {
                                cache.merge(cacheMap);
                            }
                            cacheMap = cache;
                            // The merged map is registered under currentFile, so later saves and
                            // getCache lookups for the current file reach it and not the old map.
                            registerCache(currentFile, cacheMap);

                            // getFileStreamPath resolves the bare name inside the app's private
                            // files directory, where the loader read it from.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                // Deletion runs asynchronously and its result is ignored, so a
                                // failed delete leaves the file on disk without any broadcast.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // nothing
                                    }
                                }).execute(path);
                            }

                            // The flag is written whether or not the delete succeeds, so
                            // loadAndMerge will not load this name again.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }

                            change = true;
                        }
                    }

                    // Setting lastChangeTime makes hasChanges true, so the merged map is written
                    // out by the next saveIfChanged.
                    if (change) {
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                    // Returns early because loadAndMerge never sets loadingFile, so the plain-load
                    // bookkeeping below must not run for a merge.
                    return;
                }

                // A result for a name that is no longer current is ignored, for example after
                // selectFile switched away while the load was in flight.
                if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // The loader has registered the map it read under this name. selectCache with
                    // merge true folds in the placeholder map that selectCache created while the
                    // load ran, so items added during the load are kept.
                    selectCache(filename, true);

                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }

                    change = true;
                }

                if (change) {
                    // Even a load that merged nothing counts as a change, so hasChanges is true
                    // after every successful plain load.
                    lastChangeTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastLoaded(filename);

                    // Clearing loadingFile lets a later loadFile call for the same name start
                    // again, because loadFile drops a name that equals loadingFile.
                    loadingFile = "";
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A merge source that is missing is flagged, so later loadAndMerge calls skip it
                // without starting the loader.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null) {
                    // For a plain load the live map stays as selectCache left it, an empty
                    // registered map, and clients only get a generic error.
                    if (filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Merge-mode errors are dropped silently and the name is not flagged, so a later
                // loadAndMerge call may try the same file again.
                if (mergeAndDelete) {
                    // nothing
                } else if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Any outcome for the save named in savingFile clears that
     * marker. If a file name is queued, it is loaded afterwards so the load does not overlap the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // lastSaveTime moves only on success. After a cancel or error, hasChanges
                        // stays true and the next saveIfChanged tries again.
                        lastSaveTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastSaved(filename);

                        savingFile = "";

                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";

                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        AudioCacheService.this.broadcastError();
                        savingFile = "";

                        if (queuedFile != null && queuedFile.length() > 0) {
                            loadFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads still in flight. download() increments it, and each finished, cancelled or
     * failed pending item decrements it. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight. The set is replaced by null whenever it empties, which
     * isPending and addPendingUri both allow for.
     */
    private Set<String> pendingUris;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Millisecond timestamps compared by hasChanges. lastChangeTime moves on every item status
     * change and every load. lastSaveTime moves only when a save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the file whose map is cacheMap. An empty name means no file is selected yet.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile name the save or load in flight, or hold an empty name when there
     * is none. onCreate first sets them when registering receivers, and they guard against
     * duplicate requests and stale results.
     */
    private String savingFile;
    private String loadingFile;
    private String queuedFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When not null, it receives each item status change after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Turns file-delete results reported by an AudioCacheMap into a DELETED broadcast or an error
     * broadcast with a localized message that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleteResult(String fileName, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The live map for currentFile. selectCache and the merge path replace it, and onDestroy sets
     * it to null. Its statusListener is attached in onCreate, not here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * An empty or null name is ignored, and a null map removes the entry. The backing
     * ConcurrentHashMap lets loader and saver code on other threads read the registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.caches != null) {
                if (cache != null) {
                    AudioCacheService.caches.put(filename, cache);
                } else {
                    AudioCacheService.caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0
                && AudioCacheService.caches != null) {
            return AudioCacheService.caches.get(filename);
        }
        return null;
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Writes the live map under currentFile only if it changed since the last successful save.
     * startSave drops the call when no file is selected.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Persists a flag under the key "notfound_" plus the name, for example "notfound_a.cache", in
     * the private preferences file that loadAndMerge reads. apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * where getCache can find it.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null
                || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.registerCache(filename, cache);

        intent.putExtra(EXTRA_FILENAME, filename);

        savingFile = filename;

        // On Android O and later the saver must call startForeground soon after a start made this
        // way, or the platform stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reuses the map already registered for filename, optionally merging the current map into it.
     * Otherwise it registers a fresh empty map and starts reading the file, and the loader's
     * LOADED result later merges into that placeholder. currentFile changes last in both paths.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            // Attaching itemListener makes every status change on the new map bump lastChangeTime,
            // so it gets saved.
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerCache(filename, cacheMap);

            loadFile(filename);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = itemListener;

            // With merge true, the current map's entries are carried into the registered map
            // unless both are the same object.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = filename;
    }

    /**
     * Sets up notifications, makes sure the live map has the item listener attached, and registers
     * the four local receivers. Each receiver is registered only if its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on O and later. The id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "audio_cache";

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    importance);

            // Low importance, hidden on the lock screen, and without badge, lights or vibration,
            // so frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared EMPTY instance with a map of its own, so the listener
        // is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = itemListener;

        // FileDownloader reports the start, progress, end, cancel and failure of each download
        // here.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight when the receiver starts, so any earlier SAVED result can
                // no longer match.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise no load is tracked at start.
                loadingFile = "";
            }
        }

        // AudioCacheUpdater answers for downloads that finished while a different cache file was
        // selected.
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Expects an intent whose action is one of the ACTION_ constants. Any other action is ignored.
     * Each branch reads its own extras and calls the matching public method.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // An empty or missing name falls back to the current file. If both are empty, save
            // drops the request.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later
            // than lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (hasChanges()) {
                    save(filename);
                }
            } else {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String cacheItemUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent travels with the download request and is sent when the download
            // succeeds and autoplay is on.
            PendingIntent onSuccessIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(cacheItemUri, overwrite, autoPlay, onSuccessIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String cacheItemUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(cacheItemUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until the next
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters. Unregistering first stops results from reaching a half-destroyed instance.
     * The save runs while cacheMap still exists, because startSave registers it for the saver.
     * Only then are the listeners detached, so a map left in the static registry stops calling
     * back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The builder uses the application context and the "audio_cache" channel. setOnlyAlertOnce and
     * setOngoing make repeated progress updates silent and keep the notification from being swiped
     * away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Created lazily because pendingUris is set back to null whenever it empties. As a set it
     * stores a repeated URI only once.
     */
    private void addPendingUri(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }

        pendingUris.add(fromUri);
    }

    /**
     * Handles AudioCacheUpdater answers for downloads that were handed over because their cache
     * file was not current. SAVED is the single point where such a result is broadcast and
     * autoplayed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String targetUri = intent.getStringExtra(EXTRA_KEY);
                // An answer without a key is dropped, because nothing could match it.
                boolean emptyKey = false;
                if (targetUri == null || targetUri.length() <= 0) {
                    emptyKey = true;
                }

                if (!emptyKey) {
                    final String targetFile = intent.getStringExtra(EXTRA_PATH);

                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent onSuccessIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (onSuccessIntent != null) {
                            try {
                                // A cancelled PendingIntent only means nothing is autoplayed, so
                                // the exception is ignored.
                                onSuccessIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If this instance started the download, the answer also settles the pending
                    // set and the counter. Otherwise it is only broadcast.
                    if (AudioCacheService.this.isPending(targetUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(targetUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(targetUri, targetFile);
                        activeDownloads--;
                        // Clamped because a counter below zero would delay the final save and
                        // stopForeground. Reaching zero saves the live map if it changed and
                        // removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(targetUri, targetFile);
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error answers only update the bookkeeping and send nothing to
                // clients.
                final String targetUri = intent.getStringExtra(EXTRA_KEY);
                if (targetUri != null && targetUri.length() > 0) {
                    if (AudioCacheService.this.isPending(targetUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(targetUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String targetUri = intent.getStringExtra(EXTRA_KEY);

                if (targetUri != null && targetUri.length() > 0) {
                    if (AudioCacheService.this.isPending(targetUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(targetUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on a downloader broadcast only when its cache file is current or its URI is tracked in
     * the live map. The one exception is a finished download for another file, which is forwarded
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // isCurrent is true only if the download was requested while the present file was
            // selected, because download() stamps currentFile into the request.
            final boolean isCurrent = (filename != null && filename.equals(currentFile));

            // The URI is added to the pending set even when this instance did not queue it, so its
            // later end or failure is counted.
            if ("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (!(targetUri == null || targetUri.length() <= 0)) {
                    if (isCurrent || cacheMap.isTracked(targetUri)) {
                        final String targetFile = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setState(targetUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingUri(targetUri);

                        AudioCacheService.this.broadcastDownloading(targetUri, targetFile);
                    }
                }
            }

            if ("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (!(targetUri == null || targetUri.length() <= 0)) {
                    if (isCurrent || cacheMap.isTracked(targetUri)) {
                        final String targetFile = intent.getStringExtra(EXTRA_TO_PATH);

                        // The item is marked as having a file before its state becomes DOWNLOADED.
                        cacheMap.setCacheFlag(targetUri, true);
                        cacheMap.setState(targetUri, CacheItem.CacheState.DOWNLOADED);

                        // A result for another file autoplays and is broadcast once, when the
                        // updater it is handed to below answers.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay && isCurrent) {
                            PendingIntent onSuccessIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (onSuccessIntent != null) {
                                try {
                                    onSuccessIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // For the current file, a result counts as pending even when it is missing
                        // from the set. The clamp below keeps the counter from going negative.
                        boolean pending = isCurrent || isPending(targetUri);

                        if (pending) {
                            if (pendingUris != null) {
                                pendingUris.remove(targetUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                        }

                        if (isCurrent) {
                            AudioCacheService.this.broadcastDownloaded(targetUri, targetFile);
                        }

                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is forwarded whether or not the URI is
                    // tracked here. If the file name, URI or path is empty, it is dropped
                    // silently.
                    if (!isCurrent) {
                        final String targetFile = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename == null || filename.isEmpty()
                                || targetUri == null || targetUri.isEmpty()
                                || targetFile == null || targetFile.isEmpty()) {

                        } else {
                            final Intent serviceIntent = new Intent("com.fo4.fifaonline4soundtrack.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying all extras forwards the autoplay flag and its
                                // PendingIntent. The key fields are then set explicitly so the
                                // updater can read them under its own keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra(EXTRA_KEY, targetUri);
                            serviceIntent.putExtra(EXTRA_PATH, targetFile);

                            // Started as a foreground service because this call can come while the
                            // app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared download notification. It shows only the last segment of the
                // target path, so "/x/y/song.mp3" becomes "song.mp3". A backslash is tried only
                // when there is no slash, and a path with neither is shown whole.
                final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (!(targetUri == null || targetUri.length() <= 0)) {
                    if (isCurrent || cacheMap.isTracked(targetUri)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String targetFilename = intent.getStringExtra(EXTRA_TO_PATH);
                        if (targetFilename == null) {
                            targetFilename = "";
                        } else {
                            int separator = targetFilename.lastIndexOf('/');
                            if (separator < 0) {
                                separator = targetFilename.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                targetFilename = targetFilename.substring(separator + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(targetFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the id passed to startForeground in download(), so this updates
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item is marked CANCELLED, and the pending set and counter are settled as for
                // any finished download.
                final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (!(targetUri == null || targetUri.length() <= 0)) {
                    if (isCurrent || cacheMap.isTracked(targetUri)) {
                        cacheMap.setState(targetUri, CacheItem.CacheState.CANCELLED);

                        boolean pending = isCurrent || isPending(targetUri);

                        if (pending) {
                            if (pendingUris != null) {
                                pendingUris.remove(targetUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.fo4.fifaonline4soundtrack.FileDownloader.broadcast.ERROR".equals(action)) {
                final String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (!(targetUri == null || targetUri.length() <= 0)) {
                    if (isCurrent || cacheMap.isTracked(targetUri)) {
                        cacheMap.setState(targetUri, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // The downloader's error text is forwarded in EXTRA_FILE, not
                        // EXTRA_ERROR_MESSAGE. Without text, a generic error broadcast is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean pending = isCurrent || isPending(targetUri);

                        if (pending) {
                            if (pendingUris != null) {
                                pendingUris.remove(targetUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Convenience form: no overwrite, no autoplay and no success intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download was started. Returns false when there is no map, the URI is empty, or the network
     * check fails.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onSuccessIntent) {

        boolean pending = isPending(fromUri);

        if (pending) {
            // already in the queue
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A file recorded in the map but missing on disk falls through and is downloaded
            // again. With overwrite set, this check is skipped entirely.
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);

                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    AudioCacheService.this.broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is ignored, so a directory that cannot be created shows up
                // later as a downloader error.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The new path is stored in the map first, and the request then reads it back
                // through getFilePath, so the downloader writes where the map expects the file.
                String path = cacheMap.makeFilePath(fromUri);

                cacheMap.setPath(fromUri, path);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                serviceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Stamping the current file lets results be routed correctly even if selectFile
                // switches files before the download ends.
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (onSuccessIntent != null) {
                    serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onSuccessIntent);
                }
                // The downloader always receives overwrite false. The caller's overwrite only
                // bypasses the already-cached check above.
                serviceIntent.putExtra(EXTRA_OVERWRITE, false);
                // Responses of type text/html are listed as unacceptable, while the Accept header
                // asks for audio.
                final ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");

                serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter goes up before startForeground, so the matching decrement in a
                // receiver finds it already counted.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);

                // A plain startService suffices here because this service has just entered the
                // foreground.
                startService(serviceIntent);

                addPendingUri(fromUri);

                return true;
            }
        }

        return false;
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCacheFlag(String fromUri, boolean hasFile) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(fromUri, hasFile);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The state change and bookkeeping
     * happen later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        // cancel download
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent serviceIntent = new Intent("com.fo4.fifaonline4soundtrack.FileDownloader.action.CANCEL", null,
                        AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, the network check fails, or no file is
     * recorded. Otherwise it returns true, even when the recorded path is empty and nothing is
     * done. An existing file is deleted asynchronously and reported by broadcast. A file already
     * gone from disk only has its flag cleared, without any broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null
                || fromUri == null || fromUri.length() <= 0
                || !NetworkState.isAvailable()
                || !cacheMap.hasFile(fromUri)) {
            return false;
        }

        final String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // The service may have been destroyed meanwhile, its map set to null.
                            if (cacheMap != null) {
                                cacheMap.setCacheFlag(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            }
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

                return true;
            } else {
                cacheMap.setCacheFlag(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The item URI goes into EXTRA_FROM_URI, whatever the parameter is called.
     */
    final void broadcastDeleted(String filename, String path) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no message, unlike broadcastErrorMessage, which adds a localized text under
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops an empty name or a repeat of the load already in flight. loadingFile is set before the
     * loader starts so that repeat calls are caught. The loader's LOADED result is then applied
     * only if the name is still currentFile.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(loadIntent);

        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * The name must not be null. Names flagged not-found and the current file are skipped.
     * loadingFile is not set, so several merges can run at once and each is handled by the merge
     * branch of the loader receiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                notFound = settings.getBoolean("notfound_" + filename, false);
            }
        }

        if (notFound || filename.equals(currentFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadIntent);
    }

    /**
     * Switches the live map to another file. If a file is already current, its map is registered
     * and saved, and the new file's map is selected without merging. If no file was selected yet,
     * items gathered so far are merged into the new file's map. For example, with "a" current,
     * selectFile("b") saves "a", then reuses the registered map for "b" or creates one and loads
     * it.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }

            if (currentFile != null && currentFile.length() > 0) {
                registerCache(currentFile, cacheMap);
                save(currentFile);

            } else {
                selectCache(filename, true);
                return;
            }
        }
        selectCache(filename, false);
    }

    /**
     * For example, lastChangeTime 1000 and lastSaveTime 900 give true. A successful save sets
     * lastSaveTime to a later time, and the result turns false until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * After onDestroy, when there is no map, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }


    /**
     * Listens on the live map. Each item status change marks the map as changed so it gets saved,
     * tells clients through a STATUS_CHANGE broadcast, and is passed on to listener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChanged(file, state);

            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };

    final void broadcastStatusChanged(String file, CacheItem.CacheState state) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so receivers can turn it back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * These delegates fall back to false, an empty path or no action once onDestroy has set the
     * map to null.
     */
    public final boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    public final boolean hasCachedFile(String url) {
        if (cacheMap != null) {
            return cacheMap.hasFile(url);
        }
        return false;
    }

    public final String getFilePath(String urlOrFile) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(urlOrFile);
        }
        return "";
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }
}
