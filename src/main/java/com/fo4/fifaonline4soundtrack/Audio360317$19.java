package com.fo4.fifaonline4soundtrack;

import android.widget.Toast;

final class Audio360317$19 implements Runnable {
	final Audio360317 this$0;

	Audio360317$19(Audio360317 this$0) {
		this.this$0 = this$0;
	}

	/**
	 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
