package com.fo4.fifaonline4soundtrack;

final class Audio360340$17 implements InfoCallback
{
    final Audio360340 this$0;
    final AudioItem val$audioItem;
    
    Audio360340$17(Audio360340 audio360340, AudioItem audioitem) {
        this$0 = audio360340;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.clearDialogState();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null info blanks artist, album and year, so values from an earlier item never show.
        // The views are updated before dialog 2 is shown.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoLoading();
        this$0.showDialog(2);
    }
}
