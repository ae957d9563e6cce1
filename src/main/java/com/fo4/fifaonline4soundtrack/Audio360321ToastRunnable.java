/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360321ToastRunnable implements Runnable {
    final Audio360321 activity;

    Audio360321ToastRunnable(Audio360321 audio360321) {
        this.activity = audio360321;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
