/*
 * Hands out increasing request codes from one shared atomic counter: the first call returns 1001,
 * and each later call returns the next integer.
 */
package com.fo4.fifaonline4soundtrack;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
