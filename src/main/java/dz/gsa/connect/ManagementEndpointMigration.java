package dz.gsa.connect;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the engine's management address in one canonical spelling, so two spellings of one
 * endpoint compare equal, and tells whether it is the GSA VPN host.
 */
final class ManagementEndpointMigration {
    private static final String FIELD = "ManagementURL";

    private ManagementEndpointMigration() {}

    /**
     * Scheme and host in lower case, the scheme's default port written out, no trailing slash.
     * Scheme and user info are kept for the caller to check.
     */
    static String canonicalAddress(String address) {
        final URI uri;
        try {
            uri = new URI(address.trim());
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("Invalid management address", invalid);
        }
        if (!uri.isAbsolute() || uri.getHost() == null)
            throw new IllegalArgumentException("Invalid management address");
        final String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        if (port == -1) port = "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
        final StringBuilder canonical = new StringBuilder(scheme).append("://");
        if (uri.getRawUserInfo() != null) canonical.append(uri.getRawUserInfo()).append('@');
        canonical.append(uri.getHost().toLowerCase(Locale.ROOT));
        if (port != -1) canonical.append(':').append(port);
        final String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
        canonical.append(path);
        if (uri.getRawQuery() != null) canonical.append('?').append(uri.getRawQuery());
        if (uri.getRawFragment() != null) canonical.append('#').append(uri.getRawFragment());
        return canonical.toString();
    }

    /**
     * Rewrites the config's management address in canonical form when it is not, and returns
     * whether it names the GSA VPN host.
     */
    static boolean enforce(Path config) throws IOException, JSONException {
        final JSONObject engine = new JSONObject(
                new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        final String address = engine.getString(FIELD);
        final String canonical;
        try {
            canonical = canonicalAddress(address);
        } catch (IllegalArgumentException invalid) {
            throw new JSONException("Invalid " + FIELD);
        }
        if (!canonical.equals(address)) {
            engine.put(FIELD, canonical);
            ProfileStore.writeAtomically(config, engine.toString());
        }
        return URI.create(BuildConfig.API_BASE).getHost().equals(URI.create(canonical).getHost());
    }
}
