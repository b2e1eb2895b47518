/*
 * Gates entry to the activity behind one of four modes kept in private preferences: off, a
 * four-digit PIN, a drawn pattern, or the device's biometric prompt. unlock runs the caller's
 * action at once when the lock is off, otherwise only after verify succeeds, and finishes the
 * activity on denial. settings lets the user pick a mode, but first verifies the current lock. PIN
 * and pattern are stored only as a salted PBKDF2 digest, and wrong entries feed an attempt counter
 * that imposes growing lockouts. Every flow is a callback chain of dialogs on the UI thread, with
 * patterns drawn on a 3×3 grid view and encoded as node digits.
 */
package ir.selvotix.coach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class DeviceLock {
    private final Activity activity;
    private final SharedPreferences prefs;

    DeviceLock(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("device-lock", Context.MODE_PRIVATE);
    }

    /**
     * Absent preferences mean off, which is why clearing them switches the lock off.
     */
    private String mode() { return prefs.getString("mode", "off"); }
    private void say(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }

    void settings() {
        String current = mode();
        // Preselects the stored mode; any value other than off, pin or pattern is shown as the
        // biometric choice, index 3.
        Runnable choose = () -> new AlertDialog.Builder(activity).setTitle("قفل ورود به اپ")
                .setSingleChoiceItems(new String[]{"خاموش", "رمز چهار رقمی", "الگو", "اثر انگشت"},
                        current.equals("off") ? 0 : current.equals("pin") ? 1 : current.equals("pattern") ? 2 : 3,
                        (dialog, which) -> {
                    dialog.dismiss();
                    // Clearing every key turns the lock off and also drops the salt, the digest
                    // and any failed-attempt lockout.
                    if (which == 0) prefs.edit().clear().apply();
                    if (which == 1) setup("pin");
                    if (which == 2) setup("pattern");
                    // Biometric mode is saved only after the device confirms the user, and it has
                    // no secret value to digest.
                    if (which == 3) biometric(() -> save("bio", ""), () -> say("احراز هویت دستگاه انجام نشد."));
                }).setNegativeButton("انصراف", null).show();
        // An existing lock must be passed before it can be changed. With retry false, a single
        // biometric failure simply abandons the change.
        if (current.equals("off")) choose.run(); else verify(choose, () -> {}, false);
    }

    void unlock(Runnable accepted) {
        // Denial finishes the activity, so the app cannot be used without passing the lock.
        if (mode().equals("off")) accepted.run();
        else verify(accepted, activity::finish, true);
    }

    private void verify(Runnable accepted, Runnable denied, boolean retry) {
        // In biometric mode with retry, a failure offers another attempt or exit, and cancelling
        // that dialog also exits. Without retry, a failure goes straight to denied.
        if (mode().equals("bio")) biometric(accepted, () -> {
            if (!retry || activity.isFinishing()) { denied.run(); return; }
            new AlertDialog.Builder(activity).setTitle("اپ قفل است").setMessage("برای ورود، احراز هویت دستگاه را دوباره انجام دهید.")
                    .setPositiveButton("تلاش دوباره", (dialog, which) -> verify(accepted, denied, true))
                    .setNegativeButton("خروج", (dialog, which) -> denied.run()).setOnCancelListener(dialog -> denied.run()).show();
        });
        else prompt(mode(), "باز کردن قفل فیتکس", denied, given -> {
            // The reply returns true to close the prompt and false to clear the input and keep it
            // open. During a lockout even a correct entry is refused, and the counter is not
            // increased.
            long blockedUntil = prefs.getLong("until", 0);
            if (System.currentTimeMillis() < blockedUntil) { say("کمی صبر کنید و دوباره امتحان کنید."); return false; }
            String expected = prefs.getString("digest", ""), salt = prefs.getString("salt", "");
            // The entry is hashed with the stored salt and compared as Base64 text with
            // MessageDigest.isEqual; a mode with no stored digest never matches.
            if (!expected.isEmpty() && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    digest(given, salt).getBytes(StandardCharsets.UTF_8))) {
                // A correct entry clears the failure count and lockout before running accepted.
                prefs.edit().remove("attempts").remove("until").apply(); accepted.run(); return true;
            }
            int attempts = prefs.getInt("attempts", 0) + 1;
            SharedPreferences.Editor edit = prefs.edit().putInt("attempts", attempts);
            long until = 0L;
            // From the fifth failure on, lock out for 30 s more per attempt, up to 5 minutes.
            if (attempts >= 5) until = System.currentTimeMillis() + Math.min(300000L, (attempts - 4) * 30000L);
            // Below five failures, until is written as 0, so no wait applies. The fifth failure
            // waits 30 s, the sixth 60 s, and from the fourteenth on the wait stays at 300 s. The
            // count resets only on success or when a new lock is saved or cleared.
            edit.putLong("until", until).apply(); say("رمز یا الگو درست نیست."); return false;
        });
    }

    private void biometric(Runnable success, Runnable failure) {
        // The platform BiometricPrompt exists only from API 28, so older devices always take the
        // failure path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { failure.run(); return; }
        // The negative button needs a listener but does nothing itself. Pressing it ends
        // authentication with an error, which reaches onAuthenticationError.
        new BiometricPrompt.Builder(activity).setTitle("ورود به فیتکس").setSubtitle("از روش بیومتریک دستگاه استفاده کنید")
                .setNegativeButton("انصراف", activity.getMainExecutor(), (dialog, which) -> {}).build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { success.run(); }
                    // Only errors end the prompt with failure; a single unrecognised attempt
                    // leaves the prompt open for another try.
                    @Override public void onAuthenticationError(int code, CharSequence message) { failure.run(); }
                });
    }

    private void setup(String mode) {
        prompt(mode, mode.equals("pin") ? "رمز چهار رقمی تازه" : "الگوی تازه", () -> {}, first -> {
            // A PIN must be exactly four digits. A pattern needs at least four nodes, since each
            // node adds one character to the value.
            if (mode.equals("pin") ? !first.matches("[0-9]{4}") : first.length() < 4) {
                say(mode.equals("pin") ? "چهار رقم وارد کنید." : "حداقل چهار نقطه را به هم وصل کنید."); return false;
            }
            // The confirmation prompt is posted so that it opens after this callback returns true
            // and the first dialog has dismissed.
            activity.getWindow().getDecorView().post(() -> prompt(mode, "تکرار برای تأیید", () -> {}, second -> {
                if (!first.equals(second)) { say("با مقدار اول یکسان نیست."); return false; }
                // The lock is saved only when both entries match; aborting either prompt leaves
                // the previous lock untouched.
                save(mode, second); return true;
            }));
            return true;
        });
    }

    private void save(String mode, String value) {
        // A fresh 16-byte random salt is made on every save, so the same PIN stores a different
        // digest each time.
        byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt); String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        // Clearing first drops old attempt counts and lockouts along with the previous mode.
        prefs.edit().clear().putString("mode", mode).putString("salt", saltText).putString("digest", mode.equals("bio") ? "" : digest(value, saltText)).apply();
        say("قفل اپ فعال شد.");
    }

    private static String digest(String value, String salt) {
        try {
            // PBKDF2 with HMAC-SHA256, 120000 iterations and a 256-bit key, returned as unwrapped
            // Base64 to match how the salt is stored.
            PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 120000, 256);
            // clearPassword in finally wipes the spec's copy of the entered characters even when
            // derivation throws.
            try {
                return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                        .generateSecret(spec).getEncoded(), Base64.NO_WRAP);
            } finally { spec.clearPassword(); }
        } catch (GeneralSecurityException error) { throw new IllegalStateException(error); }
    }

    /**
     * Returning true closes the prompt; returning false keeps it open with the input cleared.
     */
    private interface Reply { boolean accept(String value); }

    private void prompt(String mode, String title, Runnable abort, Reply reply) {
        boolean pin = mode.equals("pin");
        // Exactly one of digits and pattern is created; every mode other than pin uses the pattern
        // grid.
        EditText digits = pin ? new EditText(activity) : null;
        Pattern pattern = pin ? null : new Pattern(activity);
        if (pin) {
            // A numeric password field limited to four characters and kept left-to-right even
            // inside right-to-left layouts.
            digits.setSingleLine(true); digits.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            digits.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); digits.setHint("••••");
            digits.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // The positive button gets no listener here, because the default one would always dismiss
        // the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(pin ? digits : pattern)
                .setPositiveButton("تأیید", null).setNegativeButton("انصراف", (item, which) -> abort.run())
                .setOnCancelListener(item -> abort.run()).create();
        dialog.show();
        // The real listener is attached after show, once getButton returns the button, so a
        // rejected entry keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(item -> {
            if (reply.accept(pin ? digits.getText().toString() : pattern.value())) dialog.dismiss();
            else if (pin) digits.setText(""); else pattern.reset();
        });
    }

    /**
     * A 3×3 dot grid. nodes holds the touched indices 0 to 8, numbered row by row, in the order
     * they were touched.
     */
    private static final class Pattern extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArrayList<Integer> nodes = new ArrayList<>();

        Pattern(Activity activity) { super(activity); setContentDescription("شبکه نه نقطه‌ای الگو"); }
        @Override protected void onMeasure(int width, int height) {
            // Takes the full offered width and a fixed height of 240 density-independent pixels.
            setMeasuredDimension(MeasureSpec.getSize(width), (int) (240 * getResources().getDisplayMetrics().density));
        }
        /**
         * Dots sit at a quarter, a half and three quarters of the width and height. Index 5 is
         * column 2, row 1, so x is 3/4 of the width and y is 1/2 of the height.
         */
        private float x(int i) { return getWidth() * (i % 3 + 1) / 4f; }
        private float y(int i) { return getHeight() * (i / 3 + 1) / 4f; }
        void reset() { nodes.clear(); invalidate(); }
        /**
         * Joins the indices as digits, so nodes 0, 4 and 8 give 048.
         */
        String value() { StringBuilder value = new StringBuilder(); for (int node : nodes) value.append(node); return value.toString(); }
        @Override protected void onDraw(Canvas canvas) {
            paint.setStrokeWidth(5); paint.setColor(0xFF087C6C);
            // Connecting lines are drawn first so the dots paint over their ends.
            for (int i = 1; i < nodes.size(); i++) canvas.drawLine(x(nodes.get(i - 1)), y(nodes.get(i - 1)),
                    x(nodes.get(i)), y(nodes.get(i)), paint);
            for (int i = 0; i < 9; i++) {
                paint.setColor(nodes.contains(i) ? 0xFF087C6C : 0xFF777777);
                canvas.drawCircle(x(i), y(i), 10, paint);
            }
        }
        private void hit(float nx, float ny) {
            // A touch selects the first unvisited dot within a tenth of the view height, so at
            // most one dot is added per point.
            float range = getHeight() / 10f;
            for (int i = 0; i < 9; i++) {
                if (nodes.contains(i) || Math.hypot(nx - x(i), ny - y(i)) >= range) continue;
                if (!nodes.isEmpty()) {
                    // Add the skipped middle node when a stroke jumps over it.
                    int last = nodes.get(nodes.size() - 1), dx = i % 3 - last % 3, dy = i / 3 - last / 3, between = (last + i) / 2;
                    // When both offsets are even, the middle grid point lies between the two dots.
                    // From 0 to 8 the offsets are 2 and 2 and between is 4, while 0 to 5 has dy of
                    // 1 and adds nothing.
                    if (dx % 2 == 0 && dy % 2 == 0 && !nodes.contains(between)) nodes.add(between);
                }
                nodes.add(i); invalidate(); return;
            }
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // A new touch starts a fresh pattern.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) reset();
            // Historical points batched into this event are checked too, so a fast stroke does not
            // skip dots.
            for (int i = 0; i < event.getHistorySize(); i++) hit(event.getHistoricalX(i), event.getHistoricalY(i));
            hit(event.getX(), event.getY());
            // Lift-off reports a click for accessibility.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
            // A cancelled gesture discards the pattern, and returning true keeps the view
            // receiving the rest of the gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) reset(); return true;
        }
        /**
         * Overridden so the click reported on lift-off goes through the standard handling and is
         * consumed.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
