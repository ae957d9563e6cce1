/*
 * Reads the chosen player type from default shared preferences under the key player_type, with
 * STREAM as the default.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
