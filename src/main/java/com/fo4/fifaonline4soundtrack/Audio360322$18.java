package com.fo4.fifaonline4soundtrack;

/**
 * The fallback when no track info arrives. It opens dialog 2 with only the item's title and
 * description.
 */
final class Audio360322$18 implements Runnable {
	final Audio360322 this$0;
	final AudioItem val$item;

	Audio360322$18(Audio360322 audio360322, AudioItem audioitem) {
		this.this$0 = audio360322;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the info dialog is shown.
		this.this$0.removeDialog(3);
		this.this$0.printTrackInfoDebugMessages();
		this.this$0.dismissTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.initTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
