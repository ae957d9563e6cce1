package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class ToastErrorRunnable implements Runnable {

	ToastErrorRunnable(Audio360328 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio360328 activity;
}
