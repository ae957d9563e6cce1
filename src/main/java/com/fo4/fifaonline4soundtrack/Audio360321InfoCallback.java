/*
 * Fills the Audio360321 track-info fields for one AudioItem and shows dialog 2 in place of dialog
 * 3, after clearing the pending request. Title and description come from the item; artist, album
 * and year come from trackInfo, or are blank when it is null. The Shoutcast field is always blank,
 * and the scroll position is reset.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360321InfoCallback implements InfoCallback {
    final Audio360321 activity;
    final AudioItem item;

    Audio360321InfoCallback(Audio360321 audio360321, AudioItem audioItem) {
        this.activity = audio360321;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
