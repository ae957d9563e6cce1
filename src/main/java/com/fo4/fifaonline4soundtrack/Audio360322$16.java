package com.fo4.fifaonline4soundtrack;

/**
 * Receives the page load result for one item.
 */
final class Audio360322$16 implements MetadataFetcher.LoadListener {
	final Audio360322 this$0;
	final AudioItem val$item;

	Audio360322$16(Audio360322 audio360322, AudioItem audioitem) {
		this.this$0 = audio360322;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata payload) {
		this.this$0.showTrackInfo(this.val$item, payload);
	}

	@Override
	public final void onSourceName(String s, int i) {
		// Only error codes -3 and -1 keep the returned text. Other codes are ignored.
		if (i == -3 || i == -1) {
			this.this$0.lastBadHtml = s;
		}
	}
}
