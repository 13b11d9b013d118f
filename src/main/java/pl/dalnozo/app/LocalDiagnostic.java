/*
 * Builds a zip file of local diagnostic data for the signed-in employee in the app's cache
 * "reports" directory and returns it. create opens the local "time.db" read-only and writes each
 * listed table as a ".jsonl" entry through exportTable, which checks first that the table exists.
 * It then writes a JSON summary with per-table row counts and a plain-text note. A file left
 * unfinished by any failure is deleted.
 */
package pl.dalnozo.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class LocalDiagnostic {
    /**
     * Writes one zip entry holding the whole string as UTF-8; the entry is closed before the next
     * one is started.
     */
    private static void text(ZipOutputStream zip, String name, String value) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Looks the name up in sqlite_master as a bound parameter; true when at least one table row
     * matches.
     */
    private static boolean exists(SQLiteDatabase db, String name) {
        try (Cursor cursor = db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{name})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Always adds a "<table>.jsonl" entry, left empty with a count of 0 when the table is absent.
     * Each row becomes one JSON object per line, keyed by column name. The return value is the
     * number of rows written. The table name goes into the SQL text, so only the fixed names from
     * create are passed here.
     */
    private static long exportTable(SQLiteDatabase db, ZipOutputStream zip, String table,
        String accountScope) throws Exception {
        long written = 0;
        zip.putNextEntry(new ZipEntry(table + ".jsonl"));
        if (exists(db, table)) {
            // Example: table "operation_outbox" with scope "srv|42" gives "SELECT * FROM
            // operation_outbox WHERE scope=?" bound to "srv|42"; a null scope selects every row.
            String sql = "SELECT * FROM " + table + (accountScope == null ? "" : " WHERE scope=?");
            try (Cursor cursor = db.rawQuery(sql, accountScope == null ? null : new String[]{accountScope})) {
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int column = 0; column < cursor.getColumnCount(); column += 1) {
                        String name = cursor.getColumnName(column);
                        switch (cursor.getType(column)) {
                            case Cursor.FIELD_TYPE_NULL -> row.put(name, JSONObject.NULL);
                            case Cursor.FIELD_TYPE_INTEGER -> row.put(name, cursor.getLong(column));
                            case Cursor.FIELD_TYPE_FLOAT -> row.put(name, cursor.getDouble(column));
                            case Cursor.FIELD_TYPE_STRING -> row.put(name, cursor.getString(column));
                            // Any other column type, such as a blob, throws and aborts the whole
                            // export, which deletes the partial file.
                            default -> throw new IOException("Nieoczekiwane dane w archiwum.");
                        }
                    }
                    zip.write((row + "\n").getBytes(StandardCharsets.UTF_8));
                    written += 1;
                }
            }
        }
        zip.closeEntry();
        return written;
    }

    public static File create(Store store) throws Exception {
        // Holds the store's monitor for the whole export, so create calls on the same store run
        // one at a time.
        synchronized (store) {
            JSONObject user = store.user();
            // Export is refused for roles other than "employee", before any file is touched.
            if (!user.optString("role").equals("employee")) {
                throw new Exception("Eksport wykonaj na koncie pracownika.");
            }
            File database = store.context().getDatabasePath("time.db");
            if (!database.isFile()) throw new Exception("Brak lokalnej bazy do odczytu.");
            File directory = new File(store.context().getCacheDir(), "reports");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Nie można utworzyć pliku diagnostycznego.");
            }
            // A random UUID in the name keeps repeated exports from overwriting each other.
            File output = new File(directory, "firmotakt-diagnostyka-" + UUID.randomUUID() + ".zip");
            // Set only after the zip is finished; the finally block runs after both resources are
            // closed and deletes the file if any step threw.
            boolean complete = false;
            // Read-only, and NO_LOCALIZED_COLLATORS skips locale collator setup, so opening does
            // not try to write to the database.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(),
                null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
                JSONObject counts = new JSONObject();
                // These three tables are exported whole, with no account filter.
                for (String table : new String[]{"events", "events_archive", "recovery_queue"}) {
                    counts.put(table, exportTable(db, zip, table, null));
                }
                // Rows are matched on "<server>|<user id>", for example "srv|42"; getString throws
                // if the user has no "id", failing the export.
                String scope = store.server() + "|" + user.getString("id");
                for (String table : new String[]{"operation_outbox", "workforce_outbox", "operation_rejected"}) {
                    counts.put(table, exportTable(db, zip, table, scope));
                }
                // GPS points are only counted, never exported.
                if (exists(db, "points")) {
                    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM points", null)) {
                        if (cursor.moveToFirst()) counts.put("gpsPointsStored", cursor.getLong(0));
                    }
                }
                JSONObject accountInfo = new JSONObject();
                // Only these four account fields are copied; a missing one is written as an empty
                // string.
                for (String field : new String[]{"id", "name", "login", "role"}) {
                    accountInfo.put(field, user.optString(field));
                }
                // Written after the tables because the counts are gathered while they are
                // exported.
                JSONObject information = new JSONObject()
                    .put("format", 1)
                    .put("createdAt", System.currentTimeMillis())
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("server", store.server())
                    .put("account", accountInfo)
                    .put("generation", store.generation())
                    .put("counts", counts);
                text(zip, "informacje.json", information.toString(2));
                text(zip, "CZYTAJ.txt",
                    "Diagnostyka lokalna Firmotakt. Zawiera historię i archiwum zdarzeń oraz oczekujące operacje bieżącego konta. Nie zawiera tokenu sesji ani hasła. Zdarzenia mogą zawierać lokalizację. Brak połączenia z serwerem podczas eksportu. Plik nie jest kopią do automatycznego przywracania.\n");
                // finish writes the zip's central directory; without it the archive cannot be
                // read.
                zip.finish();
                complete = true;
            } finally {
                if (!complete) output.delete();
            }
            return output;
        }
    }
}
