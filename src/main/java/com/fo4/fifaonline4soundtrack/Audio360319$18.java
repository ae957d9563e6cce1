package com.fo4.fifaonline4soundtrack;

final class Audio360319$18 implements Runnable {

	final Audio360319 this$0;
	final AudioItem val$audioItem;

	Audio360319$18(Audio360319 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	/**
	 * Shows dialog 2 with only the title and description; every other field is cleared.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.printTrackInfoDebugMessages();
		this.this$0.dismissTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.initTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
