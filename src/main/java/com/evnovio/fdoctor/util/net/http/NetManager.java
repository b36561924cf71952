/*
 * Lazily created singleton that asks the application's ConnectivityManager for its active network.
 */
package com.evnovio.fdoctor.util.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evnovio.fdoctor.MainApplication;

/**
 * Tells whether the device has a connected network.
 */
public class NetManager {
	private static NetManager s_Instance;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized NetManager instance() {
		if (s_Instance == null) {
			s_Instance = new NetManager();
		}
		return s_Instance;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
