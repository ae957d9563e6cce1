package com.fo4.fifaonline4soundtrack;

final class TrackInfoLoadListener implements MetadataFetcher.LoadListener {
	private final Audio360332 outer;
	private final AudioItem item;

	TrackInfoLoadListener(final Audio360332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(final String url, final int errorType) {
		// Only error types -3 and -1 record the URL as the last bad HTML. Other values are
		// ignored.
		if ((errorType == -3) || (errorType == -1)) {
			outer.lastBadHtml = url;
		}
	}

}
