/*
 * Declares the callback through which a status fetch reports either the parsed track metadata or
 * an error carrying the stream URL and a type code.
 */
package com.fo4.fifaonline4soundtrack;

/** Fetches a live stream's status; its listener gets the result on the main thread. */
public interface MetadataFetcher {

	interface LoadListener {
		void onTrackMetadata(TrackMetadata metadata);

		/** Reports a page that could not be used: type -1 = not a status page, -3 = HTTP or IO failure. */
		void onLoadError(String streamUrl, int type);
	}
}
