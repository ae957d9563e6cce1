/*
 * Hands fetched metadata for its item to Audio360334.showTrackInfo. For the load error statuses -1
 * and -3, it stores the failing URL as the activity's lastBadHtml.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360334LoadListener implements MetadataFetcher.LoadListener {
	final AudioItem item;
	Audio360334LoadListener(Audio360334 audio360334, com.fo4.fifaonline4soundtrack.AudioItem audioitem) {
		outer = audio360334;
		item = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata payload) {
		outer.showTrackInfo(item, payload);
	}

	@Override
	public final void onLoadError(String streamUrl, int status) {
		// Only statuses -1 and -3 record streamUrl as lastBadHtml; every other status is ignored.
		if (status != -1 && status != -3) {
			return;
		}
		// A later matching error replaces any URL stored before.
		outer.lastBadHtml = streamUrl;
	}

	final Audio360334 outer;
}
