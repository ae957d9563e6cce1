/*
 * Answers connectivity questions from the static context. Every public check goes through
 * activeNetwork, which asks the ConnectivityManager for the active network. activeNetwork yields
 * null when context is unset or the service is unavailable, and that null makes each check false.
 */
package com.fo4.fifaonline4soundtrack;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument. AudioApplication sets context; without it every
 * check is false.
 */
public class NetworkState {
	public static Context context;

	/**
	 * An active network is connected.
	 */
	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * The same check as isConnected: downloads and deletes need a connected network.
	 */
	public static boolean isAvailable() {
		return isConnected();
	}

	/**
	 * The active network is a connected Wi-Fi network.
	 */
	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		// Read once into a local, so a concurrent change to the static field cannot slip in
		// between the null check and its use.
		Context c = context;
		if(c == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
