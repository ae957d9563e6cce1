/*
 * Opens Audio360340's dialog 2 for an item that has no track info, taking the title and
 * description from the item.
 */
package com.fo4.fifaonline4soundtrack;

final class Audio360340ShowInfoRunnable implements Runnable
{
    final Audio360340 activity;
    final AudioItem item;
    
    Audio360340ShowInfoRunnable(Audio360340 audio360340, AudioItem audioitem) {
        activity = audio360340;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        // This mirrors the null-info path of Audio360340InfoCallback: dialog 2 shows only the title and
        // description, with the other fields blanked.
        activity.removeDialog(3);
        activity.clearDialogState();
        // Here the loading state is dismissed before the fields are written, whereas the callback
        // dismisses it after updating the views and just before showing the dialog.
        activity.dismissTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set after the views are updated and before the dialog is requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
