package com.fo4.fifaonline4soundtrack;

final class Audio360319InfoCallback implements InfoCallback {

	final Audio360319 activity;
	final AudioItem item;

	Audio360319InfoCallback(Audio360319 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * A null trackInfo blanks artist, album and year, so values from an earlier track never
	 * remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.printTrackInfoDebugMessages();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// All track-info fields are assigned before initTrackInfo and showDialog(2) run.
		this.activity.initTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.dismissTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
