/*
 * Shows dialog 2 with the item's own title and description and blank artist, album, year and
 * Shoutcast fields, after removing dialog 3 and hiding the progress indicator.
 */
package com.fo4.fifaonline4soundtrack;

final class ShowInfoRunnable implements Runnable {

	ShowInfoRunnable(Audio360328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.hideTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio360328 activity;
}
