/*
 * Content provider that lets other apps read, but not change, the files in the cache's reports
 * folder. file() maps a URI of one path segment to a file there and rejects other shapes. openFile
 * and query build on file(), getType looks only at the name, and insert, delete and update always
 * throw.
 */
package pl.dalnozo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of cacheDir/reports read-only as content://pl.dalnozo.app.admin.reports/<name>,
 * for the apps that InspectionBridge and the diagnostic archive share them with.
 */
public final class ReportsProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name must begin with a letter or digit, and may then hold only letters, digits,
        // dots, underscores and hyphens. Example: /a.pdf passes, while /x/a.pdf (two segments) and
        // /.a (leading dot) fail.
        if (name == null || !name.matches("[a-zA-Z0-9][a-zA-Z0-9._-]*") || uri.getPathSegments().size() != 1) throw new FileNotFoundException(String.valueOf(uri));
        File file = new File(new File(getContext().getCacheDir(), "reports"), name);
        // A missing file and a directory of that name both give FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", throws.
        if (!mode.equals("r")) throw new SecurityException("Tylko do odczytu.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String name = String.valueOf(uri.getLastPathSegment());
        // Picked from the name's ending alone, without checking that the file exists; any other
        // ending gives octet-stream.
        return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".json") ? "application/json" : name.endsWith(".zip") ? "application/zip"
            : name.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file;
        // A bad name or a missing file gives a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException missing) { return null; }
        // Without a projection, the display name and the size are returned. A requested column
        // other than those two gets null.
        String[] columns = projection == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : projection;
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? file.getName() : columns[index].equals(OpenableColumns.SIZE) ? file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
