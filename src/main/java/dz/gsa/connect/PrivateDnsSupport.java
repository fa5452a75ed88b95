package dz.gsa.connect;

import android.app.Activity;
import android.net.LinkProperties;
import android.os.Build;
import android.provider.Settings;

/** A private DNS host pinned by the phone (strict mode) keeps the mesh DNS out of the tunnel. */
final class PrivateDnsSupport {
    private PrivateDnsSupport() {}

    /** The pinned private DNS host name, "" when none or without properties; never null. */
    static String pinnedHost(LinkProperties properties) {
        if (properties == null || Build.VERSION.SDK_INT < 28) return "";
        final String host = properties.getPrivateDnsServerName();
        return host == null ? "" : host;
    }

    /** The tunnel may hand its DNS server and search domains to Android only with no pinned host. */
    static boolean useMeshResolver(String pinnedHost) {
        return pinnedHost.isEmpty();
    }

    static void guide(Activity activity) {
        StartupSupport.guide(activity,
                ClientVpnService.pinnedPrivateDns ? R.string.private_names_unavailable : R.string.private_names_title,
                ClientVpnService.pinnedPrivateDns ? R.string.private_names_pinned_help : R.string.private_names_help,
                R.string.private_names_open, Settings.ACTION_WIRELESS_SETTINGS);
    }
}
