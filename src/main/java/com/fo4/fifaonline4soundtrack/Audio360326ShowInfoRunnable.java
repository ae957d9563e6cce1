/*
 * Runnable that shows one item's info without fetched metadata. Title and description come from
 * the item, the other fields are blanked, and dialog 2 is opened.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360326ShowInfoRunnable implements Runnable {
    final Audio360326 audio;
    final AudioItem item;

    Audio360326ShowInfoRunnable(Audio360326 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same display as the info callback with no track info. Only the title and description come
     * from the item.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the info callback, this dismisses the old dialog before the fields are filled
        // rather than just before showDialog(2).
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
