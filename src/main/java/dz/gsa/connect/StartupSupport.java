package dz.gsa.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.Toast;

/** Starting at boot, and the always-on VPN that starts the tunnel without the app. */
final class StartupSupport {
    private StartupSupport() {}

    static boolean unlocked(Context context) {
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }

    /** Starts the tunnel again for an enrolled, unpaused profile whose VPN consent is held. */
    static void afterBoot(Context context) {
        try {
            var profile = new ProfileStore(context).read();
            if (!profile.has("deviceId") || profile.optBoolean("paused")
                    || VpnService.prepare(context) != null) return;
            context.startForegroundService(new Intent(context, ClientVpnService.class));
        } catch (Exception unreadable) {
            // The tunnel stays off until the app is opened.
        }
    }

    /** 1 while the running tunnel is the system's always-on VPN, else 0. */
    static int alwaysOn() {
        final ClientVpnService service = ClientVpnService.instance;
        return service != null && service.isAlwaysOn() ? 1 : 0;
    }

    static void showGuide(Activity activity) {
        guide(activity, R.string.startup_title, R.string.startup_help, R.string.startup_open,
                Settings.ACTION_VPN_SETTINGS);
    }

    /** A guide dialog whose button opens a system settings screen, with a toast when none opens. */
    static void guide(Activity activity, int title, int message, int button, String settings) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(button, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(settings));
                    } catch (ActivityNotFoundException | SecurityException missing) {
                        Toast.makeText(activity, R.string.update_no_browser, Toast.LENGTH_LONG).show();
                    }
                }).show();
    }
}
