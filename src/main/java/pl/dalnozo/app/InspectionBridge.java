/*
 * Carries inspection requests from the UI to the server and hands files to the system share sheet.
 * request checks the path and method, calls Network, and wraps the result in a JSON object with a
 * status. Server, session and connection failures therefore come back as data instead of
 * exceptions. pdf and copy each write a file under cache/reports and pass its name to share.
 */
package pl.dalnozo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class InspectionBridge {
    /**
     * Allows the two list paths exactly. Item paths are allowed only without a query, fragment,
     * double dot or colon.
     */
    static boolean allowed(String path) {
        return path != null && (path.equals("/inspections") || path.equals("/inspections?deleted=1") || (path.startsWith("/inspections/") && !path.contains("?") && !path.contains("#") && !path.contains("..") && !path.contains(":")));
    }

    public static JSONObject request(Store store, String path, String method, String body) throws Exception {
        if (!allowed(path) || (!method.equals("GET") && !method.equals("POST"))) throw new Exception("Nieprawidłowe żądanie przeglądu.");
        try {
            byte[] result = Network.call(store, path, method, body, store.token());
            if (method.equals("GET") && path.matches("/inspections/[a-zA-Z0-9-]{8,80}/photo/[a-zA-Z0-9-]{8,80}")) {
                if (result.length > 2 * 1024 * 1024) throw new Exception("Zdjęcie jest zbyt duże.");
                // Photo bytes are returned as Base64. The type is PNG when the first byte is 137,
                // as in the PNG signature, and JPEG otherwise.
                return new JSONObject().put("status", 200).put("binary", Base64.encodeToString(result, Base64.NO_WRAP)).put("mime", result.length > 0 && (result[0] & 255) == 137 ? "image/png" : "image/jpeg");
            }
            return new JSONObject().put("status", 200).put("data", new JSONTokener(new String(result, StandardCharsets.UTF_8)).nextValue());
        } catch (Network.ServerException e) {
            return new JSONObject().put("status", e.status).put("data", e.details != null ? e.details : new JSONObject().put("error", e.getMessage()));
        } catch (Network.SessionExpiredException e) {
            return new JSONObject().put("status", 401).put("data", new JSONObject().put("error", e.getMessage()));
        } catch (IOException e) {
            // Status 0 with offline marks a connection failure. Other exceptions, such as a JSON
            // parse error, propagate to the caller.
            return new JSONObject().put("status", 0).put("offline", true).put("data", new JSONObject().put("error", "Brak połączenia. Zmiany oczekują na synchronizację."));
        }
    }

    public static void pdf(Activity activity, Store store, String path) throws Exception {
        if (!path.matches("/inspections/catalog/(protokol|mieszkanie)\\.pdf|/inspections/[a-zA-Z0-9-]{8,80}/pdf/[a-zA-Z0-9-]{8,80}")) throw new Exception("Nieprawidłowy dokument.");
        String name = "przeglad-" + UUID.randomUUID() + ".pdf";
        Network.download(activity, store, path, new File(new File(activity.getCacheDir(), "reports"), name));
        share(activity, name, "application/pdf");
    }

    public static void copy(Activity activity, String encoded) throws Exception {
        // Limits the Base64 text before decoding. Parsing the result as a JSON object then throws
        // for anything that is not one, so nothing is written.
        if (encoded.length() > 6 * 1024 * 1024) throw new Exception("Kopia jest zbyt duża.");
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        new JSONObject(new String(data, StandardCharsets.UTF_8));
        String name = "przeglad-" + UUID.randomUUID() + ".json";
        File folder = new File(activity.getCacheDir(), "reports");
        folder.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(folder, name))) {
            output.write(data);
            // Flushes to disk before another app is offered the file.
            output.getFD().sync();
        }
        share(activity, name, "application/json");
    }

    static void share(Activity activity, String name, String mime) {
        Uri uri = Uri.parse("content://pl.dalnozo.app.admin.reports/" + name);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so the read grant reaches the chosen app. The chooser is
        // started on the UI thread.
        intent.setClipData(ClipData.newRawUri("Przegląd", uri));
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(intent, "Zapisz lub udostępnij przegląd")));
    }
}
