/*
 * Passes fetched metadata for one item to the activity's showTrackInfoFor. On a load error it may
 * keep the returned HTML in the activity's lastBadHtml.
 */
package com.fo4.fifaonline4soundtrack;

final class TrackMetadataListener implements MetadataFetcher.LoadListener {

	TrackMetadataListener(Audio360328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		activity.showTrackInfoFor(item, metadata);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only responses for error codes -3 and -1 are kept.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio360328 activity;
}
