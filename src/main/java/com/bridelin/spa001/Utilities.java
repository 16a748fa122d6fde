/*
 * Answers whether the device is online right now, by asking the system ConnectivityManager for its
 * active network.
 */
package com.bridelin.spa001;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utilities {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean networkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline, and so does a network that exists
		// but isn't connected yet.
		return info != null && info.isConnected();
	}
}
