/*
 * States of a playlist manager: loading, expanding and saving, with their results, errors and
 * cancellations.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * State of a screen's playlist manager; stored by name in preferences and broadcast extras.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, SAVED, EXPANDED,
	ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
