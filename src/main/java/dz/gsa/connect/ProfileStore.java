package dz.gsa.connect;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The enrolled profile, kept as one JSON file in the app's files directory. Every instance shares
 * one process-wide lock, so the activity and the service never interleave a read-change-write.
 */
final class ProfileStore {
    interface Change {
        void apply(JSONObject profile) throws Exception;
    }

    private static final Object LOCK = new Object();
    /** The SHA-256 of the settings password once the user changed it. */
    private static final String PASSWORD = "passwordSha256";
    private final File file;

    ProfileStore(Context context) {
        file = new File(context.getFilesDir(), "profile.json");
    }

    JSONObject read() throws Exception {
        synchronized (LOCK) {
            if (!file.isFile()) return new JSONObject();
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    /** Reads, applies and writes back as one step; a change that throws writes nothing. */
    void change(Change change) throws Exception {
        synchronized (LOCK) {
            JSONObject profile = read();
            change.apply(profile);
            writeAtomically(file.toPath(), profile.toString());
        }
    }

    /**
     * Until it is changed, the settings password is the network ID, typed as at setup (trimmed,
     * any case).
     */
    boolean password(String attempt) throws Exception {
        JSONObject profile = read();
        if (profile.has(PASSWORD)) return sha256(attempt).equals(profile.getString(PASSWORD));
        String networkId = profile.optString("networkId");
        return !networkId.isEmpty() && networkId.equals(attempt.trim().toLowerCase(Locale.ROOT));
    }

    void passwordChange(String value) throws Exception {
        String hash = sha256(value);
        change(profile -> profile.put(PASSWORD, hash));
    }

    /** Wipes the profile and its password, so the app is back to setup. */
    void forget() throws Exception {
        synchronized (LOCK) {
            Files.deleteIfExists(file.toPath());
        }
    }

    /** Replaces file with text in one step, through a temporary file beside it. */
    static void writeAtomically(Path file, String text) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, text.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }
}
