package com.torvira.song.boruto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. AudioCacheService gives it the application
 * context in onCreate, before any check.
 */
public final class ConnectivityChecker {

	private static Context	appContext;

	private ConnectivityChecker() {
	}

	static void setContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/** @return boolean Whether the active network is connected. */
	public static boolean isOnline() {
		ConnectivityManager	manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo	network = manager.getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}
}
