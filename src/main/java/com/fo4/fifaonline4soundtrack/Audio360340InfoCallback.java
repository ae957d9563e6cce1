/*
 * Fills Audio360340's track-info fields for one item from the received info and opens dialog 2.
 * The steps run in a fixed order: close dialog 3, clear the dialog state, write title, artist,
 * album, year, shoutcast and description, update the views, mark showingTrackInfo, dismiss the
 * loading state, and only then show the dialog.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360340InfoCallback implements InfoCallback
{
    final Audio360340 activity;
    final AudioItem item;
    
    Audio360340InfoCallback(Audio360340 audio360340, AudioItem audioitem) {
        activity = audio360340;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearDialogState();
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier item never show.
        // The views are updated before dialog 2 is shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked either way.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoLoading();
        activity.showDialog(2);
    }
}
