/*
 * When run, it clears dialog 3, calls dismissTrackInfoDialog, fills the activity's track-info
 * fields from the item alone with artist, album, year and shoutcast left empty, calls
 * initTrackInfo and shows dialog 2.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360324ShowInfoRunnable implements Runnable {
	final Audio360324 outer;
	final AudioItem item;
	Audio360324ShowInfoRunnable(Audio360324 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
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
