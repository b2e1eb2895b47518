/*
 * Maps the single path /fitx-update.apk onto one file in the app-specific external files directory
 * and answers reads and metadata queries for it. Any other path, any mode other than plain read,
 * and every insert, delete or update throw.
 */
package ir.selvotix.coach;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the downloaded update APK read-only through a content:// URI.
public final class UpdateFileProvider extends ContentProvider {
	@Override public boolean onCreate() { return true; }

	private File file(Uri uri) {
		// Exact path match, so no other name or directory is reachable through the URI.
		if (!"/fitx-update.apk".equals(uri.getPath())) throw new IllegalArgumentException("Unknown file");
		File directory = getContext().getExternalFilesDir(null);
		// Thrown when the external files directory is unavailable, e.g. storage unmounted.
		if (directory == null) throw new IllegalStateException("File storage unavailable");
		return new File(directory, "fitx-update.apk");
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode but plain r, including rw, is refused.
		if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		File target = file(uri);
		// A null projection means the two standard openable columns; unrecognised column names
		// stay null in the row.
		if (projection == null) projection = new String[]{"_display_name", "_size"};
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i += 1) {
			if ("_display_name".equals(projection[i])) values[i] = target.getName();
			// File.length gives 0 for a missing file, so the query still returns a row.
			if ("_size".equals(projection[i])) values[i] = target.length();
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(values);
		return cursor;
	}

	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
