/*
 * Publishes the application in NetworkState.context at startup; AudioCacheMap.getDirectory returns
 * "" until then.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.Application;

/**
 * Gives NetworkState, whose checks take no Context, the application context.
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.context = this;
	}
}
