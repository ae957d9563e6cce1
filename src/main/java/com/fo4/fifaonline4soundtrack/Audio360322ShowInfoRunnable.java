package com.fo4.fifaonline4soundtrack;

/**
 * The fallback when no track info arrives. It opens dialog 2 with only the item's title and
 * description.
 */
final class Audio360322ShowInfoRunnable implements Runnable {
	final Audio360322 activity;
	final AudioItem item;

	Audio360322ShowInfoRunnable(Audio360322 audio360322, AudioItem audioitem) {
		this.activity = audio360322;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the info dialog is shown.
		this.activity.removeDialog(3);
		this.activity.printTrackInfoDebugMessages();
		this.activity.dismissTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.initTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
