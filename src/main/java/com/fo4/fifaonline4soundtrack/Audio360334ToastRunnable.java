package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360334ToastRunnable implements Runnable {
	Audio360334ToastRunnable(Audio360334 audio360334) {
		outer = audio360334;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio360334 outer;
}
