/*
 * Forwards fetched metadata for one item to the activity's showTrackInfo. On a load error, it
 * records the failing URL in the activity's lastBadHtml for two codes only.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * Passes loaded metadata to the activity together with the item that it was requested for.
 */
final class Audio360330LoadListener implements MetadataFetcher.LoadListener {
	
	private final Audio360330 activity;
	private final AudioItem item;

	Audio360330LoadListener(Audio360330 activity, AudioItem item) {
		
		super();

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackData) {
		
		activity.showTrackInfo(item, trackData);
	}

	@Override
	public final void onLoadError(String url, int error) {
		
		// Only these error codes keep the URL
		switch (error) {
			case -3:
			case -1:
				// Falls through into an empty default, so nothing else runs after the URL is
				// stored.
				activity.lastBadHtml = url;
			// For every other code, lastBadHtml keeps its earlier value; for example, -2 changes
			// nothing.
			default:
		}
	}

}
