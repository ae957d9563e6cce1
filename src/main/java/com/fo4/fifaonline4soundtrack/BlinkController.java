/*
 * Repeats a given Runnable on the main thread every 500 ms between start() and stop(), with the
 * first call one interval after start().
 */
package com.fo4.fifaonline4soundtrack;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper between start() and stop().
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// If tick itself calls stop(), the repost below still happens, and this check ends the
			// chain on that next run.
			if(running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// A second start while running keeps the one loop, so the rate never doubles.
		if(running) {
			return;
		}
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
