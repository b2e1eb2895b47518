/*
 * Stand-in for the host, not part of the app: Robolectric has no system WebView, so
 * WebChromeClient.FileChooserParams.parseResult would throw. This shadow does that one call's work:
 * the picked URI, or every URI of a multiple pick, on RESULT_OK, and null otherwise.
 */
package ir.selvotix.coach;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) return null;
		ClipData clip = data.getClipData();
		if (clip != null) {
			Uri[] uris = new Uri[clip.getItemCount()];
			for (int i = 0; i < uris.length; i += 1) uris[i] = clip.getItemAt(i).getUri();
			return uris;
		}
		return data.getData() == null ? null : new Uri[]{data.getData()};
	}
}
