/*
 * Names the single way tracks are played, by streaming.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
