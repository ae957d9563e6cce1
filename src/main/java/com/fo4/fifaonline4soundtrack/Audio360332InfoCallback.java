/*
 * Fills Audio360332's track-info fields for one item and opens dialog 2, using the activity's
 * static helpers, which take the activity as their argument. The order matters: reset the views,
 * set the fields, populate the views, mark showingTrackInfo, prepare the dialog, and only then
 * show it.
 */
package com.fo4.fifaonline4soundtrack;

/**
 * Shows the track info dialog with the title and description of the item and,
 * when available, the artist, album and year of the received info.
 */
final class Audio360332InfoCallback implements InfoCallback {
	private final Audio360332 outer;
	private final AudioItem item;

	Audio360332InfoCallback(final Audio360332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 opens.
		outer.removeDialog(3);
		Audio360332.resetTrackInfoViews(outer);
		
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is blanked in both cases, since no info source supplies it here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are set before populating the views, so the dialog shows this item.
		Audio360332.populateTrackInfoViews(outer);
		// The flag is raised only after the views hold this item's values.
		outer.showingTrackInfo = true;
		Audio360332.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
	
}
