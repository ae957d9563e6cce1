/*
 * Loads one item's track info into the shared trackInfo fields of the Audio360326 it was built
 * with, then opens dialog 2. Title and description always come from the held item. Only artist,
 * album and year depend on the callback argument.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360326InfoCallback implements InfoCallback {
    final Audio360326 audio;
    final AudioItem item;

    Audio360326InfoCallback(Audio360326 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Old info is cleared before the fields are filled for showDialog(2). A null trackInfo leaves
     * artist, album and year as empty strings, not null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, so it never keeps a value from an
        // earlier item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initTrackInfo();
        // The flag is set and the old dialog dismissed only after initTrackInfo, just before
        // showDialog(2).
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
}
