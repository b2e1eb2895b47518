/*
 * Drives the update flow under Robolectric: each test builds MainActivity, creates an AppUpdate
 * for installed version 6 and resumes it, then calls download, fakes the download manager's
 * completion with finish, and reads what was started with awaitStarted. The state the tests share
 * is the "fitx-update" preferences, whose "download" entry holds the request id, the update file
 * in the app's external files directory, and the shadow download manager's request list; cleared
 * checks that all three are empty. The tests cover the permission-then-installer path, which
 * versions and hashes start a download, the rejection of a bad or failed file, and the provider
 * that serves the file.
 */
package ir.selvotix.coach;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * Bytes written as the downloaded archive; its SHA-256 is the hash the tests pass as expected,
	 * so passing any other hash makes the check fail.
	 */
	private static final byte[] APK = "an archive of version 7".getBytes(StandardCharsets.UTF_8);
	/**
	 * Content URI the installer intent must carry; the tests also read the file back through it
	 * from the provider.
	 */
	private static final Uri SERVED = Uri.parse("content://ir.selvotix.coach.update/fitx-update.apk");

	private MainActivity activity;
	private ShadowDownloadManager downloads;
	private File file;
	private AppUpdate update;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		downloads = shadowOf(activity.getSystemService(DownloadManager.class));
		file = new File(activity.getExternalFilesDir(null), AppUpdate.FILE);
		// 6 is the installed version, so below download(6, ...) is refused while version 7 is
		// accepted.
		update = new AppUpdate(activity, 6);
		// Each test starts with the update resumed; the first test pauses it before delivering the
		// settings result and resumes it afterwards.
		update.resume();
	}

	/**
	 * Lower-case hex of the SHA-256 digest, two digits per byte through %02x, so the 32 digest
	 * bytes give 64 characters; the upper-cased form of this string is refused by download.
	 */
	private static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
		return hex.toString();
	}

	private long id() {
		// -1 means no download is recorded; downloads.getRequest is only called with this id after
		// download has stored one.
		return activity.getSharedPreferences("fitx-update", Context.MODE_PRIVATE).getLong("download", -1L);
	}

	/**
	 * True only when the preferences hold no entry at all, the update file is gone and the shadow
	 * manager has no request left, so a leftover id, file or request each makes it false.
	 */
	private boolean cleared() {
		return activity.getSharedPreferences("fitx-update", Context.MODE_PRIVATE).getAll().isEmpty() &&
			!file.exists() && downloads.getRequestCount() == 0;
	}

	/** The download manager finishes with this file, which the package manager reads as package at version. */
	private void finish(int status, String packageName, int version) throws Exception {
		// The file is written before the status changes so it is present when the completion is
		// handled; the archive info below is keyed by its absolute path.
		Files.write(file.toPath(), APK);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// This is the version the check compares with the requested one; passing 8 while 7 was
		// requested makes it mismatch.
		info.setLongVersionCode(version);
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), info);
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(downloads.getRequest(id()))).setStatus(status);
		// Advancing the main looper by a second lets the completion be noticed; the check then
		// answers from a worker thread, so callers go on to awaitStarted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main thread until the check on the worker thread has answered. */
	private ShadowActivity.IntentForResult awaitStarted() throws Exception {
		// Up to 1000 polls with 5 ms sleeps, about five seconds, because each idle only runs work
		// that has already been posted to the main looper from the worker thread.
		for (int i = 0; i < 1000; i += 1) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			// A rejected file starts nothing and clears everything, so cleared ends the wait with
			// a null result, which the bad-file test asserts.
			if (started != null || cleared()) return started;
			Thread.sleep(5);
		}
		fail("the check never answered");
		return null;
	}

	@Test
	public void aCheckedDownloadAsksForInstallPermissionThenOpensTheInstaller() throws Exception {
		// With a hash that matches APK, the request id is stored and the request URL carries the
		// version as its v parameter.
		update.download(7, sha256(APK));
		DownloadManager.Request request = downloads.getRequest(id());
		assertEquals(Uri.parse("https://downloads.example/apps/fitx-athlete.apk?v=7"),
			((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getUri());
		finish(DownloadManager.STATUS_SUCCESSFUL, "ir.selvotix.coach", 7);

		// Install permission is not yet held, so the first activity started is the unknown-sources
		// settings screen for this package, asked for with INSTALL_SETTINGS.
		ShadowActivity.IntentForResult settings = awaitStarted();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertEquals("package:ir.selvotix.coach", settings.intent.getDataString());
		assertEquals(AppUpdate.INSTALL_SETTINGS, settings.requestCode);

		// The permission is granted before the settings result arrives so that handling it finds
		// the permission held and goes on to the installer.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		update.pause();
		update.result(AppUpdate.INSTALL_SETTINGS, Activity.RESULT_OK);
		update.resume();
		ShadowActivity.IntentForResult install = awaitStarted();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
		assertEquals(SERVED, install.intent.getData());
		// The installer needs the read grant to open the content URI, and EXTRA_RETURN_RESULT
		// makes it report back, which arrives here as result with INSTALL_APK.
		assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(install.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
		assertEquals(AppUpdate.INSTALL_APK, install.requestCode);
		try (InputStream served = activity.getContentResolver().openInputStream(SERVED)) {
			assertArrayEquals(APK, served.readAllBytes());
		}

		// A cancelled install still drops the record, the file and the request.
		update.result(AppUpdate.INSTALL_APK, Activity.RESULT_CANCELED);
		assertTrue(cleared());
	}

	@Test
	public void onlyNewerVersionsWithAWellFormedHashAreDownloadedOnce() throws Exception {
		// The installed version 6, an upper-case hash and a null hash are all refused before any
		// request is made.
		update.download(6, sha256(APK));
		update.download(7, sha256(APK).toUpperCase());
		update.download(7, null);
		assertEquals(0, downloads.getRequestCount());
		update.download(7, sha256(APK));
		long first = id();
		// Asking again for the same version keeps the first request id and adds no second request.
		update.download(7, sha256(APK));
		assertEquals(first, id());
		assertEquals(1, downloads.getRequestCount());

		// Once version 7 is installed, its record and file are dropped.
		Files.write(file.toPath(), APK);
		// Constructing with installed version 7 alone clears the stale record and file; no resume
		// is needed for that.
		new AppUpdate(activity, 7);
		assertTrue(cleared());
	}

	@Test
	public void aFileOfTheWrongHashPackageOrVersionOrAFailedDownloadIsCleared() throws Exception {
		// Each row is the expected hash, the package read from the archive and the version read
		// from it; each row breaks exactly one of the three checks.
		String[][] cases = {{sha256("other".getBytes(StandardCharsets.UTF_8)), "ir.selvotix.coach", "7"},
			{sha256(APK), "ir.selvotix.other", "7"}, {sha256(APK), "ir.selvotix.coach", "8"}};
		for (String[] bad : cases) {
			update.download(7, bad[0]);
			finish(DownloadManager.STATUS_SUCCESSFUL, bad[1], Integer.parseInt(bad[2]));
			// The message names the failing row; null means nothing was started.
			assertNull(bad[1] + " " + bad[2], awaitStarted());
			assertTrue(cleared());
			// Each rejected file ends with this toast, while the failed download below expects a
			// different text.
			assertEquals("فایل به‌روزرسانی معتبر نبود. دوباره دانلود کنید.", ShadowToast.getTextOfLatestToast());
		}
		update.download(7, sha256(APK));
		// A failed download status clears everything and starts nothing.
		finish(DownloadManager.STATUS_FAILED, "ir.selvotix.coach", 7);
		assertTrue(cleared());
		assertEquals("دانلود نسخهٔ جدید ناموفق بود. دوباره تلاش کنید.", ShadowToast.getTextOfLatestToast());

		// Coming back from settings without the permission abandons the update.
		update.download(7, sha256(APK));
		finish(DownloadManager.STATUS_SUCCESSFUL, "ir.selvotix.coach", 7);
		assertEquals(AppUpdate.INSTALL_SETTINGS, awaitStarted().requestCode);
		update.result(AppUpdate.INSTALL_SETTINGS, Activity.RESULT_CANCELED);
		assertTrue(cleared());
	}

	@Test
	public void theProviderServesOnlyTheUpdateFileReadOnly() throws Exception {
		// The provider reports the size of the file as written, so the file must exist before the
		// query.
		Files.write(file.toPath(), APK);
		ContentResolver resolver = activity.getContentResolver();
		try (Cursor cursor = resolver.query(SERVED, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(AppUpdate.FILE, cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
			assertEquals(APK.length, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
		}
		assertEquals("application/vnd.android.package-archive", resolver.getType(SERVED));
		// Write modes fail with FileNotFoundException, while any path other than the update file
		// throws IllegalArgumentException.
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(SERVED));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(SERVED, "rw"));
		Uri other = Uri.parse("content://ir.selvotix.coach.update/other.apk");
		assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
		// All three mutating calls are unsupported.
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(SERVED, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(SERVED, null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(SERVED, new ContentValues(), null, null));
	}
}
