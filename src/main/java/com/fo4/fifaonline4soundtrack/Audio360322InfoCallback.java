package com.fo4.fifaonline4soundtrack;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio360322InfoCallback
		implements
		InfoCallback {
	final Audio360322 activity;
	final AudioItem item;

	Audio360322InfoCallback(Audio360322 audio360322, AudioItem audioitem) {
		this.activity = audio360322;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.activity.removeDialog(3);
		this.activity.printTrackInfoDebugMessages();
		this.activity.trackInfoTitle = this.item.title;
		// Without track info, the artist, album and year are blanked, so only the title and
		// description remain.
		if (trackinfo != null) {
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for items.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.initTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.dismissTrackInfoDialog();
		// Shown last, after every field has been set.
		this.activity.showDialog(2);
	}
}
