package com.fo4.fifaonline4soundtrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
	@Test
	public void timeFormatterWritesMinutesOrHours() {
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("2:03:04", TimeFormatter.format(7384000));
	}

	@Test
	public void blinkControllerTicksEvery500msUntilStopped() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkController blinker = new BlinkController(ticks::incrementAndGet);
		blinker.start();
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, ticks.get());

		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, ticks.get());
	}
}
