/*
 * Runnable that removes dialog 3 from the Audio360326 it holds, then shows the
 * unable_to_get_track_info message as a long toast with that object as context.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360326ToastRunnable implements Runnable {
    final Audio360326 audio;

    Audio360326ToastRunnable(Audio360326 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
