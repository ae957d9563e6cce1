package com.fo4.fifaonline4soundtrack;

/** Receives the tags read from a track; a null info means the track has none. */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
