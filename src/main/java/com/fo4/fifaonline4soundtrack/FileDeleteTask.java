/*
 * Deletes the given paths on an AsyncTask background thread and hands one overall result to the
 * callback on the main thread.
 */
package com.fo4.fifaonline4soundtrack;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for(String path : paths) {
			File file = new File(path);
			// A path that is already missing counts as deleted, so no paths at all, or paths that
			// never existed, give true.
			if(!file.delete() && file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if(callback != null) {
			callback.onResult(deleted);
		}
	}
}
