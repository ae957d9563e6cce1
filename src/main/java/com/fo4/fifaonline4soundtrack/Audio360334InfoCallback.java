/*
 * Sets Audio360334's track-info fields from an item and its received info, then opens dialog 2.
 * The fields live on the activity, so each call overwrites what an earlier track left there. The
 * only inputs are the item's title and description and the optional info.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360334InfoCallback implements InfoCallback {
	Audio360334InfoCallback(Audio360334 audio360334, AudioItem audioitem) {
		outer = audio360334;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.printTrackInfoDebugMessages();
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are cleared so values from an earlier track
		// are not shown.
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfo();
		// trackInfoShowing is set and dismissTrackInfoDialog is called after initTrackInfo has
		// taken in the new fields.
		outer.trackInfoShowing = true;
		outer.dismissTrackInfoDialog();
		// Dialog 2 opens only after every field is set.
		outer.showDialog(2);
	}

	/**
	 * The activity and item are fixed at construction and shared with no other callback.
	 */
	final Audio360334 outer;
	final com.fo4.fifaonline4soundtrack.AudioItem item;
}
