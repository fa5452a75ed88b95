/*
 * Checks that AndroidUpdate.fromManifest returns a release only when the manifest's android entry
 * is newer than the installed build and every field is well formed, and that copyVerified lets the
 * bytes through only when their count and SHA-256 match the release and the cancel check stays
 * false. The manifest helper builds one valid entry, and each case edits a single field of it, so
 * a failure points at that field.
 */
package dz.gsa.connect;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateTest {
    /**
     * Sixty-four hex characters, the length of a hex SHA-256 digest, so the hash field is well
     * formed unless a case replaces it.
     */
    private static final String SHA = "ab".repeat(32);

    /**
     * A null code leaves versionCode out, so only the version name decides; the size is always 10
     * bytes, matching the ten-byte body used by the copy test.
     */
    private static JSONObject manifest(String version, Object code) throws JSONException {
        JSONObject android = new JSONObject().put("version", version).put("bytes", 10).put("sha256", SHA)
                .put("url", "/telecharger-android");
        if (code != null) android.put("versionCode", code);
        return new JSONObject().put("android", android);
    }

    /**
     * The installed build is "0.1.9" with code 10. Names compare by number, so 0.1.10 is newer
     * than 0.1.9. With a code given, 0.1.9 with code 11 is taken, while 0.1.10 with code 10 and
     * 0.1.8 with code 11 both give null.
     */
    @Test public void newerByVersionOrByCode() throws Exception {
        assertEquals("0.1.10", AndroidUpdate.fromManifest(manifest("0.1.10", null), "0.1.9", 10).version);
        assertNull(AndroidUpdate.fromManifest(manifest("0.1.9", null), "0.1.9", 10));
        assertEquals(11, AndroidUpdate.fromManifest(manifest("0.1.9", 11), "0.1.9", 10).versionCode);
        assertNull(AndroidUpdate.fromManifest(manifest("0.1.10", 10), "0.1.9", 10));
        assertNull(AndroidUpdate.fromManifest(manifest("0.1.8", 11), "0.1.9", 10));
    }

    @Test public void badFieldsAreRefused() throws Exception {
        // Refused: a suffix, a leading zero, a code of 0, a code given as text, one past the int
        // range, and a fraction; each must throw rather than return null.
        JSONObject[] bad = {manifest("0.1.10-rc", null), manifest("0.01.10", null), manifest("0.1.10", 0),
                manifest("0.1.10", "11"), manifest("0.1.10", 2_147_483_648L), manifest("0.1.10", 1.5)};
        for (JSONObject root : bad)
            assertThrows(root.toString(), JSONException.class, () -> AndroidUpdate.fromManifest(root, "0.1.9", 10));
        for (String[] field : new String[][] {{"url", "/other"}, {"sha256", "xyz"}}) {
            JSONObject root = manifest("0.1.10", null);
            root.getJSONObject("android").put(field[0], field[1]);
            assertThrows(field[0], JSONException.class, () -> AndroidUpdate.fromManifest(root, "0.1.9", 10));
        }
        JSONObject huge = manifest("0.1.10", null);
        // One byte over 256 MiB, the size just past the allowed limit.
        huge.getJSONObject("android").put("bytes", 256L * 1024 * 1024 + 1);
        assertThrows(JSONException.class, () -> AndroidUpdate.fromManifest(huge, "0.1.9", 10));
    }

    @Test public void copyVerifiedChecksSizeAndHash() throws Exception {
        byte[] apk = "0123456789".getBytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        JSONObject root = manifest("0.1.10", null);
        // The hash is stored in upper case, so the release is accepted and the exact bytes are
        // copied as they are.
        root.getJSONObject("android").put("sha256", hex.toString().toUpperCase());
        AndroidUpdate.Release release = AndroidUpdate.fromManifest(root, "0.1.9", 10);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        AndroidUpdate.copyVerified(new ByteArrayInputStream(apk), copied, release, () -> false);
        assertArrayEquals(apk, copied.toByteArray());

        // One byte short, one byte extra, and the same length with the last byte changed, so both
        // the size and the hash are checked.
        for (byte[] wrong : new byte[][] {"012345678".getBytes(), "0123456789A".getBytes(), "0123456788".getBytes()})
            assertThrows(IOException.class, () -> AndroidUpdate.copyVerified(new ByteArrayInputStream(wrong),
                    new ByteArrayOutputStream(), release, () -> false));
        // A cancel check that returns true makes even the correct bytes fail with IOException.
        assertThrows(IOException.class, () -> AndroidUpdate.copyVerified(new ByteArrayInputStream(apk),
                new ByteArrayOutputStream(), release, () -> true));
    }
}
