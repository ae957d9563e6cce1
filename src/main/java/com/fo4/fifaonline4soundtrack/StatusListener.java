/*
 * Callback receiving a cache entry's file key and its new state.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * Told of every state change of a cache entry.
 */
public interface StatusListener {
	void onStatusChanged(String file, CacheItem.CacheState state);
}
