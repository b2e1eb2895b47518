/*
 * Checks the app lock through its dialogs under Robolectric: tests launch MainActivity, open the
 * lock settings by feeding the page's settings link to the WebView client, pick a mode from the
 * chooser and answer the PIN, pattern or biometric prompt. The "device-lock" preferences hold the
 * state, and the tests read or rewrite their "mode", "digest", "attempts" and "until" entries.
 * Launching again shows whether the lock guards the start: the panel stays hidden and nothing
 * loads until the prompt is passed.
 */
package ir.selvotix.coach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import static ir.selvotix.coach.MainActivityTest.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
	/**
	 * Toast expected after a wrong PIN.
	 */
	private static final String WRONG = "رمز یا الگو درست نیست.";
	/**
	 * Toast expected while the lockout is running.
	 */
	private static final String WAIT = "کمی صبر کنید و دوباره امتحان کنید.";

	private MainActivity activity;

	/**
	 * Each call builds a fresh activity and replaces the field, which is how the tests restart the
	 * app against the same preferences.
	 */
	private MainActivity launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("device-lock", Context.MODE_PRIVATE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so that a dialog posted to the main looper is showing before the latest one is
	 * fetched.
	 */
	private static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the page's lock-settings link. */
	private void openSettings() {
		WebView panel = MainActivityTest.panel(activity);
		// The client returns true when it takes the link; it only does so for a tapped main-frame
		// request on the start path.
		assertTrue(shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, MainActivityTest.request(
			"https://training-portal.example/mobile/coach?fitx-device-lock=1", true, true)));
	}

	/**
	 * Indices follow the chooser's item order asserted in the first test: 1 leads to PIN prompts,
	 * 2 to pattern, 3 to the biometric prompt, and 0 turns the lock off.
	 */
	private static void choose(int which) {
		shadowOf(dialog()).clickOnItem(which);
	}

	/** Types into the open PIN prompt and taps confirm; returns whether the prompt closed. */
	private static boolean pin(String digits) {
		// The prompt's view is taken to be the EditText itself; a prompt that stays open after
		// confirm means the input was refused.
		AlertDialog prompt = dialog();
		((EditText) shadowOf(prompt).getView()).setText(digits);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return !prompt.isShowing();
	}

	/** Draws through the given dots of the open pattern prompt and taps confirm. */
	private static boolean pattern(int... dots) {
		AlertDialog prompt = dialog();
		View grid = shadowOf(prompt).getView();
		for (int i = 0; i < dots.length; i += 1) {
			// The first dot is a press, the last a release, and those between are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Dot n is at column n % 3 and row n / 3, and the grid is split into quarters, so its
			// centre is at (column + 1) / 4 of the width and (row + 1) / 4 of the height; dot 5,
			// for example, lands at 3/4 of the width and 2/4 of the height.
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, grid.getWidth() * (dots[i] % 3 + 1) / 4f,
				grid.getHeight() * (dots[i] / 3 + 1) / 4f, 0));
		}
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return !prompt.isShowing();
	}

	private void setPin(String digits) {
		openSettings();
		choose(1);
		// The first confirm enters the PIN and the second repeats it.
		assertTrue(pin(digits));
		assertTrue(pin(digits));
	}

	private boolean unlocked() {
		return MainActivityTest.panel(activity).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aPinIsAskedTwiceStoredAsADigestAndGuardsTheStart() {
		launch();
		openSettings();
		AlertDialog chooser = dialog();
		assertArrayEquals(new CharSequence[]{"خاموش", "رمز چهار رقمی", "الگو", "اثر انگشت"}, shadowOf(chooser).getItems());
		choose(1);
		// Three digits are refused; the repeat must match the first entry, so 2581 is refused and
		// the prompt stays open for 2580.
		assertFalse(pin("123"));
		assertTrue(pin("2580"));
		assertFalse(pin("2581"));
		assertTrue(pin("2580"));
		assertEquals("pin", prefs().getString("mode", null));
		// None of the stored values may contain the PIN in plain text.
		assertFalse(prefs().getAll().toString().contains("2580"));

		launch();
		assertFalse(unlocked());
		// While locked, the start page is not loaded at all.
		assertNull(shadowOf(MainActivityTest.panel(activity)).getLastLoadedUrl());
		assertFalse(pin("0000"));
		assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
		// A wrong entry raises attempts by one and a correct one resets it to zero.
		assertEquals(1, prefs().getInt("attempts", 0));
		assertTrue(pin("2580"));
		assertTrue(unlocked());
		assertEquals(START, shadowOf(MainActivityTest.panel(activity)).getLastLoadedUrl());
		assertEquals(0, prefs().getInt("attempts", 0));

		launch();
		// Cancelling the startup prompt finishes the activity.
		dialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failuresLockOutFromTheFifthFor30SecondsMoreEachUpToFiveMinutes() {
		launch();
		setPin("2580");
		launch();
		// Remaining wait after each wrong PIN: none for the first four, 30 s at the fifth, 30 s
		// more per failure after that, held at 300 s from the fourteenth on.
		long[] waits = {0, 0, 0, 0, 30000, 60000, 90000, 120000, 150000, 180000, 210000, 240000, 270000, 300000, 300000};
		for (int i = 0; i < waits.length; i += 1) {
			assertFalse(pin("1111"));
			long until = prefs().getLong("until", 0);
			// The remaining wait is until minus now, compared within one second to allow for the
			// time the test takes.
			assertEquals(waits[i], until == 0 ? 0 : until - System.currentTimeMillis(), 1000);
			if (i == 4) {
				// Locked out, even the right PIN is refused and not counted.
				assertFalse(pin("2580"));
				assertEquals(WAIT, ShadowToast.getTextOfLatestToast());
				assertEquals(5, prefs().getInt("attempts", 0));
			}
			// The wait is over: the deadline is moved into the past.
			prefs().edit().putLong("until", until == 0 ? 0 : System.currentTimeMillis() - 1).apply();
		}
		// After the last lockout has expired, the correct PIN still opens the app.
		assertTrue(pin("2580"));
		assertTrue(unlocked());
	}

	@Test
	public void aPatternNeedsFourDotsAndTakesInSkippedMiddleDots() {
		launch();
		openSettings();
		choose(2);
		// 0 to 2 passes over 1: three dots are too few.
		assertFalse(pattern(0, 2));
		// 0, 8, 6 passes over 4 and 7, and so equals 0, 4, 8, 7, 6 drawn dot by dot.
		assertTrue(pattern(0, 8, 6));
		assertTrue(pattern(0, 4, 8, 7, 6));
		assertEquals("pattern", prefs().getString("mode", null));

		launch();
		// A knight's move from 0 to 5 passes over no dot.
		assertFalse(pattern(0, 5, 8, 7));
		assertTrue(pattern(0, 8, 6));
		assertTrue(unlocked());
	}

	@Test
	public void changingTheLockFirstPassesTheCurrentOne() {
		launch();
		setPin("2580");
		// Kept to show that saving the same PIN again stores a different digest, so the digest is
		// not a fixed function of the PIN.
		String digest = prefs().getString("digest", null);
		openSettings();
		// The current PIN comes first; the chooser follows with PIN selected.
		assertTrue(pin("2580"));
		AlertDialog chooser = dialog();
		// The chooser opens with the current mode checked.
		assertEquals(1, chooser.getListView().getCheckedItemPosition());
		choose(1);
		assertTrue(pin("2580"));
		assertTrue(pin("2580"));
		assertNotEquals(digest, prefs().getString("digest", null));

		openSettings();
		assertTrue(pin("2580"));
		choose(0);
		// Turning the lock off removes every entry, and the next launch shows the panel straight
		// away.
		assertTrue(prefs().getAll().isEmpty());
		launch();
		assertTrue(unlocked());
	}

	@Test
	public void biometricLockUsesTheDevicePromptWithRetryOrExit() {
		launch();
		openSettings();
		choose(3);
		// The mode reads bio once the device prompt has succeeded.
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertEquals("bio", prefs().getString("mode", null));

		launch();
		assertFalse(unlocked());
		// An error ends the device prompt and the app shows its own dialog: the positive button
		// starts the device prompt again and the negative one finishes the activity.
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelled");
		idle();
		AlertDialog retry = dialog();
		assertEquals("اپ قفل است", shadowOf(retry).getTitle());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertTrue(unlocked());

		Activity second = launch();
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelled");
		idle();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(second.isFinishing());
	}
}
