/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and Shoutcast left blank, after removing dialog 3 and clearing the pending request. Here
 * prepareTrackInfoDialog runs before the fields are filled.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360321ShowInfoRunnable implements Runnable {
    final Audio360321 activity;
    final AudioItem item;

    Audio360321ShowInfoRunnable(Audio360321 audio360321, AudioItem audioItem) {
        this.activity = audio360321;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoRequest();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
