package com.fo4.fifaonline4soundtrack;

final class Audio360324$18 implements Runnable {
	final Audio360324 outer;
	final AudioItem item;
	Audio360324$18(Audio360324 audio360324, AudioItem audioitem) {
		outer = audio360324;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio360324.access$5300(outer);
		Audio360324.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio360324.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
