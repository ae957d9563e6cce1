/*
 * Answers a track-info lookup for one AudioItem by copying the result and the item's title and
 * description into the activity's track-info fields, then marking the info as showing and showing
 * dialog 2; activity and item are fixed at construction.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360324InfoCallback implements InfoCallback {
	final Audio360324 outer;
	final AudioItem item;
	Audio360324InfoCallback(Audio360324 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.printTrackInfoDebugMessages();
		outer.trackInfoTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings. Title and description
		// always come from the item.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is emptied in both cases, so no figures from an earlier lookup
		// remain.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfo();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoDialog();
		outer.showDialog(2);
	}
}
