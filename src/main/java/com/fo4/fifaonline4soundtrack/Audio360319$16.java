package com.fo4.fifaonline4soundtrack;

/**
 * Forwards fetched metadata for the captured item to the activity.
 */
final class Audio360319$16 implements MetadataFetcher.LoadListener {

	final Audio360319 this$0;
	final AudioItem val$audioItem;

	Audio360319$16(Audio360319 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata info) {
		this.this$0.showTrackInfo(this.val$audioItem, info);
	}

	@Override
	public final void onSourceName(String tag, int type) {
		// Only types -3 and -1 record the tag; other types are ignored.
		switch (type) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = tag;
				break;
			default:
		}
	}
}
