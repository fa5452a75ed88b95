/*
 * Sends JSON requests to the configured API base and returns the parsed JSON reply. Any status
 * outside 200–299 becomes a Failure that carries the code. A request that has secrets is
 * authorized by the bearer token inside them, and report reuses the same path with an empty body.
 */
package dz.gsa.connect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    /**
     * Thrown for refused requests; status is the HTTP code, or 401 when the held token is
     * malformed and nothing is sent.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) {
            super("Request refused");
            this.status = status;
        }
    }

    static JSONObject call(String path, String method, JSONObject body, JSONObject secrets)
            throws Exception {
        return call(path, method, body, secrets, false);
    }

    static JSONObject report(String deviceId, JSONObject profile, boolean hostUpdate) throws Exception {
        // The profile is passed as secrets, so its token authorizes the request, and an empty
        // JSON object is what gets sent.
        return call("/device/" + deviceId + "/report", "POST", new JSONObject(), profile, hostUpdate);
    }

    private static JSONObject call(String path, String method, JSONObject body, JSONObject secrets,
                                   boolean hostUpdate) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)
                new URL(BuildConfig.API_BASE + "/api" + path).openConnection();
        try {
            conn.setConnectTimeout(12_000);
            // Paths that wait for approval get a 35 s read timeout instead of 12 s, so a reply
            // that comes late is not cut off.
            conn.setReadTimeout(path.contains("wait=approval") ? 35_000 : 12_000);
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GSAConnectAndroid/" + BuildConfig.VERSION_NAME);
            if (secrets != null) {
                String token = secrets.optString("token");
                // Only a 64-character lowercase hex token passes; anything else, including a
                // missing token read as empty, fails as 401 before connecting.
                if (!token.matches("[a-f0-9]{64}")) throw new Failure(401);
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (hostUpdate && secrets != null) {
                conn.setRequestProperty("X-GSA-VPN-Host", "service.example");
            }
            // A null body sends no payload; the fixed length streams the body with a
            // Content-Length header.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new Failure(status);
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Responses are capped at 256 KiB, checked before each write.
                    if (bytes.size() + n > 256 * 1024) throw new IOException("Response too large");
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            conn.disconnect();
        }
    }
}
