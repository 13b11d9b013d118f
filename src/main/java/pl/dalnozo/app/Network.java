/*
 * Talks to the app's server over HttpURLConnection, taking the base URL and bearer token from
 * Store. call is the common request path: it checks the API path, sends an optional JSON body,
 * reads the whole answer, and turns non-2xx answers into SessionExpiredException (401) or
 * ServerException. json parses the bytes that call returns. uploadBackup and download are separate
 * streaming paths for large bodies. performSync runs an employee sync in a fixed order: profile,
 * workforce data, device status, generation, recovery batches, queued batch draining, then offline
 * operations. On failure it records a classified error in the Store and rethrows.
 */
package pl.dalnozo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Network {
    /**
     * Carries the HTTP status and, when the error body parsed as JSON, that object in details
     * (otherwise null).
     */
    public static final class ServerException extends Exception {
        public final int status;
        public final JSONObject details;
        ServerException(String message, int status) { this(message, status, null); }
        ServerException(String message, int status, JSONObject details) {
            super(message); this.status = status; this.details = details;
        }
        /** A 4xx answer other than 409, which the same request would get again. */
        boolean refused() { return status >= 400 && status <= 499 && status != 409; }
    }

    /**
     * Raised by call only for a 401 answer; performSync maps it to the "login" error kind.
     */
    public static final class SessionExpiredException extends Exception {
        SessionExpiredException(String message) { super(message); }
    }

    /**
     * Only an admin account may upload. The zip is streamed from the content Uri rather than
     * loaded into memory, and the parsed JSON answer is returned.
     */
    public static JSONObject uploadBackup(Context context, Store store, Uri uri) throws Exception {
        if (!store.user().optString("role").equals("admin"))
            throw new Exception("Brak dostępu do kopii.");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(store.server() + "/api/backups/upload").openConnection();
        // A 3xx answer is not followed, so it ends up as a non-2xx status and is reported as a
        // failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(120_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/zip");
        connection.setRequestProperty("Authorization", "Bearer " + store.token());
        connection.setDoOutput(true);
        // Chunked mode sends the body as it is written, so the size does not have to be known in
        // advance.
        connection.setChunkedStreamingMode(8192);
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 OutputStream output = connection.getOutputStream()) {
                if (input == null) throw new Exception("Nie można odczytać kopii.");
                byte[] buffer = new byte[8192]; long sent = 0; int length;
                while ((length = input.read(buffer)) != -1) {
                    sent += length;
                    // The check runs before the write, so the chunk that crosses 100 MiB
                    // (104,857,600 bytes) is never sent; throwing here closes both streams and
                    // abandons the request.
                    if (sent > 100L * 1024 * 1024)
                        throw new Exception("Kopia przekracza 100 MB.");
                    output.write(buffer, 0, length);
                }
            }
            int status = connection.getResponseCode();
            // Non-2xx answers are read from getErrorStream, which can be null; the null check
            // below then leaves the body empty.
            InputStream source = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (source != null) {
                    byte[] buffer = new byte[8192]; int length;
                    while ((length = source.read(buffer)) != -1) {
                        // The answer is capped at 2 MiB: with 2,090,000 bytes held, a further
                        // 8,192-byte read gives 2,098,192, which exceeds 2,097,152 and throws.
                        if (output.size() + length > 2 * 1024 * 1024)
                            throw new Exception("Nieprawidłowa odpowiedź serwera.");
                        output.write(buffer, 0, length);
                    }
                }
                // An empty body gives "" here, which JSONObject rejects, so every answer, success
                // or failure, must be a JSON object.
                JSONObject body = new JSONObject(output.toString("UTF-8"));
                if (status < 200 || status >= 300)
                    throw new Exception(body.optString("error", "Nie udało się wgrać kopii."));
                return body;
            } finally { if (source != null) source.close(); }
        } finally { connection.disconnect(); }
    }

    /// Downloads authenticated binary data to a temporary file in the destination
    /// directory, then moves it into place. Interrupted or oversized downloads
    /// can therefore never overwrite the last healthy cached version.
    public static void download(Context context, Store store, String path, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(store.server() + "/api" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Authorization", "Bearer " + store.token());
        File temporary = null;
        try {
            // Only 200 is accepted; a 3xx is not followed, so it fails here as well.
            if (connection.getResponseCode() != 200)
                throw new Exception("Nie udało się pobrać pliku: " + connection.getResponseCode());
            File directory = target.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new IOException("Brak miejsca na zapis pliku.");
            // At least 20 MiB must stay free on the volume after the download.
            long reserve = 20L * 1024 * 1024;
            long expected = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the length is unknown; max turns that into 0,
            // so only the reserve is checked up front. A 5 MiB file needs 25 MiB free.
            long projected = Math.max(0L, expected);
            if (directory.getUsableSpace() < reserve + projected)
                throw new IOException("Za mało miejsca na pobranie pliku. Zwolnij miejsce na telefonie.");
            // The temporary file sits in the target's directory, so the move below stays on one
            // file system.
            temporary = File.createTempFile("download-", ".part", directory);
            long written = 0; long checkedAt = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024]; int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length); written += length;
                    // Free space is checked again after every 1 MiB written, not after every 16
                    // KiB read.
                    if (written - checkedAt >= 1024 * 1024) {
                        checkedAt = written;
                        if (directory.getUsableSpace() < reserve)
                            throw new IOException("Za mało miejsca na zapis pliku.");
                    }
                }
                // A truncated body is detected only when the server sent a length; with -1, any
                // length is accepted.
                if (expected >= 0 && written != expected)
                    throw new IOException("Pobieranie pliku zostało przerwane. Spróbuj ponownie.");
                // Flushes the data to storage before the rename makes it visible under the target
                // name.
                output.getFD().sync();
            }
            // The replace runs under the CacheFiles class lock, so it does not interleave with
            // other code that locks the same class.
            synchronized (CacheFiles.class) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                target.setLastModified(System.currentTimeMillis());
            }
        } finally {
            connection.disconnect();
            // Removes the partial file after any failure; after a successful move it no longer
            // exists, so nothing is deleted.
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Returns the raw bytes of a 2xx answer. An empty token sends no Authorization header. A GET
     * with "/job-cities?x=1" passes the path check, while "/jobs?x" or any path containing ":" is
     * rejected.
     */
    public static byte[] call(Store store, String path, String method, String body, String token)
            throws Exception {
        // Only same-origin relative API paths are accepted; query strings only for
        // a few known GET routes.
        if (!path.startsWith("/") || path.contains("..") || path.contains(":")
                || path.contains("?") && !(method.equals("GET")
                && (path.startsWith("/job-cities?") || path.equals("/inspections?deleted=1")))
                || path.contains("#"))
            throw new Exception("Nieprawidłowa ścieżka.");
        HttpURLConnection connection = (HttpURLConnection)
                new URL(store.server() + "/api" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        // Export paths such as "/inspections/7/export" get 120 s to read; all other calls get 20
        // s.
        boolean snapshotDownload = path.startsWith("/inspections/") && path.endsWith("/export");
        connection.setReadTimeout(snapshotDownload ? 120000 : 20000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // A null or empty body opens no output stream, so GET calls send no body.
            if (body != null && !body.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream source = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (source != null) try (InputStream input = source) {
                byte[] data = new byte[8192]; int length;
                while ((length = input.read(data)) != -1) output.write(data, 0, length);
            }
            byte[] response = output.toByteArray();
            if (status < 200 || status >= 300) {
                JSONObject details = null;
                String message = "Błąd serwera: " + status;
                // A non-JSON error body keeps the default message with the status and leaves
                // details null.
                try {
                    details = new JSONObject(new String(response, StandardCharsets.UTF_8));
                    message = details.optString("error", message);
                } catch (Exception ignored) {}
                // Any 401 becomes SessionExpiredException, whatever the body says.
                throw status == 401 ? new SessionExpiredException(message)
                        : new ServerException(message, status, details);
            }
            return response;
        } finally { connection.disconnect(); }
    }

    /**
     * Decodes the whole answer as UTF-8; an answer that is not a JSON object throws JSONException.
     */
    public static JSONObject json(Store store, String path, String method, String body, String token) throws Exception {
        return new JSONObject(new String(call(store, path, method, body, token), StandardCharsets.UTF_8));
    }

    public static void sync(Context context) throws Exception { SyncCoordinator.sync(context); }

    /**
     * Posts the Store's current batch as a queued job and polls until the job reports a result,
     * which is returned in place of a synchronous /sync answer.
     */
    private static JSONObject queuedBatch(Store store) throws Exception {
        JSONObject queued;
        try {
            queued = json(store, "/sync-jobs", "POST", store.batch().toString(), store.token());
        } catch (ServerException error) {
            // A server without the queued route answers 404; use the synchronous route there.
            if (error.status != 404) throw error;
            return json(store, "/sync", "POST", store.batch().toString(), store.token());
        }
        String jobId = queued.getString("jobId");
        // The job id must be exactly 64 lowercase hex characters before it is placed in a URL
        // path.
        if (!jobId.matches("[a-f0-9]{64}"))
            throw new Exception("Nieprawidłowe potwierdzenie przesyłki.");
        // Polls at most 30 times with a 1 s pause, so it waits about 30 s plus request time.
        for (int attempt = 0; attempt < 30; attempt++) {
            JSONObject response = json(store, "/sync-jobs/" + jobId, "GET", "", store.token());
            if (response.optString("status").equals("done")) return response.getJSONObject("result");
            if (response.optString("status").equals("failed"))
                throw new ServerException(response.optString("error"),
                        response.optInt("errorStatus", 409));
            Thread.sleep(1000);
        }
        // This time-out becomes a 503 and is classified as "server"; nothing was acknowledged, so
        // the batch stays in the Store.
        throw new ServerException("Serwer przetwarza przesyłkę. Dane pozostają na telefonie do potwierdzenia.", 503);
    }

    /**
     * Only employee accounts sync; other roles return without any request.
     */
    static void performSync(Context context) throws Exception {
        Store store = Store.get(context);
        if (!store.user().optString("role").equals("employee")) return;
        TrackingResume.resume(context);
        try {
            // The account is validated before any pending batch is sent.
            store.updateProfile(json(store, "/me", "GET", "", store.token()));
            WorkforceOffline.flush(store);
            WorkforceOffline.cache(store, json(store, "/absences", "GET", "", store.token()));
            // A failure to report device status is ignored and does not stop the sync.
            try { json(store, "/device-status", "POST", store.gpsStatus().toString(), store.token()); }
            catch (Exception ignored) {}
            JSONObject status = json(store, "/sync-status", "GET", "", store.token());
            // The server's generation is accepted before recovery so reconcile requests carry it.
            store.acceptGeneration(status.getString("generation"));
            // recoveryBatch is read again on every pass until it is empty. An answer with no
            // eventIds throws, so the loop cannot spin without progress.
            for (JSONArray recovery; (recovery = store.recoveryBatch()).length() > 0;) {
                JSONObject reconciled = json(store, "/sync-reconcile", "POST",
                        new JSONObject().put("generation", store.generation())
                                .put("events", recovery).toString(), store.token());
                JSONArray recovered = reconciled.getJSONArray("eventIds");
                if (recovered.length() == 0) throw new Exception("Brak potwierdzenia odzyskania danych.");
                store.acknowledgeRecovery(recovered);
                SyncCoordinator.progress(recovered.length(), store.pending());
            }
            try { SyncIssues.upload(context); } catch (Exception ignored) {}
            // The drained count leaves out workforce and offline operations, which are flushed
            // separately, before and after this step.
            SyncDrain.run(new SyncDrain.Queue() {
                public int pending() {
                    return store.pending() - WorkforceOffline.pending(store)
                            - OfflineOperations.pending(store);
                }
                public int sendBatch() throws Exception {
                    JSONObject response = queuedBatch(store);
                    // The batch is acknowledged before server events are merged, and the returned
                    // count is events plus points.
                    store.acknowledge(response);
                    SyncCoordinator.progress(response.getJSONArray("eventIds").length()
                            + response.getJSONArray("pointIds").length(), store.pending());
                    if (response.has("events")) store.merge(response.getJSONArray("events"));
                    return response.getJSONArray("eventIds").length()
                            + response.getJSONArray("pointIds").length();
                }
            });
            OfflineOperations.flush(store);
            // Reaching this point means every step succeeded, so stored error text and kind are
            // cleared.
            store.syncError(""); store.syncErrorKind("");
            SyncIssues.completed(context);
            SyncReminderReceiver.completed(context);
            // The tracking service is stopped only when the stored state is "idle".
            if (store.state().equals("idle")) context.stopService(new Intent(context, TrackingService.class));
            BreakReceiver.schedule(context);
            StorageMonitor.tidy(context);
            StorageMonitor.check(context);
        } catch (Exception error) {
            // Classification: 401 gives "login", ServerException 409 gives "conflict", other
            // ServerException gives "server", IOException gives "connection", and anything else,
            // such as a JSON error, gives "data".
            String kind = error instanceof SessionExpiredException ? "login"
                    : error instanceof ServerException
                            ? (((ServerException)error).status == 409 ? "conflict" : "server")
                    : error instanceof IOException ? "connection" : "data";
            store.syncErrorKind(kind);
            // For "server" and "data" the exception's own message is shown, with a fallback when
            // it is null.
            store.syncError(kind.equals("login") ? "Zaloguj się ponownie. Dane pozostają na telefonie."
                    : kind.equals("conflict") ? "Konflikt zapisów. Skontaktuj się z administratorem. Dane pozostają na telefonie."
                    : kind.equals("connection") ? "Brak połączenia. Połącz telefon z internetem."
                    : (error.getMessage() == null ? "Nie udało się wysłać danych." : error.getMessage()));
            // Only connection failures are passed to SyncIssues.failed.
            if (kind.equals("connection")) SyncIssues.failed(context);
            StorageMonitor.check(context);
            // Rethrown after recording, so the caller still sees the failure.
            throw error;
        }
    }
}
