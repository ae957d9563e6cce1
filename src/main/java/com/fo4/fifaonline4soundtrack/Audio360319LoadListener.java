package com.fo4.fifaonline4soundtrack;

/**
 * Forwards fetched metadata for the captured item to the activity.
 */
final class Audio360319LoadListener implements MetadataFetcher.LoadListener {

	final Audio360319 activity;
	final AudioItem item;

	Audio360319LoadListener(Audio360319 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onLoadError(String streamUrl, int type) {
		// Only types -3 and -1 record the stream url; other types are ignored.
		switch (type) {
			case -3:
			case -1:
				this.activity.lastBadHtml = streamUrl;
				break;
			default:
		}
	}
}
