/*
 * Passes MetadataFetcher results for one AudioItem to Audio360321: metadata goes to showTrackInfo
 * together with that item. A load error never shows anything to the user and at most records the
 * stream url.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360321LoadListener implements MetadataFetcher.LoadListener {
    final Audio360321 activity;
    final AudioItem item;

    Audio360321LoadListener(Audio360321 audio360321, AudioItem audioItem) {
        this.activity = audio360321;
        this.item = audioItem;
    }

    @Override
    public final void onLoadError(String streamUrl, int type) {
        // For codes -3 and -1 the stream url is kept in lastBadHtml. Other codes are ignored.
        switch (type) {
            case -3:
            case -1:
                this.activity.lastBadHtml = streamUrl;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata payload) {
        // The item from construction is paired with whatever metadata arrives.
        this.activity.showTrackInfo(this.item, payload);
    }
}
