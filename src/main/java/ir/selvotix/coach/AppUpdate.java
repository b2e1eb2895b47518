/*
 * Downloads a newer APK through DownloadManager, checks it, and hands it to the system installer.
 * The download id, target version code and expected SHA-256 are kept in private preferences, so
 * the work survives activity restarts. download enqueues and records the request. resume and
 * checkDownload then poll its status once a second on the main thread while the activity is
 * resumed. A finished file is hashed and parsed on a worker thread, and only a match reaches
 * install. clear is the single reset path for every failure, rejection or stale record, and result
 * must receive the activity's results for the two request codes.
 */
package ir.selvotix.coach;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

final class AppUpdate {
    /**
     * Request codes passed to startActivityForResult; the host activity hands them back through
     * result.
     */
    static final int INSTALL_SETTINGS = 12;
    static final int INSTALL_APK = 13;
    /**
     * Fixed file name in the app's external files directory, used by the download destination,
     * verify, the installer URI and clear.
     */
    static final String FILE = "fitx-update.apk";

    private final Activity activity;
    private final DownloadManager downloads;
    private final SharedPreferences state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending poll.
     */
    private final Runnable poll = this::checkDownload;
    private final int installedCode;
    /**
     * True only between resume and pause; polling and installing happen only while it is set.
     */
    private boolean resumed;
    /**
     * True while a worker thread verifies the file; it blocks re-entry into checkDownload and new
     * downloads.
     */
    private boolean checking;
    /**
     * Set once the unknown-sources settings screen has been launched, and reset only by clear.
     */
    private boolean permissionOpened;

    AppUpdate(Activity activity, int installedCode) {
        this.activity = activity;
        this.installedCode = installedCode;
        downloads = activity.getSystemService(DownloadManager.class);
        state = activity.getSharedPreferences("fitx-update", Context.MODE_PRIVATE);
        // A stored version at or below the running one means that update is installed or stale, so
        // its record and file are dropped. For example, stored 41 with installed 41 is cleared,
        // while stored 42 is kept.
        if (state.getInt("version", 0) <= installedCode) clear();
    }

    void download(int code, String hash) {
        // Silently ignores versions that are not newer and hashes that are not 64 lowercase hex
        // characters, the form verify produces.
        if (code <= installedCode || hash == null || !hash.matches("[a-f0-9]{64}")) return;
        long previous = state.getLong("download", -1L);
        // If the same version and hash are already tracked, this only rechecks the status instead
        // of enqueueing a second download.
        if (previous >= 0 && state.getInt("version", 0) == code && hash.equals(state.getString("hash", ""))) {
            checkDownload();
            return;
        }
        // While a verification is running, a different request is dropped, because clear would
        // delete the file being hashed.
        if (checking) return;
        // Removes the previous download entry and any file at the fixed destination before the new
        // request targets it.
        clear();
        try {
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse("https://downloads.example/apps/fitx-athlete.apk?v=" + code));
            request.setTitle("به‌روزرسانی فیتکس");
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalFilesDir(activity, null, FILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            long id = downloads.enqueue(request);
            // Stored only after enqueue succeeds; checkDownload and the constructor read these
            // keys back.
            state.edit().putLong("download", id).putInt("version", code).putString("hash", hash).apply();
            toast("دانلود نسخهٔ جدید در پس‌زمینه شروع شد.");
            checkDownload();
        } catch (RuntimeException error) {
            clear();
            toast("شروع دانلود ممکن نشد. دوباره تلاش کنید.");
        }
    }

    void resume() {
        resumed = true;
        checkDownload();
    }

    void pause() {
        resumed = false;
        // Stops the one-second poll; checkDownload also refuses to run until resume sets the flag
        // again.
        handler.removeCallbacks(poll);
    }

    void result(int request, int code) {
        // Returning from settings without the install permission abandons the update. If
        // permission was granted, the next resume reaches install again through checkDownload.
        if (request == INSTALL_SETTINGS && !activity.getPackageManager().canRequestPackageInstalls()) {
            clear();
            toast("برای نصب به‌روزرسانی، مجوز نصب از فیتکس را فعال کنید.");
        }
        // A cancelled or failed install discards the file so it is not offered again. On success
        // the record stays until the constructor sees the installed version catch up.
        if (request == INSTALL_APK && code != Activity.RESULT_OK) clear();
    }

    private void checkDownload() {
        // Cancels any queued poll first, so overlapping calls never run two polling loops.
        handler.removeCallbacks(poll);
        long id = state.getLong("download", -1L);
        if (!resumed || checking || id < 0) return;
        // After sending the user to settings, this waits for the grant instead of relaunching the
        // screen on every resume.
        if (permissionOpened && !activity.getPackageManager().canRequestPackageInstalls()) return;
        int status;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            // A missing row or a query exception counts as a failed download.
            status = cursor != null && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
        } catch (RuntimeException error) {
            status = DownloadManager.STATUS_FAILED;
        }
        if (status == DownloadManager.STATUS_FAILED) {
            clear();
            toast("دانلود نسخهٔ جدید ناموفق بود. دوباره تلاش کنید.");
            return;
        }
        // Pending, running and paused downloads are polled again after one second.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            handler.postDelayed(poll, 1000L);
            return;
        }
        int code = state.getInt("version", 0);
        String hash = state.getString("hash", "");
        // Snapshots the code and hash before hashing moves off the main thread.
        checking = true;
        new Thread(() -> {
            boolean valid = verify(code, hash);
            handler.post(() -> {
                checking = false;
                // A clear or a new download during verification changes the stored id, so this
                // stale result is discarded.
                if (id != state.getLong("download", -1L)) return;
                // Installs only if the activity is still resumed and alive; otherwise the next
                // resume repeats the check.
                if (!valid) {
                    clear();
                    toast("فایل به‌روزرسانی معتبر نبود. دوباره دانلود کنید.");
                } else if (resumed && !activity.isFinishing() && !activity.isDestroyed()) install();
            });
        }, "fitx-update-check").start();
    }

    /**
     * Runs on the worker thread; a missing directory, an unreadable file or a parse error all
     * yield false.
     */
    private boolean verify(int code, String hash) {
        File directory = activity.getExternalFilesDir(null);
        if (directory == null) return false;
        File file = new File(directory, FILE);
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // The 0x0F mask removes sign extension, so byte 0xAB becomes 'a' then 'b'.
                // forDigit emits lowercase, matching the format download accepts.
                actual.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                actual.append(Character.forDigit(value & 0x0F, 16));
            }
            if (!hash.contentEquals(actual)) return false;
            // After the hash matches, the archive must declare this app's package and exactly the
            // expected version code, which must still be above the installed one.
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (info == null) return false;
            // getLongVersionCode exists from API 28; older releases only have the int versionCode.
            long actualCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            return activity.getPackageName().equals(info.packageName)
                    && code == actualCode && code > installedCode;
        } catch (Exception error) {
            return false;
        }
    }

    private void install() {
        try {
            // Without permission to install unknown apps, this opens the permission page for this
            // package and stops; result handles the return.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                permissionOpened = true;
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_SETTINGS);
                return;
            }
            // The installer receives a content URI under the package name plus .update, with read
            // permission granted, rather than a file path.
            Uri apk = Uri.parse("content://" + activity.getPackageName() + ".update/" + FILE);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, apk);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // EXTRA_RETURN_RESULT makes the installer report its outcome, which result receives as
            // INSTALL_APK.
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(install, INSTALL_APK);
        } catch (RuntimeException error) {
            clear();
            toast("نصاب اندروید باز نشد. دوباره تلاش کنید.");
        }
    }

    private void clear() {
        // The id is read before the preferences are cleared, since clearing would lose the id
        // needed to remove the DownloadManager entry.
        long id = state.getLong("download", -1L);
        state.edit().clear().apply();
        permissionOpened = false;
        if (id >= 0) {
            // Removal failures are ignored, so clearing always goes on to delete the file.
            try { downloads.remove(id); } catch (RuntimeException ignored) {}
        }
        File directory = activity.getExternalFilesDir(null);
        if (directory != null) new File(directory, FILE).delete();
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
