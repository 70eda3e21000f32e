/*
 * Forwards a page's JavaScript location request to the activity's startGetLocation.
 */
package com.brarolia.simplyandroid;

import android.webkit.JavascriptInterface;

public class JavascriptAndroidBridge {
	BraroLiaActivity activity;
	
	public JavascriptAndroidBridge(BraroLiaActivity activity) {
		this.activity = activity;
	}
	
	@JavascriptInterface
	public void startGetLocation() {
		activity.startGetLocation();
	}
}
