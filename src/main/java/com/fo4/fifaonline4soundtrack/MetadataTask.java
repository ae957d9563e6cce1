/*
 * Splits a metadata read into a background step and a main-thread step. doInBackground hands the
 * first parameter to fetch. onPostExecute runs the Runnable that fetch returned, but only if it is
 * non-null and the task was not cancelled.
 */
package com.fo4.fifaonline4soundtrack;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background. A subclass does its work in fetch and returns the
 * delivery of the result, which runs on the main thread in onPostExecute; a cancelled task
 * delivers nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Runnable> {

	/** Runs on the background thread; returns what to run on the main thread, or null for nothing. */
	protected abstract Runnable fetch(P param);

	@SafeVarargs
	@Override
	protected final Runnable doInBackground(P... params) {
		// If the task was started with no parameters, fetch receives null rather than failing on
		// an empty array.
		P param = (params != null && params.length > 0 ? params[0] : null);
		return fetch(param);
	}

	@Override
	protected final void onPostExecute(Runnable delivery) {
		if(delivery != null && !isCancelled()) {
			delivery.run();
		}
	}
}
