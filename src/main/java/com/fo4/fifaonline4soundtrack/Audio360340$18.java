package com.fo4.fifaonline4soundtrack;

final class Audio360340$18 implements Runnable
{
    final Audio360340 this$0;
    final AudioItem val$audioItem;
    
    Audio360340$18(Audio360340 audio360340, AudioItem audioitem) {
        this$0 = audio360340;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void run() {
        // This mirrors the null-info path of Audio360340$17: dialog 2 shows only the title and
        // description, with the other fields blanked.
        this$0.removeDialog(3);
        this$0.clearDialogState();
        this$0.dismissTrackInfoLoading();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
