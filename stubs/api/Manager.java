// The calls that the API stand-in (ApiServer) offers to those who play the network's manager or
// host: approving or refusing a device and choosing the release to serve. The engine stand-in's
// management login goes through call() too. Over HTTPS, like the app's own calls.
package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Manager {
    private static final String API = "https://service.example";

    private Manager() {}

    public static void approve(String deviceId) throws Exception {
        call("POST", API + "/manager/device/" + deviceId + "/approve", new JSONObject());
    }

    public static void refuse(String deviceId) throws Exception {
        call("POST", API + "/manager/device/" + deviceId + "/refuse", new JSONObject());
    }

    /** Serves the APK at path as the release version (code); a null path serves none. */
    public static void release(String path, String version, long code) throws Exception {
        call(path == null ? "DELETE" : "POST", API + "/manager/release", path == null ? null
                : new JSONObject().put("path", path).put("version", version).put("versionCode", code));
    }

    /** Sends body as JSON and returns the JSON reply; a status other than 2xx throws. */
    public static JSONObject call(String method, String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException(method + " " + url + ": " + status);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream reply = new ByteArrayOutputStream()) {
                in.transferTo(reply);
                return new JSONObject(reply.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
