package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the track info failure in a long toast.
 */
final class Audio360322ToastRunnable implements Runnable {
	final Audio360322 activity;

	Audio360322ToastRunnable(Audio360322 audio360322) {
		this.activity = audio360322;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
