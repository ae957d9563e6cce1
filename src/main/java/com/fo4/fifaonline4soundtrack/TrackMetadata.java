/*
 * Parses the six numbers and the song title of a stream status page into fields, with one shared
 * instance meaning no data.
 */
package com.fo4.fifaonline4soundtrack;

import java.util.Locale;

/**
 * A live stream's status line from its server's /7.html page:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class TrackMetadata {

	/**
	 * Has all counts 0 and an empty title.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one shared "no data" value; callers compare with it by reference. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the status line from the page's body, or from the whole text when it has no body tag.
	 * The song title is everything after the sixth comma, so it may contain commas. Returns null
	 * when the text is not in that form.
	 */
	public static TrackMetadata parse(String html) {
		if(html == null) {
			return null;
		}
		String line = html;
		// The lower-case copy finds tags in any case; the text itself is cut from html.
		String lower = html.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		if(bodyTag >= 0) {
			int start = lower.indexOf('>', bodyTag);
			if(start < 0) {
				return null;
			}
			int end = lower.indexOf("</body", start);
			// A body with no closing tag runs to the end of the text.
			line = html.substring(start + 1, (end >= 0 ? end : html.length()));
		} else if(lower.indexOf('<') >= 0) {
			// Other markup without a body holds no status line.
			return null;
		}
		// Limit 7 keeps later commas in the title: 5,1,10,100,7,128,A, B gives 5 current
		// listeners, bitrate 128 and title A, B.
		String[] parts = line.trim().split(",", 7);
		if(parts.length < 7) {
			return null;
		}
		int[] values = new int[6];
		for(int i = 0; i < 6; i++) {
			try {
				// If any of the first six fields is not an integer after trimming, the whole line
				// is rejected.
				values[i] = Integer.parseInt(parts[i].trim());
			} catch(NumberFormatException e) {
				return null;
			}
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.currentListeners = values[0];
		metadata.status = values[1];
		metadata.peakListeners = values[2];
		metadata.maxListeners = values[3];
		metadata.uniqueListeners = values[4];
		metadata.bitrate = values[5];
		metadata.songTitle = parts[6].trim();
		return metadata;
	}
}
