/*
 * The app's start here: Robolectric brings MainActivity up as the system would and this prints
 * what the screen then shows. Run it with `mvn -q -B test -Dtest=Launch`.
 */
package ir.selvotix.coach;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView panel = MainActivityTest.panel(activity);
		System.out.println("panel: " + (panel.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		System.out.println("loaded: " + shadowOf(panel).getLastLoadedUrl());
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		if (prompt != null && prompt.isShowing()) System.out.println("lock prompt: " + shadowOf(prompt).getTitle());
	}
}
