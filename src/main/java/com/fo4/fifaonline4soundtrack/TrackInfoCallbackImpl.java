/*
 * Fills the activity's track-info fields when a lookup returns. Title and description come from
 * the item, and artist, album and year come from the result, or are blank when it is null. Dialog
 * 3 is then removed and dialog 2 shown.
 */
package com.fo4.fifaonline4soundtrack;

final class TrackInfoCallbackImpl implements InfoCallback {

	TrackInfoCallbackImpl(Audio360328 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.resetTrackInfoViews();
		activity.trackInfoTitle = item.title;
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
		activity.hideTrackInfoProgress();
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio360328 activity;
}
