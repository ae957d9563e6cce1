/*
 * Formats a millisecond count as a clock string.
 */
package com.fo4.fifaonline4soundtrack;

import java.util.Locale;

public class TimeFormatter {
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values (unknown) give "0:00".
	 */
	public static String format(int ms) {
		if(ms < 0) {
			return "0:00";
		}
		// Milliseconds are truncated: 59999 gives 0:59, and 3723000 gives 3723 s, shown as
		// 1:02:03.
		int totalSeconds = ms / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if(hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
