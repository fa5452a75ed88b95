/*
 * Checks that canonicalAddress gives one spelling per endpoint and refuses addresses without a
 * scheme or a host. Also checks that enforce rewrites only the ManagementURL of a config file,
 * keeps its other fields, and reports whether the host matches BuildConfig.API_BASE's host.
 */
package dz.gsa.connect;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagementEndpointMigrationTest {
    @Test public void canonicalAddressWritesOneSpellingPerEndpoint() {
        // An upper-case scheme and host with a trailing slash, and the form that already states
        // port 443, give the same string.
        assertEquals("https://service.example:443", ManagementEndpointMigration.canonicalAddress("HTTPS://Service.Example/"));
        assertEquals("https://service.example:443", ManagementEndpointMigration.canonicalAddress("https://service.example:443"));
        // Repeated trailing slashes go, and a non-default port stays as written.
        assertEquals("https://mesh.example:8443/api", ManagementEndpointMigration.canonicalAddress("https://MESH.example:8443/api//"));
        assertEquals("http://user@mesh.example:80", ManagementEndpointMigration.canonicalAddress("http://user@mesh.example"));
        // No scheme, a relative path, no host, and a space that URI parsing rejects.
        for (String bad : new String[] {"service.example", "/relative", "https://", "https://bad host"})
            assertThrows(bad, IllegalArgumentException.class, () -> ManagementEndpointMigration.canonicalAddress(bad));
    }

    @Test public void enforceRewritesOnlyTheAddressAndKnowsTheVpnHost() throws Exception {
        Path config = Files.createTempFile("config", ".json");
        Files.writeString(config, "{\"ManagementURL\":\"https://SERVICE.example/\",\"Address\":\"100.70.0.2/16\",\"MTU\":1280}");
        // True because the canonical host equals API_BASE's host; Address and MTU come back
        // unchanged.
        assertTrue(ManagementEndpointMigration.enforce(config));
        JSONObject rewritten = new JSONObject(Files.readString(config));
        assertEquals("https://service.example:443", rewritten.getString("ManagementURL"));
        assertEquals("100.70.0.2/16", rewritten.getString("Address"));
        assertEquals(1280, rewritten.getInt("MTU"));

        Files.writeString(config, "{\"ManagementURL\":\"https://other.example:443\"}");
        assertFalse(ManagementEndpointMigration.enforce(config));
        // A missing field, text that is not JSON, and an address that is not absolute all surface
        // as JSONException.
        for (String broken : new String[] {"{\"Address\":\"100.70.0.2/16\"}", "{not json", "{\"ManagementURL\":\"nowhere\"}"}) {
            Files.writeString(config, broken);
            assertThrows(broken, JSONException.class, () -> ManagementEndpointMigration.enforce(config));
        }
    }
}
