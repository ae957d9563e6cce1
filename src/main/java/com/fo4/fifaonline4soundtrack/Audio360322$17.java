package com.fo4.fifaonline4soundtrack;

/**
 * Fills the track info fields for one item and then opens dialog 2.
 */
final class Audio360322$17
		implements
		InfoCallback {
	final Audio360322 this$0;
	final AudioItem val$item;

	Audio360322$17(Audio360322 audio360322, AudioItem audioitem) {
		this.this$0 = audio360322;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.printTrackInfoDebugMessages();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without track info, the artist, album and year are blanked, so only the title and
		// description remain.
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for items.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.initTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.dismissTrackInfoDialog();
		// Shown last, after every field has been set.
		this.this$0.showDialog(2);
	}
}
