package com.fo4.fifaonline4soundtrack;

final class Audio360334$18 implements Runnable {
	Audio360334$18(Audio360334 audio360334, AudioItem audioitem) {
		outer = audio360334;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio360334.access$5300(outer);
		Audio360334.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio360334.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio360334 outer;
	final com.fo4.fifaonline4soundtrack.AudioItem item;
}
