/*
 * Fills the activity's track-info fields from an item and the info received for it, then opens
 * dialog 2. The fields are written straight onto the activity, and all of them are set before
 * showDialog(2) is called.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360330InfoCallback implements InfoCallback {
	
	private final Audio360330 activity;
	private final AudioItem item;

	Audio360330InfoCallback(Audio360330 callerActivity, AudioItem item) {
		
		activity = callerActivity; 
		this.item = item; 
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// Dialog 3 is removed before dialog 2 is shown. Resetting first clears values left over
		// from the previous track.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no info, only the title and description come from the item. The shoutcast field is
		// blanked whether or not info arrived.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDisplay();
		activity.showDialog(2);
	}

}
