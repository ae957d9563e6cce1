package com.fo4.fifaonline4soundtrack;

/**
 * Receives the page load result for one item.
 */
final class Audio360322LoadListener implements MetadataFetcher.LoadListener {
	final Audio360322 activity;
	final AudioItem item;

	Audio360322LoadListener(Audio360322 audio360322, AudioItem audioitem) {
		this.activity = audio360322;
		this.item = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata payload) {
		this.activity.showTrackInfo(this.item, payload);
	}

	@Override
	public final void onLoadError(String streamUrl, int type) {
		// Only error codes -3 and -1 keep the returned text. Other codes are ignored.
		if (type == -3 || type == -1) {
			this.activity.lastBadHtml = streamUrl;
		}
	}
}
