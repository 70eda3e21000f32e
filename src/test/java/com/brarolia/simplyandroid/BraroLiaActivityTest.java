/*
 * Robolectric tests start BraroLiaActivity through the manifest's launcher intent and check what
 * it loads into its WebView, the dialogs and toasts it shows, the location script it hands the
 * page, and the review prompt. setUp keeps the emulator's active NetworkInfo so setOnline can swap
 * it for null and back, which is the same ConnectivityManager the app's connection check reads.
 * shown() and click() work on ShadowDialog's latest dialog, and idle() runs pending main-looper
 * work. Reconnect checks also need real time to pass. Review tests launch several times within one
 * test, and each assertion depends on the launches before it.
 */
package com.brarolia.simplyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BraroLiaActivityTest {

	/**
	 * The page every launch is expected to load first; links under it stay in the WebView, and
	 * other hosts open outside.
	 */
	static final String HOME = "http://m.jobsite.example";
	/**
	 * The exact script expected after location(...) is geocoded to oFallon(): six-decimal
	 * coordinates with a dot, and the apostrophe escaped inside the JavaScript string.
	 * freshLocationIsGeocodedForThePage runs under de-rDE, so any number formatted with a decimal
	 * comma would fail this match.
	 */
	static final String JS_LOCATION = "javascript:sh_position = {coords: {latitude: '38.800000', longitude: '-90.700000'}};"
			+ "window.appView.updateLocationInput(sh_position, 'O\\'Fallon', 'Missouri');";

	Application app;
	/**
	 * The default active network, kept so that setOnline(true) can put it back after
	 * setOnline(false) replaced it with null.
	 */
	NetworkInfo network;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		network = connectivity().getActiveNetworkInfo();
	}

	// --- Launch

	@Test
	public void launchLoadsJobSite() throws Exception {
		BraroLiaActivity activity = launch();
		WebView webView = webView(activity);
		assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
		// The agent must end in a space, BraroLiaApp-Android/2.0, and a parenthesised group of
		// three non-empty parts split by two slashes.
		assertTrue(webView.getSettings().getUserAgentString().matches(".+ BraroLiaApp-Android/2\\.0 \\(.+/.+/.+\\)"));
		// The registered bridge must be the very object in the activity's jsBridge field, because
		// the location tests call that field directly.
		assertSame(activity.jsBridge, shadowOf(webView).getJavascriptInterface("JavascriptAndroidBridge"));
	}

	// --- Offline launch and reconnect

	@Test
	public void offlineLaunchReconnectsOnceNetworkIsBack() throws Exception {
		setOnline(false);
		BraroLiaActivity activity = launch();
		// Offline at launch, nothing is loaded at all, not even HOME.
		assertNull(loaded(activity));
		assertShows(R.string.lost_connection);
		Dialog offline = shown();
		assertEquals(app.getString(R.string.cancel), ((AlertDialog) offline).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Only after the network returns and the retry timer fires does the dialog close and HOME
		// load.
		assertReconnects(offline);
		assertEquals(HOME, loaded(activity));
	}

	@Test
	public void cancelOrDestroyStopsReconnecting() throws Exception {
		setOnline(false);
		BraroLiaActivity activity = launch();
		// A link tapped while offline must not start a retry that survives the Cancel click below.
		shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), HOME + "/a/jobs");
		click(DialogInterface.BUTTON_NEGATIVE);
		// A second activity set up offline and then destroyed must stop retrying too.
		ActivityController<? extends Activity> closed = launcher().setup().destroy();
		setOnline(true);
		// Three real seconds give any still-running timer time to see the network back; neither
		// activity may load anything.
		idleAfter(3000);
		assertNull(loaded(activity));
		assertNull(loaded(closed.get()));
	}

	// --- Page loading

	@Test
	public void pageLoadShowsLoadingThenHooksLocation() throws Exception {
		BraroLiaActivity activity = launch();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, HOME, null);
		assertShows(R.string.loading);
		Dialog loading = shown();
		// Finishing hides the loading dialog and loads a javascript: URL that reroutes the page's
		// SH.PlatformApi.getCurrentLocation to the bridge's startGetLocation.
		client.onPageFinished(webView, HOME);
		assertFalse(loading.isShowing());
		String hook = shadowOf(webView).getLastLoadedUrl();
		assertTrue(hook.startsWith("javascript:"));
		assertTrue(hook.contains("SH.PlatformApi.getCurrentLocation = function(locationCallback) {window.JavascriptAndroidBridge.startGetLocation();}"));
	}

	// --- Load error

	@Test
	public void loadErrorOnlineShowsFailedToLoadResource() throws Exception {
		BraroLiaActivity activity = launch();
		WebView webView = webView(activity);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP, reported while the network is still up.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME);
		// The fragment transaction is found by its tag only after the main looper has run it.
		idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("failedToLoadResource"));
		assertShows(R.string.failed_load_resource);
		click(DialogInterface.BUTTON_POSITIVE);
		assertNull(shown());
	}

	@Test
	public void loadErrorOfflineShowsOfflinePageAndReconnects() throws Exception {
		BraroLiaActivity activity = launch();
		WebView webView = webView(activity);
		// The network drops after launch, so the same error is treated as offline and gets inline
		// HTML plus the lost-connection dialog, not the fragment.
		setOnline(false);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME);
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Your Internet connection may be down"));
		assertShows(R.string.lost_connection);
		assertReconnects(shown());
	}

	// --- Links

	@Test
	public void linkIsHeldBackWhileOfflineAndOtherSitesOpenOutside() throws Exception {
		BraroLiaActivity activity = launch();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		setOnline(false);
		// Offline, even a same-site link is held back (true) and the lost-connection dialog is
		// raised.
		assertTrue(client.shouldOverrideUrlLoading(webView, HOME + "/a/jobs"));
		assertShows(R.string.lost_connection);
		click(DialogInterface.BUTTON_NEGATIVE);
		setOnline(true);
		// Once online, a same-site link returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "/a/jobs"));
		// Another host is taken over (true) and handed to an ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/page"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://other.example/page", outside.getDataString());
	}

	// --- Home menu

	@Test
	public void homeMenuLoadsHomePage() throws Exception {
		BraroLiaActivity activity = launch();
		// Runs the pending main-thread work before the options menu is read.
		idle();
		assertEquals(app.getString(R.string.action_home), shadowOf(activity).getOptionsMenu().findItem(R.id.home).getTitle());
		// The pushed entry makes the current URL differ from HOME, so the assertion below proves
		// the menu click reloaded it.
		shadowOf(webView(activity)).pushEntryToHistory(HOME + "/a/jobs");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.home));
		assertEquals(HOME, loaded(activity));
	}

	// --- Back

	@Test
	public void backGoesThroughHistoryThenLeaves() throws Exception {
		BraroLiaActivity activity = launch();
		shadowOf(webView(activity)).pushEntryToHistory(HOME + "/a/jobs");
		shadowOf(webView(activity)).pushEntryToHistory(HOME + "/a/job/1");
		// With two pushed entries, one back returns to /a/jobs and keeps the activity; the next
		// back finishes it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(HOME + "/a/jobs", webView(activity).getUrl());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		BraroLiaActivity atHome = launch();
		shadowOf(webView(atHome)).pushEntryToHistory(HOME + "/a/jobs");
		// /a/mobile-jobs/home counts as home: back finishes at once even though /a/jobs lies
		// behind it.
		shadowOf(webView(atHome)).pushEntryToHistory(HOME + "/a/mobile-jobs/home");
		atHome.onBackPressed();
		assertTrue(atHome.isFinishing());
	}

	// --- Location for the page

	@Test
	@Config(qualifiers = "de-rDE")
	public void freshLocationIsGeocodedForThePage() throws Exception {
		BraroLiaActivity activity = launchWithLocation(true, oFallon());
		shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(0));
		activity.jsBridge.startGetLocation();
		idle();
		assertEquals(JS_LOCATION, loaded(activity));
	}

	@Test
	public void staleLocationWaitsForAnUpdate() throws Exception {
		BraroLiaActivity activity = launchWithLocation(true, oFallon());
		// Six minutes old (360000 ms) is too stale; HOME stays the last load until a fresh update
		// arrives.
		shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(6 * 60 * 1000));
		activity.jsBridge.startGetLocation();
		idle();
		assertEquals(HOME, loaded(activity));
		shadowOf(activity.locationManager).simulateLocation(location(0));
		idle();
		assertEquals(JS_LOCATION, loaded(activity));
		// The update listener must be removed once the location has been delivered.
		assertTrue(shadowOf(activity.locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void providersOffOfferLocationSettings() throws Exception {
		BraroLiaActivity activity = launchWithLocation(false);
		activity.jsBridge.startGetLocation();
		assertShows(R.string.location_not_enabled);
		// Positive opens the system location settings.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noLocationFeatureOrNoAddressGivesToast() throws Exception {
		// Without the location feature, a toast appears instead of any dialog.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
		launch().jsBridge.startGetLocation();
		assertEquals(app.getString(R.string.could_not_get_location), ShadowToast.getTextOfLatestToast());

		// Cleared so the second assertion cannot pass on the first toast.
		ShadowToast.reset();
		// No address is given, so the geocoder finds none; the result is a toast, and the page is
		// left on HOME.
		BraroLiaActivity activity = launchWithLocation(true);
		shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(0));
		activity.jsBridge.startGetLocation();
		assertEquals(app.getString(R.string.could_not_get_location), ShadowToast.getTextOfLatestToast());
		assertEquals(HOME, loaded(activity));
	}

	@Test
	@Config(shadows = FailingGeocoder.class)
	public void geocoderErrorGivesToast() throws Exception {
		BraroLiaActivity activity = launchWithLocation(true);
		shadowOf(activity.locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(0));
		activity.jsBridge.startGetLocation();
		assertEquals(app.getString(R.string.could_not_get_location), ShadowToast.getTextOfLatestToast());
		assertEquals(HOME, loaded(activity));
	}

	/**
	 * Shadow used only by geocoderErrorGivesToast: every getFromLocation call throws, and the app
	 * is expected to answer with the same toast as when no address is found.
	 */
	@Implements(Geocoder.class)
	public static class FailingGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			throw new IOException("geocoder unavailable");
		}
	}

	// --- Geolocation prompt

	@Test
	public void geolocationPromptAsksOtherOrigins() throws Exception {
		BraroLiaActivity activity = launch();
		final StringBuilder answers = new StringBuilder();
		// Records each answer as origin=allow; the retain flag is ignored.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.append(origin + "=" + allow + ";");
		shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME + "/", callback);
		// The site's own origin, with its trailing slash, is granted at once without a dialog.
		assertEquals(HOME + "/=true;", answers.toString());
		assertNull(shown());

		String other = "http://other.example";
		shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(other, callback);
		// Any other origin gets a dialog naming it; positive grants it and negative denies it,
		// once per prompt.
		assertTrue(text(shown().getWindow().getDecorView()).contains(other + " wants to use your location"));
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(other, callback);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(HOME + "/=true;" + other + "=true;" + other + "=false;", answers.toString());
	}

	// --- Review prompt

	@Test
	public void reviewPromptLeaveReviewOpensStoreOnce() throws Exception {
		Intent store = addStore();
		launch();
		// The first launch never prompts; the second does, once a store can open the app's page.
		assertNull(shown());
		BraroLiaActivity activity = launch();
		assertShows(R.string.do_you_like_app);
		click(DialogInterface.BUTTON_POSITIVE);
		assertShows(R.string.please_review);
		click(DialogInterface.BUTTON_POSITIVE);
		// The started intent must match the market intent that addStore registered.
		assertTrue(store.filterEquals(shadowOf(activity).getNextStartedActivity()));
		// After the store has opened, later launches stay silent.
		launch();
		assertNull(shown());
	}

	@Test
	public void reviewPromptMaybeLaterCountsAgainAndNoThanksEndsIt() throws Exception {
		addStore();
		launch();
		launch();
		click(DialogInterface.BUTTON_POSITIVE);
		// Neutral is "maybe later": the next launch is silent and the one after asks again.
		click(DialogInterface.BUTTON_NEUTRAL);
		launch();
		assertNull(shown());
		launch();
		assertShows(R.string.please_review_title);
		// Negative ends the prompt for good.
		click(DialogInterface.BUTTON_NEGATIVE);
		launch();
		assertNull(shown());
	}

	@Test
	public void reviewPromptNeedsStoreAndNoLeadsToFeedback() throws Exception {
		launch();
		launch();
		// Without a resolvable store, even the second launch shows nothing.
		assertNull(shown());
		addStore();
		// The launch count kept from the two launches above makes this third launch prompt right
		// away.
		BraroLiaActivity activity = launch();
		// Answering no to liking the app leads to the feedback dialog rather than the store.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertShows(R.string.feedback_message);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
		assertEquals("mailto", mail.getScheme());
		// The mail goes to feedback_email, with feedback_email_subject carried as the query.
		assertEquals(app.getString(R.string.feedback_email) + "?subject=" + app.getString(R.string.feedback_email_subject),
				mail.getSchemeSpecificPart());
	}

	// --- Helpers

	private BraroLiaActivity launch() throws Exception {
		// setup() takes the activity through create, start and resume, so every test sees a fully
		// shown activity.
		return (BraroLiaActivity) launcher().setup().get();
	}

	// the launcher intent from the manifest, as Android starts the app
	private ActivityController<? extends Activity> launcher() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest, so launch() also checks that the launcher is
		// BraroLiaActivity when it casts.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent);
	}

	// the geocoder finds no address unless one is given
	private BraroLiaActivity launchWithLocation(boolean providerOn, Address... addresses) throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		BraroLiaActivity activity = launch();
		shadowOf(activity.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, providerOn);
		// With the network provider off, GPS is the only source of a location.
		shadowOf(activity.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		if (addresses.length > 0) {
			shadowOf(activity.mGeocoder).setFromLocation(Arrays.asList(addresses));
		}
		return activity;
	}

	private static Address oFallon() {
		Address address = new Address(Locale.US);
		address.setLocality("O'Fallon");
		address.setAdminArea("Missouri");
		return address;
	}

	/**
	 * The fix is age milliseconds older than now; location(0) is fresh.
	 */
	private Location location(long age) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(38.8);
		location.setLongitude(-90.7);
		location.setTime(System.currentTimeMillis() - age);
		return location;
	}

	private Intent addStore() {
		// Registering a resolver for this market URI is what lets the app find a store.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brarolia.simplyandroid"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.store";
		info.activityInfo.name = "StoreActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
		return store;
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
	}

	private void setOnline(boolean online) {
		// A null active network makes ConnectionDetector report offline.
		shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// lets the reconnect timer, a real Timer thread, post its check to the main thread
	private static void idleAfter(long millis) throws InterruptedException {
		// Sleeping the test thread lets the timer thread run on its own before its posted work is
		// idled.
		Thread.sleep(millis);
		idle();
	}

	private void assertReconnects(Dialog offline) throws InterruptedException {
		setOnline(true);
		// The loop polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the
		// dialog closes.
		for (int i = 0; i < 100 && offline.isShowing(); i++) {
			idleAfter(100);
		}
		assertFalse(offline.isShowing());
	}

	private static String loaded(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	private void assertShows(int message) {
		assertTrue(text(shown().getWindow().getDecorView()).contains(app.getString(message)));
	}

	private static Dialog shown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none, so assertNull(shown()) passes after a button
		// closes it.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void click(int button) {
		((AlertDialog) shown()).getButton(button).performClick();
		// Runs whatever the button's listener posted before the next assertion.
		idle();
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			// Each TextView adds its text and a newline, so title, message and button labels can
			// all be matched with contains().
			return ((TextView) view).getText() + "\n";
		}
		String text = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += text(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
