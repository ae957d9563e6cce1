/*
 * A mutable per-track record that the cache map keeps: download state, cache flag, file name and a
 * progress count, starting with no file and state NONE.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * The cache record of one track. READY means idle; whether a downloaded file is there is told by
 * cached, and fileName names it (see AudioCacheMap.getFilePath).
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean cached;
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * A fresh record of an untracked track: no file, state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
