package dz.gsa.connect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;

/** Opens the system's install confirmation for the stored update session, then finishes. */
public final class UpdateConfirmationActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        final var confirmation = UpdateInstaller.confirmation(this, getIntent());
        if (confirmation != null) {
            try {
                startActivity(confirmation);
            } catch (ActivityNotFoundException | SecurityException missing) {
                // Nothing can confirm it; the notice stays for a later try.
            }
        }
        finish();
    }
}
