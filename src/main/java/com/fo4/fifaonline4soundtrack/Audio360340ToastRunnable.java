/*
 * Reports a failed track-info lookup for Audio360340 to the user.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360340ToastRunnable implements Runnable
{
    final Audio360340 activity;
    
    Audio360340ToastRunnable(Audio360340 audio360340) {
        // The activity is kept as the Context that the toast needs, as well as the owner of dialog
        // 3.
        activity = audio360340;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast; the track info dialog is not opened.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
