/*
 * Reports whether the device has a usable network by asking the ConnectivityManager taken from the
 * Context given at construction; a missing manager or no active network both give false.
 */
package com.brarolia.simplyandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {
	Context context;
	
	public ConnectionDetector(Context context) {
		this.context = context;
	}
	
	// true when the active network is connected
	public boolean isConnectedToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
