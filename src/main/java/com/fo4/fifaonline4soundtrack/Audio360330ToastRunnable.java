/*
 * Closes dialog 3 and shows a long toast saying track info could not be got; dialog 2 is not
 * opened.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360330ToastRunnable implements Runnable {
	
	private final Audio360330 activity;

	Audio360330ToastRunnable(Audio360330 callerActivity) {
		
		activity = callerActivity;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
