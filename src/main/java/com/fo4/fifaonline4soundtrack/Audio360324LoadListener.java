/*
 * Passes the outcome of a metadata load for one fixed AudioItem back to the activity: results go
 * to showTrackInfo with that item, while errors can only touch lastBadUrl.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360324LoadListener implements MetadataFetcher.LoadListener {
	final Audio360324 outer;
	final AudioItem item;
	Audio360324LoadListener(Audio360324 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only codes -1 and -3 record the URL in lastBadUrl. All other codes are ignored.
		switch (code) {
		default:
			break;

		case - 1:
		case - 3:
			outer.lastBadUrl = url;
			break;
		}
	}
}
