package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360317ToastRunnable implements Runnable {
	final Audio360317 activity;

	Audio360317ToastRunnable(Audio360317 activity) {
		this.activity = activity;
	}

	/**
	 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
