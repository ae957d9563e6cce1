/*
 * Opens dialog 2 for an item with only its title and description, blanking artist, album, year and
 * shoutcast so nothing from an earlier track remains.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360330ShowInfoRunnable implements Runnable {
	
	private final Audio360330 activity;
	private final AudioItem item;

	Audio360330ShowInfoRunnable(Audio360330 callerActivity, AudioItem item) {
		
		activity = callerActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// This prepares the display before the fields are set, unlike the info callback, which
		// prepares it after updating the views.
		activity.prepareTrackInfoDisplay();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// showingTrackInfo is set after the views are updated and just before the dialog is
		// requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
