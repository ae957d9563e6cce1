/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, without opening
 * dialog 2.
 */
package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360334ToastRunnable implements Runnable {
	Audio360334ToastRunnable(Audio360334 audio360334) {
		outer = audio360334;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio360334 outer;
}
