/*
 * Declares the cache calls of AudioCacheService, mostly keyed by track URL: downloads, the per-URL
 * entry, file paths, and the choice and loading of cache files. Because it extends the empty
 * AudioCacheApi, the same service object fits a field of either type.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.PendingIntent;

/**
 * The cache calls of AudioCacheService (see its methods for what each does).
 */
public interface AudioCacheManager extends AudioCacheApi {
	boolean queueDownload(String fromUri);
	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onSuccessIntent);
	void cancelDownload(String fromUri);
	boolean deleteCachedFile(String fromUri);
	void setCacheFlag(String fromUri, boolean hasFile);
	void setProgress(String fromUri, int progress);
	void setState(String url, CacheItem.CacheState state);
	CacheItem getCacheItem(String fromUri);
	boolean isTracked(String url);
	boolean hasCachedFile(String url);
	String getFilePath(String urlOrFile);
	void selectFile(String filename);
	void loadAndMerge(String filename);
}
