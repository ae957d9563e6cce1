package com.fo4.fifaonline4soundtrack;

/**
 * The type the screens hold the cache service by. Its calls are declared in AudioCacheManager,
 * which extends this, so an AudioCacheService fits a field of either type.
 */
public interface AudioCacheApi {
}
