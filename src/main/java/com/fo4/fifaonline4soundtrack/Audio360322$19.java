package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the track info failure in a long toast.
 */
final class Audio360322$19 implements Runnable {
	final Audio360322 this$0;

	Audio360322$19(Audio360322 audio360322) {
		this.this$0 = audio360322;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
