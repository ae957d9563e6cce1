package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a toast saying that the track info
 * could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
	private final Audio360332 outer;

	TrackInfoErrorToast(final Audio360332 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open after the failure.
		outer.removeDialog(3);
		final Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		t.show();
	}
}
