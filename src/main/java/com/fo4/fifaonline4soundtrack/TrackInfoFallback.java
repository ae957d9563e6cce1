package com.fo4.fifaonline4soundtrack;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable {
	private final Audio360332 outer;
	private final AudioItem item;
	
	TrackInfoFallback(final Audio360332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio360332.resetTrackInfoViews(outer);							
		// Runs before the fields are filled, unlike in Audio360332InfoCallback.
		Audio360332.prepareTrackInfoDialog(outer);
		// Artist, album and year are cleared so nothing from an earlier item remains.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio360332.populateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);			
	}
	
}
