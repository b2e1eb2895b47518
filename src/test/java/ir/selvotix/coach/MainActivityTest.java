/*
 * Exercises MainActivity's WebView shell under Robolectric: setup builds the activity, and the
 * tests take the WebView client and chrome client the activity installed on its panel and call
 * their callbacks directly, as the WebView would. The static helpers root, panel, request and
 * answerPermissions are also used by the lock, voice and launch tests, so their assumptions about
 * the view tree and the permission flow matter there too. The tests cover the start URL and user
 * agent, restoring saved history, which links load inside and which go to other activities, camera
 * and microphone requests, file choosing, the load-error overlay and the back key.
 */
package ir.selvotix.coach;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * URL the panel is expected to load on a fresh start; the voice and lock tests import it.
	 */
	static final String START = "https://training-portal.example/mobile/coach?app-revision=10";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView panel;
	private WebViewClient client;
	private WebChromeClient chrome;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		panel = panel(activity);
		client = shadowOf(panel).getWebViewClient();
		chrome = shadowOf(panel).getWebChromeClient();
	}

	static ViewGroup root(Activity activity) {
		// The first child of the content frame is the activity's own layout; the panel is its
		// first child, and the error overlay, while shown, its second.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static WebView panel(Activity activity) {
		return (WebView) root(activity).getChildAt(0);
	}

	/** A main-frame or subframe request, tapped or not, as the WebView hands it to its client. */
	static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
		// Only what the client reads is filled in: every request is a GET with no headers and is
		// never a redirect.
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return gesture; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/** Answers the pending runtime permission dialog as the system does, granting the given ones. */
	static void answerPermissions(Activity activity, String... granted) {
		// A runtime permission request shows up as an activity started for result, whose names
		// extra lists what was asked.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		// 0 and -1 are PackageManager's granted and denied codes, set per name in request order.
		for (int i = 0; i < names.length; i += 1) results[i] = Arrays.asList(granted).contains(names[i]) ? 0 : -1;
		// Grants are applied to the application before the result is delivered, so a permission
		// check in the handler already sees them.
		shadowOf(activity.getApplication()).grantPermissions(granted);
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	private Intent tap(String url, boolean expectOverride) {
		// The URL serves as the assertion message; the returned intent is null when nothing
		// outside was started.
		assertEquals(url, expectOverride, client.shouldOverrideUrlLoading(panel, request(url, true, true)));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startLoadsTheCoachWithItsUserAgentOrRestoresHistory() {
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(START, shadowOf(panel).getLastLoadedUrl());
		// The user agent must end with these app tokens, including version code 6.
		assertTrue(panel.getSettings().getUserAgentString().endsWith(" FitXAndroid/3 FitXVersionCode/6 FitXNativeVoice/1"));

		shadowOf(panel).pushEntryToHistory(START);
		shadowOf(panel).pushEntryToHistory("https://training-portal.example/mobile/coach/plan");
		Bundle saved = new Bundle();
		// State is saved after two history entries; the rebuilt activity restores that history, so
		// it shows the last entry and can go back instead of loading START.
		controller.saveInstanceState(saved);
		WebView restored = panel(Robolectric.buildActivity(MainActivity.class).setup(saved).get());
		assertEquals("https://training-portal.example/mobile/coach/plan", shadowOf(restored).getLastLoadedUrl());
		assertTrue(restored.canGoBack());
	}

	@Test
	public void linkFilterSwallowsOpensOutsideOrLoads() {
		// Plain http is swallowed with nothing started, another host opens in an ACTION_VIEW
		// intent, the open-browser flag sends the site root outside, and a portal path loads in
		// the panel.
		assertNull(tap("http://training-portal.example/mobile/coach", true));
		Intent outside = tap("https://maps.example/route", true);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://maps.example/route", outside.getDataString());
		assertEquals("https://training-portal.example/", tap("https://training-portal.example/?fitx-open-browser=1", true).getDataString());
		assertNull(tap("https://training-portal.example/mobile/coach/plan?week=2", false));
	}

	@Test
	public void onlyTheExactPortalHostOnTheDefaultPortIsTrusted() {
		assertNull(tap("https://www.training-portal.example/mobile/coach", false));
		// An explicit 443 is the default https port and loads inside like the bare host.
		assertNull(tap("https://training-portal.example:443/mobile/coach", false));
		// A non-default port or a subdomain is sent to an outside viewer.
		for (String url : new String[]{"https://training-portal.example:8443/mobile/coach", "https://app.training-portal.example/"}) {
			assertEquals(url, tap(url, true).getDataString());
		}
		// Opening the site root outside takes a main frame but no tap; a subframe loads.
		assertTrue(client.shouldOverrideUrlLoading(panel, request("https://training-portal.example/?fitx-open-browser=1", true, false)));
		assertFalse(client.shouldOverrideUrlLoading(panel, request("https://training-portal.example/?fitx-open-browser=1", false, false)));
		// The lock settings need a tap on START's own path.
		assertFalse(client.shouldOverrideUrlLoading(panel, request("https://training-portal.example/mobile/coach?fitx-device-lock=1", true, false)));
		assertFalse(client.shouldOverrideUrlLoading(panel, request("https://training-portal.example/mobile/athlete?fitx-device-lock=1", true, true)));
	}

	/** A page's camera or microphone request that records how it was answered. */
	static final class Media extends PermissionRequest {
		final String origin;
		final String[] resources;
		String[] granted;
		boolean denied;

		Media(String origin, String... resources) { this.origin = origin; this.resources = resources; }
		@Override public Uri getOrigin() { return Uri.parse(origin); }
		@Override public String[] getResources() { return resources; }
		@Override public void grant(String[] resources) { granted = resources; }
		@Override public void deny() { denied = true; }
	}

	@Test
	public void mediaRequestAsksMissingPermissionsAndGrantsWhatIsHeld() {
		Media both = new Media("https://training-portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
			PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(both);
		// Both missing permissions are asked for in one request, in the order of the resources.
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// A second request while one is parked is denied.
		Media second = new Media("https://training-portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(second);
		assertTrue(second.denied);

		answerPermissions(activity, Manifest.permission.RECORD_AUDIO);
		// Only the microphone was granted, so only the audio resource is passed to grant.
		assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);

		// With the microphone held, an audio request is granted at once and asks nothing.
		Media audio = new Media("https://training-portal.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(audio);
		assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);
	}

	@Test
	public void mediaRequestIsDeniedOffOriginOrWithoutPermissionAndDroppedWhenWithdrawn() {
		// An http origin on the portal host is denied without asking.
		Media offOrigin = new Media("http://training-portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(offOrigin);
		assertTrue(offOrigin.denied);
		Media camera = new Media("https://training-portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(camera);
		// Answering with nothing granted denies the parked request.
		answerPermissions(activity);
		assertTrue(camera.denied);

		Media withdrawn = new Media("https://training-portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		chrome.onPermissionRequest(withdrawn);
		chrome.onPermissionRequestCanceled(withdrawn);
		// A withdrawn request is neither granted nor denied when the answer arrives later.
		answerPermissions(activity, Manifest.permission.CAMERA);
		assertFalse(withdrawn.denied);
		assertNull(withdrawn.granted);
	}

	/**
	 * Minimal chooser parameters; createIntent gives the picker intent the app can start.
	 */
	private static final WebChromeClient.FileChooserParams PICK = new WebChromeClient.FileChooserParams() {
		@Override public int getMode() { return MODE_OPEN; }
		@Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
		@Override public boolean isCaptureEnabled() { return false; }
		@Override public CharSequence getTitle() { return null; }
		@Override public String getFilenameHint() { return null; }
		@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
	};

	@Test
	public void fileUploadHandsThePickedFileToThePageOrNullWithoutAPicker() {
		// For each callback, answers holds the last value and calls counts invocations, which
		// tells a null answer apart from no answer.
		Uri[][] answers = new Uri[3][];
		int[] calls = new int[3];
		ValueCallback<Uri[]>[] callbacks = new ValueCallback[3];
		for (int i = 0; i < 3; i += 1) {
			int index = i;
			callbacks[i] = value -> { answers[index] = value; calls[index] += 1; };
		}
		// Returning true tells the WebView the callback will be answered.
		assertTrue(chrome.onShowFileChooser(panel, callbacks[0], PICK));
		// A newer chooser answers the older one with null.
		chrome.onShowFileChooser(panel, callbacks[1], PICK);
		assertEquals(1, calls[0]);
		assertNull(answers[0]);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri photo = Uri.parse("content://media/external/images/7");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
		assertArrayEquals(new Uri[]{photo}, answers[1]);

		// checkActivities(true) makes starting an activity with no handler fail, so the picker
		// cannot open and the callback gets null at once.
		shadowOf(activity.getApplication()).checkActivities(true);
		chrome.onShowFileChooser(panel, callbacks[2], PICK);
		assertEquals(1, calls[2]);
		assertNull(answers[2]);
	}

	@Test
	public void mainFrameLoadErrorShowsRetryThatReloadsStart() {
		// A subframe error leaves the panel as the only child; a main-frame error adds the overlay
		// as a second child.
		client.onReceivedError(panel, request("https://training-portal.example/app.js", false, false), null);
		assertEquals(1, root(activity).getChildCount());
		client.onReceivedError(panel, request(START, true, false), null);
		ViewGroup overlay = (ViewGroup) root(activity).getChildAt(1);
		panel.loadUrl("https://training-portal.example/mobile/coach/plan");
		// The overlay's second child is taken as the retry button; it removes the overlay and
		// loads START even after another page was loaded.
		overlay.getChildAt(1).performClick();
		assertEquals(1, root(activity).getChildCount());
		assertEquals(START, shadowOf(panel).getLastLoadedUrl());

		client.onReceivedError(panel, request(START, true, false), null);
		// Back while the overlay shows finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backGoesThroughHistoryThenLeaves() {
		shadowOf(panel).pushEntryToHistory(START);
		shadowOf(panel).pushEntryToHistory("https://training-portal.example/mobile/coach/plan");
		// With two history entries the first back goes to START; at the first entry back finishes
		// the activity.
		activity.onBackPressed();
		assertEquals(START, panel.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
