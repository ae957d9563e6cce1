package com.fo4.fifaonline4soundtrack;

final class Audio360319ShowInfoRunnable implements Runnable {

	final Audio360319 activity;
	final AudioItem item;

	Audio360319ShowInfoRunnable(Audio360319 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Shows dialog 2 with only the title and description; every other field is cleared.
	 */
	@Override
	public final void run() {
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
