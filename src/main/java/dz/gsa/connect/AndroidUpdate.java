/*
 * Checks a fixed HTTPS origin for a newer Android package and downloads it with size and SHA-256
 * checks. check fetches a small JSON manifest, and fromManifest validates it against the installed
 * build, returning a Release only when the remote build is newer. download then streams the
 * package through copyVerified, which fails on any difference in length or digest from that
 * Release. Both requests go through open, which can bind them to a given Network, and openDownload
 * hands the same download URL to an external browser instead.
 */
package dz.gsa.connect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidUpdate {
    private static final String ORIGIN = "https://service.example";
    private static final String DOWNLOAD = "/telecharger-android";
    private static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_MANIFEST_BYTES = 16_384;
    /**
     * Accepts exactly three dot-separated numbers of up to nine digits without leading zeros, so
     * every part fits in an int for compareVersions and no pre-release suffix passes.
     */
    private static final Pattern STABLE_VERSION = Pattern.compile("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}");
    private static final Pattern SHA256 = Pattern.compile("[a-fA-F0-9]{64}");

    /**
     * Validated metadata of a newer release; sha256 is held in lowercase hex, and versionCode is 0
     * when the manifest gives none.
     */
    static final class Release {
        final String version;
        final long bytes;
        final String sha256;
        final long versionCode;

        private Release(String version, long bytes, String sha256, long versionCode) {
            this.version = version;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.versionCode = versionCode;
        }

        String identity() {
            return version + ':' + versionCode;
        }
    }

    static Release check() throws IOException, JSONException {
        return check(null);
    }

    /**
     * A null network uses default routing. The read loop checks the size before each write, so a
     * manifest of exactly 16384 bytes is accepted and one byte more fails. The parsed JSON is
     * compared with the running build's version name and code.
     */
    static Release check(Network network) throws IOException, JSONException {
        HttpsURLConnection conn = open(network, "/releases.json", "application/json", 5000);
        try {
            if (conn.getResponseCode() != 200) throw new IOException("Release manifest unavailable");
            try (InputStream input = conn.getInputStream();
                 ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                // Bound memory consumption explicitly.
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (collected.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IOException("Release manifest too large");
                    }
                    collected.write(buffer, 0, read);
                }
                return fromManifest(new JSONObject(collected.toString(StandardCharsets.UTF_8.name())),
                        BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns null when the release is not newer. Throws JSONException when a field is missing,
     * the size or code is not a positive integer, the url differs from DOWNLOAD, or the digest is
     * not 64 hex characters.
     */
    static Release fromManifest(JSONObject root, String installed, int installedCode) throws JSONException {
        JSONObject android = root.getJSONObject("android");
        String version = android.getString("version");
        long bytes = positiveInteger(android, "bytes");
        String sha = android.getString("sha256");
        // Downloads always proceed to sha256 verification. Still reject obviously incompatible
        // or oversized metadata before opening a download connection.
        if (bytes > MAX_APK_BYTES || !DOWNLOAD.equals(android.getString("url"))
                || !SHA256.matcher(sha).matches()) throw new JSONException("Invalid Android package metadata");
        int semanticComparison = compareVersions(version, installed);
        long versionCode = android.has("versionCode") ? positiveInteger(android, "versionCode") : 0L;
        if (versionCode > Integer.MAX_VALUE) throw new JSONException("Invalid Android version code");
        // Without a versionCode, only a higher version name counts; with one, the name must not go
        // down and the code must rise. For installed 0.1.9 with code 10: 0.1.10 with code 11 is
        // newer, 0.1.9 with code 11 is newer, and 0.1.9 without a code is not.
        boolean newer = versionCode == 0 ? semanticComparison > 0
                : semanticComparison >= 0 && versionCode > installedCode;
        return newer ? new Release(version, bytes, sha.toLowerCase(Locale.ROOT), versionCode) : null;
    }

    /**
     * The 300000 ms deadline starts before the response code is read and is merged into the abort
     * check, so a transfer that runs over fails as an interrupted download.
     */
    static void download(Network network, Release release, File output, BooleanSupplier shouldAbort) throws IOException {
        HttpsURLConnection conn = open(network, DOWNLOAD,
                "application/vnd.android.package-archive", 15_000);
        try {
            long deadline = SystemClock.elapsedRealtime() + 300_000;
            if (conn.getResponseCode() != 200) throw new IOException("APK unavailable");
            long length = conn.getContentLengthLong();
            if (length != -1 && length != release.bytes) throw new IOException("APK length changed");
            try (InputStream input = conn.getInputStream(); FileOutputStream out = new FileOutputStream(output)) {
                copyVerified(input, out, release, () -> shouldAbort.getAsBoolean()
                        || SystemClock.elapsedRealtime() > deadline);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies in 64 KiB chunks while hashing, and consults shouldAbort before each read. Bytes
     * reach output before the final comparison, so after an exception output can hold a partial or
     * mismatching package.
     */
    static void copyVerified(InputStream input, OutputStream output, Release release, BooleanSupplier shouldAbort)
            throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException fatal) {
            throw new IllegalStateException(fatal);
        }
        byte[] buffer = new byte[65_536];
        long copied = 0;
        for (int read; !shouldAbort.getAsBoolean() && (read = input.read(buffer)) != -1;) {
            copied += read;
            if (copied > release.bytes) throw new IOException("APK exceeds declared size");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        // A true abort ends the loop just like end of stream, so it is checked again here; an
        // abort signalled after the last read also fails.
        if (shouldAbort.getAsBoolean()) {
            throw new IOException("APK download interrupted");
        }
        byte[] actual = digest.digest();
        byte[] expected = new byte[32];
        // Turns the 64 hex characters into 32 bytes, two characters per byte; fromManifest's
        // pattern check ensures each pair parses.
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) Integer.parseInt(release.sha256.substring(i * 2, i * 2 + 2), 16);
        }
        if (copied != release.bytes || !MessageDigest.isEqual(expected, actual)) {
            throw new IOException("APK does not match release metadata");
        }
    }

    /**
     * Redirects are not followed, so only a direct answer from ORIGIN is read. The identity
     * encoding keeps Content-Length and the counted bytes equal to the raw package size.
     */
    private static HttpsURLConnection open(Network network, String path, String accept,
                                           int readTimeout) throws IOException {
        URL url = new URL(ORIGIN + path);
        HttpsURLConnection conn = (HttpsURLConnection) (network == null
                ? url.openConnection() : network.openConnection(url));
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", accept);
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * Accepts only JSON integers held as Integer or Long and above zero; a string such as "5", a
     * fractional number or 0 throws, as does a missing key.
     */
    private static long positiveInteger(JSONObject values, String key) throws JSONException {
        Object raw = values.get(key);
        if (raw instanceof Integer || raw instanceof Long) {
            long value = ((Number) raw).longValue();
            if (value > 0) return value;
        }
        throw new JSONException("Invalid Android release field: " + key);
    }

    private static int compareVersions(String remote, String current) throws JSONException {
        if (!STABLE_VERSION.matcher(remote).matches() || !STABLE_VERSION.matcher(current).matches()) {
            throw new JSONException("Invalid stable Android version");
        }
        // STABLE_VERSION guarantees three parts on each side, so indexing b by a's length stays in
        // range. Parts compare numerically, so 0.1.10 ranks above 0.1.9.
        String[] a = remote.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < a.length; i++) {
            int compared = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (compared != 0) return compared;
        }
        return 0;
    }

    /** Opens the official download URL outside the app. */
    static boolean openDownload(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + DOWNLOAD))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException missingBrowser) {
            return false;
        }
    }
}
