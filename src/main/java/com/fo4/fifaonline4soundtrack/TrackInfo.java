/*
 * Holds three text tags, each starting as an empty string.
 */
package com.fo4.fifaonline4soundtrack;

/** Tags read from an audio file. */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";
}
