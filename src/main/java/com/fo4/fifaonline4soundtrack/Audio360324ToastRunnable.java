/*
 * When run, it takes down dialog 3 for the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360324ToastRunnable implements Runnable {
	final Audio360324 outer;
	Audio360324ToastRunnable(Audio360324 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first, so it never stays on screen behind the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
