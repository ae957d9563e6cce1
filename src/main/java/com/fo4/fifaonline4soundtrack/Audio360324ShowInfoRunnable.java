package com.fo4.fifaonline4soundtrack;

final class Audio360324ShowInfoRunnable implements Runnable {
	final Audio360324 outer;
	final AudioItem item;
	Audio360324ShowInfoRunnable(Audio360324 audio360324, AudioItem audioitem) {
		outer = audio360324;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.printTrackInfoDebugMessages();
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
