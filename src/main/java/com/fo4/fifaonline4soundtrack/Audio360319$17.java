package com.fo4.fifaonline4soundtrack;

final class Audio360319$17 implements InfoCallback {

	final Audio360319 this$0;
	final AudioItem val$audioItem;

	Audio360319$17(Audio360319 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	/**
	 * A null trackInfo blanks artist, album and year, so values from an earlier track never
	 * remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.printTrackInfoDebugMessages();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		// All track-info fields are assigned before initTrackInfo and showDialog(2) run.
		this.this$0.initTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.dismissTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
