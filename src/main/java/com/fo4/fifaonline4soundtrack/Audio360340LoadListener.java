/*
 * Passes fetched metadata for its item to Audio360340.showTrackInfo, and records the stream URL of
 * some failed loads in the activity.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360340LoadListener implements MetadataFetcher.LoadListener
{
    final Audio360340 activity;
    final AudioItem item;
    
    Audio360340LoadListener(Audio360340 audio360340, AudioItem audioitem) {
        activity = audio360340;
        item = audioitem;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onLoadError(String streamUrl, int status) {
        // Only status codes -3 and -1 store the stream url in lastBadHtml; every other code is
        // ignored.
        switch (status) {
        default:
          break;
        case -3:
        case -1:
          // This is the last case, so nothing follows it. A second matching error overwrites the
          // URL stored before.
          activity.lastBadHtml = streamUrl;
        }
    }
}
