/*
 * Passes a metadata fetch result for one item back to the Audio360326. Success calls
 * showTrackInfo. Failure may record the path.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360326LoadListener implements MetadataFetcher.LoadListener {
    final Audio360326 audio;
    final AudioItem item;

    Audio360326LoadListener(Audio360326 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // The held item and the fetched metadata go to showTrackInfo together in one call.
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onLoadError(String path, int iResult) {
        // Results -3 and -1 record the path in lastBadHtml; other results leave it unchanged.
        if (iResult == -3 || iResult == -1) {
            audio.lastBadHtml = path;
        }
    }
}
