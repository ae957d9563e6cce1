package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360340$19 implements Runnable
{
    final Audio360340 this$0;
    
    Audio360340$19(Audio360340 audio360340) {
        this$0 = audio360340;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; the track info dialog is not opened.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
