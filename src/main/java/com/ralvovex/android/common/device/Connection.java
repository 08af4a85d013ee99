/*
 * A process-wide singleton, created on first use, that reports whether the device has a connected
 * active network.
 */
package com.ralvovex.android.common.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {

	private static Connection instance = null;
	private static ConnectivityManager cm = null;
	
	private Connection(Context appContext) {
		cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);		
		
	}

	/**
	 * Only the first call's context is used to fetch the ConnectivityManager; context arguments on
	 * later calls are ignored.
	 */
	public static synchronized Connection getInstance(Context appContext) {
		if (instance == null) {
			instance = new Connection(appContext);
		}
		return instance;
	}

	public boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network the result is null, which is reported as not connected.
		return ni != null ? ni.isConnected() : false;
	}
	
}
