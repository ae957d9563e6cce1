/*
 * Opens Audio360334's dialog 2 for an item with only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360334ShowInfoRunnable implements Runnable {
	Audio360334ShowInfoRunnable(Audio360334 audio360334, AudioItem audioitem) {
		outer = audio360334;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.printTrackInfoDebugMessages();
		// Unlike the info callback, dismissTrackInfoDialog runs here before the fields are
		// written.
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfo();
		// Set right before the dialog is requested.
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}

	final Audio360334 outer;
	final com.fo4.fifaonline4soundtrack.AudioItem item;
}
