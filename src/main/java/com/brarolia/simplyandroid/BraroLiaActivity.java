/*
 * Hosts the mobile job site in a WebView and adds native features around it: connection recovery,
 * location lookup, analytics events and the review prompt. onCreate sets up the view and exposes a
 * JavascriptAndroidBridge to pages. It then either loads the site or shows an offline dialog and
 * starts a timer that polls until a connection returns. After each page finishes, a script points
 * the page's getCurrentLocation at the bridge, which calls startGetLocation. gotLocation geocodes
 * the resulting fix and pushes it back into the page as a javascript: URL. progressDialog,
 * offlineProgressDialog and reconnectingTimer are shared by the activity and its inner client and
 * timer classes.
 */
package com.brarolia.simplyandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brarolia.simplyandroid.fragment.FailedToLoadResourceDialogFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BraroLiaActivity extends FragmentActivity {

	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * 1000 × 60 × 5 = 300000 ms, the greatest age of a last known location that startGetLocation
	 * will reuse without asking for a new fix.
	 */
	private static final int FIVE_MINUTES = 1000 * 60 * 5;

	private ProgressDialog progressDialog = null;
	private ProgressDialog offlineProgressDialog = null;
	private WebView webView;
	private ConnectionDetector cd;
	JavascriptAndroidBridge jsBridge;
	
	Geocoder mGeocoder;
	boolean deviceHasLocationService;
	LocationManager locationManager;
	LocationListener locationListener;
	/**
	 * At most one timer exists at a time: startReconnecting cancels the old one before making a
	 * new one, and onDestroy and the offline dialog's cancel button stop it.
	 */
	private Timer reconnectingTimer;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_simply_hired_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simply_hired);

		webView = findViewById(R.id.webview);
		webView.setClickable(true);
		webView.setFocusableInTouchMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
	 	webView.getSettings().setGeolocationEnabled(true);
	 	webView.getSettings().setDomStorageEnabled(true);
	 	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	 	webView.getSettings().setGeolocationDatabasePath( "/data/data" );
	 	jsBridge = new JavascriptAndroidBridge(this);
	 	// Pages reach the bridge as window.JavascriptAndroidBridge, the name used by the script
	 	// that onPageFinished injects.
	 	webView.addJavascriptInterface(jsBridge, "JavascriptAndroidBridge");
	 	
	 	// Keeps the stock user agent and appends an app tag plus the device manufacturer, product
	 	// and model in parentheses.
	 	StringBuffer userAgentBuffer = new StringBuffer();
	 	userAgentBuffer.append(webView.getSettings().getUserAgentString());
	 	userAgentBuffer.append(" BraroLiaApp-Android/2.0");
	 	userAgentBuffer.append(" (" + android.os.Build.MANUFACTURER);
	 	userAgentBuffer.append("/" + android.os.Build.PRODUCT);
	 	userAgentBuffer.append("/" + android.os.Build.MODEL + ")");
	 	
	 	webView.getSettings().setUserAgentString(userAgentBuffer.toString());
	 	
		final MyWebViewClient webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);

		final MyWebChromeClient webChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(webChromeClient);

		cd = new ConnectionDetector(getApplicationContext());
		// Without a connection nothing is loaded. The offline dialog covers the screen, and the
		// reconnect timer loads the site once a connection is back.
		if (cd.isConnectedToInternet()) {
			Log.d("OnCreate", "Internet OK");
			webView.loadUrl("http://m.jobsite.example");

		}
		else {
			Log.d("OnCreate", "Internet NOT OK");
			webViewClient.showOfflineProgressDialog();
			startReconnecting();
		}
		
		
		//Geolocation
		deviceHasLocationService = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder( this, Locale.getDefault() );
		// Every fix goes straight to gotLocation, which removes this listener again, so only one
		// update is used per request.
		locationListener = new LocationListener() {

			public void onStatusChanged(String provider, int status, Bundle extras) {}

			public void onProviderEnabled(String provider) {}

			public void onProviderDisabled(String provider) {}

			public void onLocationChanged(Location location) {
				gotLocation(location);
			}
		};
		
		// Constructing the manager counts this onCreate as a launch before eligibility is checked.
		AppReviewManager appReviewManager = new AppReviewManager(this);
		appReviewManager.showReviewDialogIfEligible();
	}
		
	void startGetLocation() {
		HashMap<String, String> flurryParamsLocation = new HashMap<String, String>();
		
		// Location is tried only when the device reports a location feature. If both the GPS and
		// network providers are off, the user is offered the location settings instead.
		if (deviceHasLocationService && locationManager != null) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
			    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				 showLocationDisabledAlertToUser();
				 flurryParamsLocation.put("status", "disabled");
			} else {
				
				flurryParamsLocation.put("status", "enabled");
				Criteria criteria = new Criteria();
				// Passing true returns only an enabled provider, and an empty Criteria puts no
				// other limits on the choice.
				String provider = locationManager.getBestProvider(criteria, true);
				
				Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
				
				Toast.makeText(this, getString(R.string.waiting_for_location), Toast.LENGTH_LONG).show();
				
				// A last fix is reused only if it is at most five minutes old. A fix taken 4
				// minutes ago goes straight to gotLocation. A fix 6 minutes old, or none at all,
				// starts updates at least 1000 ms apart with no minimum distance.
				if (lastKnownLocation == null || System.currentTimeMillis() - lastKnownLocation.getTime() > FIVE_MINUTES) {
					locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
				} else {
					gotLocation(lastKnownLocation);
				}
				
				HashMap<String, String> flurryParamsProvider = new HashMap<String, String>();
				flurryParamsProvider.put("provider", provider);
				// Timed event that gotLocation ends once geocoding has either finished or failed.
				FlurryAgent.logEvent("location_get_native", flurryParamsProvider, true);
			}
			
		} else {
			flurryParamsLocation.put("status", "does_not_exist_on_device");
			showCouldNotGetLocationToast();
		}
		
		FlurryAgent.logEvent("Location_status", flurryParamsLocation);
	}

	void gotLocation(Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		
		List<Address> addresses;

		try {
			addresses = mGeocoder.getFromLocation(lat, lng, 1);
		} catch (IOException e) {
			showCouldNotGetLocationToast();
			Log.e("gotLocation", "Geocoding error");
			e.printStackTrace();
			FlurryAgent.onError("location_error", "geocoder_error", e);
			return;
		} finally {
			locationManager.removeUpdates(locationListener);
			FlurryAgent.endTimedEvent("location_get_native");
		}
		if (addresses.size() > 0) {
			// Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so
			// 37.7749 becomes '37.774900'. Locality and admin area are escaped for the
			// single-quoted arguments; a null one prints as null.
			final String js = String.format(Locale.US, "javascript:sh_position = {coords: {latitude: '%f', longitude: '%f'}};window.appView.updateLocationInput(sh_position, '%s', '%s');",
					lat,
					lng,
					escapeJs(addresses.get(0).getLocality()),
					escapeJs(addresses.get(0).getAdminArea()));

			// gotLocation can run on the thread that called startGetLocation through the bridge,
			// so the page update is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(js);
				}
			});
		} else {
			showCouldNotGetLocationToast();
			FlurryAgent.onError("location_error", "no_addresses", String.format(Locale.US, "Lat: %f, Long: %f", lat, lng));
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added before quotes are not doubled again; for
		// example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
		
	private void showCouldNotGetLocationToast() {
		Toast.makeText(this, getString(R.string.could_not_get_location), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = true;

		switch (item.getItemId()) {
		case R.id.home:
			webView.loadUrl("http://m.jobsite.example");
			FlurryAgent.logEvent("Home_Action");
			break;

		default:
			mReturn = super.onOptionsItemSelected(item);
			break;
		}
		return mReturn;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions run only in non-debug builds, and onStop ends the session under the
		// same check.
		if (!DEBUG) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!DEBUG) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timer thread, so it no longer posts checks after the activity is
		// gone.
		if (reconnectingTimer != null) {
			reconnectingTimer.cancel();
		}
	}

//	Location Alert Dialog
	private void showLocationDisabledAlertToUser(){
		final HashMap<String, String> flurryParamsDialog = new HashMap<String, String>();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BraroLiaActivity.this);
		// The dialog is not cancelable, so the user must pick yes, which opens the location source
		// settings, or no.
		alertDialogBuilder.setMessage(getApplicationContext().getString(R.string.location_not_enabled))
		.setCancelable(false)
		.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				flurryParamsDialog.put("location_dialog_result", "Yes");
				FlurryAgent.logEvent("location_dialog_shown", flurryParamsDialog);
				Intent callGPSSettingIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
				flurryParamsDialog.put("location_dialog_result", "No");
				FlurryAgent.logEvent("location_dialog_shown", flurryParamsDialog);
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}


	@Override
	public void onBackPressed() {
		String url = webView.getUrl();
		
		// Back closes the activity only at the site root or its mobile home page, or when the
		// WebView has no history. Otherwise back steps back inside the WebView.
		if (url == null || 
			url.equals("http://m.jobsite.example/") ||
			url.equals("http://m.jobsite.example/a/mobile-jobs/home") ||
			!webView.canGoBack()) {
			super.onBackPressed();
		}
		else {
			webView.goBack();
		}
		FlurryAgent.logEvent("Back_button");
	}
	

	public class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
			Map<String, String> flurryParamsWebview = new HashMap<String, String>();
			flurryParamsWebview.put("URL", url);
			// Timed event identified only by its name, which onPageFinished or onReceivedError
			// ends.
			FlurryAgent.logEvent("WebView_Load_Url", flurryParamsWebview, true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progressDialog != null)
				progressDialog.dismiss();

			FlurryAgent.endTimedEvent("WebView_Load_Url");
			
			runOnUiThread(new Runnable() {
				public void run() {
					// The script acts only if the page defines SH.PlatformApi. The page's callback
					// is not used; results come back through window.appView.updateLocationInput,
					// called from gotLocation.
					webView.loadUrl("javascript:if (!!SH && !!SH.PlatformApi) {" + 
							"SH.PlatformApi.getCurrentLocation = function(locationCallback) {" + 
								"window.JavascriptAndroidBridge.startGetLocation();" + "};}");
				}
			});
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			Log.d("WebView", "Page load failed, url: " + failingUrl);

			// When offline, the error replaces the page with a short message and starts
			// reconnecting. Any other error shows a dialog that back cannot dismiss.
			if (!cd.isConnectedToInternet()) {
				String netMsg = "<p style=\"text-align:center; font-size:1em; margin-top:10%\">Your Internet connection may be down</p>";
				view.loadData(netMsg, "text/html", "UTF-8");
				showOfflineProgressDialog();
				startReconnecting();
			}
			else {
				DialogFragment failedToLoadResource = new FailedToLoadResourceDialogFragment();
				failedToLoadResource.setCancelable(false);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(failedToLoadResource, "failedToLoadResource");
				// commitAllowingStateLoss lets the dialog be added even if the activity state has
				// already been saved when the error arrives.
				transaction.commitAllowingStateLoss();
			}
			FlurryAgent.onError("WebView_Error", Integer.toString(errorCode), description + "/" + failingUrl);
			FlurryAgent.endTimedEvent("WebView_Load_Url");
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL; false lets it load in place.
			boolean mReturn = false;
			if (!cd.isConnectedToInternet()) {
				showOfflineProgressDialog();
				startReconnecting();
				mReturn = true;
			}
			else if (!"m.jobsite.example".equalsIgnoreCase(Uri.parse(url).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				mReturn = true;
			}
			return mReturn;
		}
		
		private boolean showProgressDialog() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(BraroLiaActivity.this);
			}
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			return true;
		}

		private boolean showOfflineProgressDialog() {
			if (offlineProgressDialog == null) {
				offlineProgressDialog = new ProgressDialog(BraroLiaActivity.this);
			}
			// Back cannot dismiss this dialog; only its cancel button can, and that also stops the
			// reconnect timer and leaves the page as it is.
			offlineProgressDialog.setCancelable(false);
			offlineProgressDialog.setTitle("");
			offlineProgressDialog.setMessage(getString(R.string.lost_connection));
			offlineProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (reconnectingTimer != null) {
						reconnectingTimer.cancel();
					}
				}
			});
			offlineProgressDialog.show();
			return true;
		}

	}

	/**
	 * Runs on the timer's own thread, so each check is posted to the UI thread, where the WebView
	 * has to be used.
	 */
	class checkInternetTimer extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d("TIMER", "trying connection");
					String url = webView.getUrl();
					if (cd.isConnectedToInternet()) {
						// Once online, polling stops at once. The site is loaded again only when
						// the current URL is null or lacks http, so an open page is not reloaded.
						reconnectingTimer.cancel();
						if (offlineProgressDialog != null) {
							offlineProgressDialog.dismiss();
						}
						if (url == null || !url.contains("http")) {
							webView.loadUrl("http://m.jobsite.example");
						}
						FlurryAgent.endTimedEvent("Reconnecting_timer");
						
					}
				}
			});

		}
		
	}
	
	private void startReconnecting() {
		// Cancelling any earlier timer keeps repeated offline events from starting several pollers
		// at once.
		if (reconnectingTimer != null) {
			reconnectingTimer.cancel();
		}
		reconnectingTimer = new Timer();
		// The first check runs after 2000 ms, then every 5000 ms, until a check finds a connection
		// or the timer is cancelled.
		reconnectingTimer.schedule(new checkInternetTimer(), 2000, 5000);
		FlurryAgent.logEvent("Reconnecting_timer", true);
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			System.out.println("geo permissionpermission >>>" + origin);
			// A null origin gives a null host, which fails the match and falls through to the
			// prompt.
			String host = origin != null ? Uri.parse(origin).getHost() : null;
			if ("m.jobsite.example".equalsIgnoreCase(host)) {
				// The site's own host gets location access without a prompt; the final false means
				// the grant is not remembered.
				callback.invoke(origin, true, false);
			} else {
				new AlertDialog.Builder(BraroLiaActivity.this)
				.setMessage(origin + " wants to use your location")
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
			}
			FlurryAgent.logEvent("Location_requested_webview");
		}
	}



}
