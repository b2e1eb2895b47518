/*
 * Hosts the web coach in one WebView and bridges it to native camera and microphone grants, file
 * picking, voice recording and an optional update flow. The panel stays invisible until the
 * deviceLock.unlock callback sets unlocked and loads START or restores saved state.
 * shouldOverrideUrlLoading filters every navigation. Each START-path page that finishes loading is
 * handed a fresh WebMessagePort, and handleVoice reads small JSON commands from it. Pending work
 * (mediaRequest, pendingVoice, fileCallback) waits in fields until onRequestPermissionsResult or
 * onActivityResult resolves it.
 */
package ir.selvotix.coach;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

	/**
	 * Its part before '?' identifies the device-lock link, and its path decides which pages
	 * receive the voice port.
	 */
	private static final String START = "https://training-portal.example/mobile/coach?app-revision=10";
	private static final int VERSION_CODE = 6;
	/**
	 * Distinct request codes let onRequestPermissionsResult tell a WebView media request from a
	 * voice request; the file chooser uses the literal 10.
	 */
	private static final int MEDIA_REQUEST = 11;
	private static final int VOICE_PERMISSION = 14;

	private WebView panel;
	private DeviceLock deviceLock;
	/**
	 * Set only in the deviceLock callback; handleVoice and onBackPressed read it.
	 */
	private boolean unlocked;
	private FrameLayout root;
	private View errorPage;
	/**
	 * At most one chooser callback is live; a newer chooser first answers the old one with null.
	 */
	private ValueCallback<Uri[]> fileCallback;
	/**
	 * A WebView media request waiting for a runtime permission answer; while it is set, further
	 * requests are denied.
	 */
	private PermissionRequest mediaRequest;
	/**
	 * voicePort is the native end of the current document's channel. At most one of voiceCapture
	 * (recording) and pendingVoice (awaiting permission) is ever set, because handleVoice refuses
	 * a start while either is.
	 */
	private WebMessagePort voicePort;
	private VoiceCapture voiceCapture;
	private VoiceCapture pendingVoice;
	/**
	 * Stays null for other start pages, so every use checks it first.
	 */
	private AppUpdate updates;

	/**
	 * Exact host equality, so subdomains and look-alike suffixes fail.
	 */
	private static boolean isFitxHost(String host) {
		return "training-portal.example".equals(host) || "www.training-portal.example".equals(host);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		getWindow().setStatusBarColor(0xff0c1110);
		getWindow().setNavigationBarColor(0xff0c1110);
		root = new FrameLayout(this);
		// Pads the root by the system bar insets and returns them unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});
		setContentView(root);
		// Native updates are offered only when the start page is the athlete app.
		if (START.contains("/mobile/athlete")) updates = new AppUpdate(this, VERSION_CODE);

		panel = new WebView(this);
		panel.getSettings().setJavaScriptEnabled(true);
		panel.getSettings().setDomStorageEnabled(true);
		panel.getSettings().setAllowFileAccess(false);
		panel.getSettings().setAllowContentAccess(false);
		// Advertises the version code and voice support, and update support only when updates is
		// non-null.
		panel.getSettings().setUserAgentString(panel.getSettings().getUserAgentString() +
			" FitXAndroid/3 FitXVersionCode/" + VERSION_CODE + " FitXNativeVoice/1" + (updates == null ? "" : " FitXNativeUpdate/1"));
		CookieManager.getInstance().setAcceptThirdPartyCookies(panel, false);
		panel.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(PermissionRequest request) {
				// Requests from other origins, or made while another request is parked, are denied
				// outright.
				if (!trusted(request.getOrigin()) || mediaRequest != null) { request.deny(); return; }
				List<String> needed = new ArrayList<>();
				// Collects each still-missing permission once; e.g. audio plus video with only
				// CAMERA held yields just RECORD_AUDIO.
				for (String resource : request.getResources()) {
					String permission = mediaPermission(resource);
					if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
						!needed.contains(permission)) needed.add(permission);
				}
				// If nothing is missing, the request is granted now; otherwise it is parked until
				// onRequestPermissionsResult.
				if (needed.isEmpty()) { grantMedia(request); return; }
				mediaRequest = request;
				requestPermissions(needed.toArray(new String[0]), MEDIA_REQUEST);
			}

			@Override
			public void onPermissionRequestCanceled(PermissionRequest request) {
				// Clearing it stops a withdrawn request from being granted later.
				if (mediaRequest == request) mediaRequest = null;
			}

			@Override
			public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback,
					FileChooserParams parameters) {
				// Answers any earlier chooser with null before replacing it, so no callback is
				// left unanswered.
				if (fileCallback != null) fileCallback.onReceiveValue(null);
				fileCallback = callback;
				try {
					startActivityForResult(parameters.createIntent(), 10);
				} catch (ActivityNotFoundException exception) {
					// With no picker app, the callback gets null at once; returning true still
					// marks the chooser as handled.
					fileCallback = null;
					callback.onReceiveValue(null);
				}
				return true;
			}
		});
		panel.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// Non-https links are swallowed: they are neither loaded nor passed to another
				// app.
				if (!"https".equals(uri.getScheme())) return true;
				// https links to other hosts go to an external app, if one exists, and never load
				// in the panel.
				if (!trusted(uri)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException ignored) {
					}
					return true;
				}
				// Acts only on a user-tapped main-frame navigation to /mobile/athlete. A
				// non-numeric fitx-install-update value is ignored, and the link is consumed
				// either way.
				if (updates != null && request.isForMainFrame() && request.hasGesture() &&
						"/mobile/athlete".equals(uri.getPath()) &&
						uri.getQueryParameter("fitx-install-update") != null) {
					try {
						updates.download(Integer.parseInt(uri.getQueryParameter("fitx-install-update")),
							uri.getQueryParameter("sha256"));
					} catch (NumberFormatException ignored) {
					}
					return true;
				}
				// Compares scheme, host and path with START stripped of its query; a tapped match
				// carrying fitx-device-lock=1 opens deviceLock.settings instead of loading.
				if (request.isForMainFrame() && request.hasGesture() &&
						START.split("\\?")[0].equals(uri.getScheme() + "://" + uri.getHost() + uri.getPath()) &&
						"1".equals(uri.getQueryParameter("fitx-device-lock"))) {
					deviceLock.settings();
					return true;
				}
				// No gesture is required; the root path with fitx-open-browser=1 opens the site
				// root externally.
				if (request.isForMainFrame() && "/".equals(uri.getPath()) &&
						"1".equals(uri.getQueryParameter("fitx-open-browser"))) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://training-portal.example/")));
					} catch (ActivityNotFoundException ignored) {
					}
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				// Never let a recording started before navigation reach
				// a new document that did not explicitly request voice input.
				stopVoice(true);
				// Closing the old port makes the previous document's end unusable, and clearing it
				// lets onPageFinished build a new channel.
				if (voicePort != null) {
					voicePort.close();
					voicePort = null;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Only a trusted page on START's path that is still the panel's current URL gets a
				// port, so a page that has already been left is skipped.
				if (!trusted(uri) || !Uri.parse(START).getPath().equals(uri.getPath()) ||
					!url.equals(view.getUrl())) return;
				// Prevents a second channel if onPageFinished fires again for the same document.
				if (voicePort != null) return;
				// The native interface is exposed only to this immutable
				// origin. HTTP pages, subframes, and external URLs are denied.
				WebMessagePort[] ports = view.createWebMessageChannel();
				// ports[0] stays native; ports[1] is transferred to the page, targeted at its own
				// https origin.
				voicePort = ports[0];
				voicePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
					@Override
					public void onMessage(WebMessagePort port, WebMessage message) {
						// Messages arriving on a port that has since been replaced are dropped.
						if (port == voicePort) handleVoice(port, message.getData());
					}
				});
				view.postWebMessage(new WebMessage("fitx-native-voice", new WebMessagePort[]{ports[1]}),
					Uri.parse("https://" + uri.getAuthority()));
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Subresource errors are ignored; only a main-frame failure shows the retry
				// overlay.
				if (request.isForMainFrame()) showRetry();
			}
		});
		root.addView(panel);
		// Hidden until unlocked, with both clients already attached before any load.
		panel.setVisibility(View.INVISIBLE);
		deviceLock = new DeviceLock(this);
		deviceLock.unlock(() -> {
			unlocked = true;
			panel.setVisibility(View.VISIBLE);
			// Restores saved history when possible; otherwise, or on a first launch, loads START.
			if (saved == null || panel.restoreState(saved) == null) panel.loadUrl(START);
		});
	}

	private void showRetry() {
		if (errorPage != null) return;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(24, 24, 24, 24);
		layout.setBackgroundColor(0xff0c1110);
		layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		TextView message = new TextView(this);
		message.setText("اتصال به فیتکس برقرار نشد. برای اولین ورود یا دریافت نسخهٔ تازه، اینترنت را وصل کنید.");
		layout.addView(message);
		Button retry = new Button(this);
		retry.setText("تلاش دوباره");
		// Retry always reloads START, not the page that failed.
		retry.setOnClickListener(view -> {
			root.removeView(errorPage);
			errorPage = null;
			panel.loadUrl(START);
		});
		layout.addView(retry);
		errorPage = layout;
		root.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		panel.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	private static boolean trusted(Uri uri) {
		// Requires https, an exact portal host and the default port; e.g. port 8443 is rejected.
		return "https".equals(uri.getScheme()) && isFitxHost(uri.getHost()) &&
			(uri.getPort() == -1 || uri.getPort() == 443);
	}

	private void handleVoice(WebMessagePort port, String data) {
		// The WebView bridge accepts only tiny control messages. Audio exists
		// exclusively on this native side until encoded PCM is sent in a reply.
		if (data == null || data.length() > 150) return;
		try {
			JSONObject request = new JSONObject(data);
			String action = request.optString("action");
			// stop ends a recording and keeps its audio; cancel also discards it and suppresses
			// further posts.
			if ("stop".equals(action) || "cancel".equals(action)) { stopVoice("cancel".equals(action)); return; }
			int seconds = request.optInt("seconds"), id = request.optInt("id");
			// A start needs 1 to 30 seconds, a positive id, and an unlocked, shown and focused
			// panel; otherwise it is dropped silently.
			if (!"start".equals(action) || seconds < 1 || seconds > 30 || id < 1 ||
				!unlocked || !panel.isShown() || !hasWindowFocus()) return;
			VoiceCapture capture = new VoiceCapture(this, port, id, seconds);
			// One microphone session is intentionally global. Recording
			// cannot continue invisibly across pages, tabs, or task changes.
			if (voiceCapture != null || pendingVoice != null) {
				// Rejects only the new request; the running capture continues.
				capture.post("failed", "message", "در حال پایان ضبط قبلی است. دوباره تلاش کنید.");
				return;
			}
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// The parked capture is never started later; the permission result only tells the
				// page to try again.
				pendingVoice = capture;
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VOICE_PERMISSION);
			} else {
				voiceCapture = capture;
				capture.start();
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Posted to the UI thread by a finishing capture; the identity check stops a stale capture
	 * from clearing a newer one.
	 */
	void voiceCaptureEnded(VoiceCapture capture) {
		if (voiceCapture == capture) voiceCapture = null;
	}

	private void stopVoice(boolean cancel) {
		// A running capture is only flagged and clears itself through voiceCaptureEnded; a pending
		// one is cancelled and dropped here.
		if (voiceCapture != null) voiceCapture.stop(cancel);
		if (pendingVoice != null) {
			pendingVoice.stop(true);
			pendingVoice = null;
		}
	}

	private static String mediaPermission(String resource) {
		if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
		if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
		return null;
	}

	/**
	 * Grants just the resources whose permission is now held, so mic-yes camera-no still grants
	 * audio; denies if none.
	 */
	private void grantMedia(PermissionRequest request) {
		List<String> granted = new ArrayList<>();
		for (String resource : request.getResources()) {
			String permission = mediaPermission(resource);
			if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				granted.add(resource);
			}
		}
		if (granted.isEmpty()) request.deny();
		else request.grant(granted.toArray(new String[0]));
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] names, int[] values) {
		super.onRequestPermissionsResult(code, names, values);
		// Taking and clearing pendingVoice first means a repeated result posts nothing.
		if (code == VOICE_PERMISSION) {
			VoiceCapture capture = pendingVoice;
			pendingVoice = null;
			if (capture == null) return;
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				capture.post("failed", "message",
					"اجازهٔ میکروفون را در تنظیمات دستگاه برای فیتکس فعال کنید.");
			} else capture.post("failed", "message", "مجوز فعال شد. برای ضبط دوباره میکروفون را نگه دارید.");
			return;
		}
		// Media results with nothing parked, e.g. after the page cancelled, are ignored.
		if (code != MEDIA_REQUEST || mediaRequest == null) return;
		PermissionRequest request = mediaRequest;
		mediaRequest = null;
		grantMedia(request);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updates != null) updates.resume();
	}

	@Override
	protected void onPause() {
		// Pausing ends a recording but keeps its audio, whereas navigation cancels it.
		stopVoice(false);
		if (updates != null) updates.pause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// Every result also reaches updates, before the file-chooser code filter.
		if (updates != null) updates.result(code, result);
		if (code != 10 || fileCallback == null) return;
		ValueCallback<Uri[]> callback = fileCallback;
		fileCallback = null;
		callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
	}

	@Override
	public void onBackPressed() {
		// Before unlock or while the retry overlay shows, back leaves instead of navigating
		// history.
		if (!unlocked || errorPage != null) { super.onBackPressed(); return; }
		if (panel.canGoBack()) panel.goBack(); else super.onBackPressed();
	}
}
