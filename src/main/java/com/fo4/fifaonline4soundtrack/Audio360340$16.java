package com.fo4.fifaonline4soundtrack;

final class Audio360340$16 implements MetadataFetcher.LoadListener
{
    final Audio360340 this$0;
    final AudioItem val$audioItem;
    
    Audio360340$16(Audio360340 audio360340, AudioItem audioitem) {
        this$0 = audio360340;
        val$audioItem = audioitem;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata info) {
        this$0.showTrackInfo(val$audioItem, info);
    }
    
    @Override
    public final void onSourceName(String s, int i) {
        // Only status codes -3 and -1 store the message in lastBadHtml; every other code is
        // ignored.
        switch (i) {
        default:
          break;
        case -3:
        case -1:
          this$0.lastBadHtml = s;
        }
    }
}
