package com.fo4.fifaonline4soundtrack;

final class Audio360334$17 implements TrackInfoCallback {
	Audio360334$17(Audio360334 audio360334, AudioItem audioitem) {
		outer = audio360334;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio360334.access$5300(outer);
		outer.trackTitle = item.title;
		// Without track info, artist, album and year are cleared so values from an earlier track
		// are not shown.
		if(trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio360334.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio360334.access$5500(outer);
		// Dialog 2 opens only after every field is set.
		outer.showDialog(2);
	}

	final Audio360334 outer;
	final com.fo4.fifaonline4soundtrack.AudioItem item;
}
