/*
 * Builds a three-part status for display: the underlying internet transport, the VPN state, and
 * whether a configured private server accepts a TCP connection through the VPN. check reads VPN
 * state from static fields of ClientVpnService. It returns early with an unconfigured or skipped
 * server status when a prerequisite fails, and only then times a socket connection opened on the
 * VPN network.
 */
package dz.gsa.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/** Lightweight reachability check of a configured server through the VPN network. */
final class ConnectionDiagnostic {
    static final String HOST = "diagnosticHost";
    static final String PORT = "diagnosticPort";

    /**
     * Fields are string resource IDs; elapsed is the connection time in milliseconds, or -1 when
     * no connection was tried.
     */
    static final class Result {
        final int internet;
        final int vpn;
        final int server;
        final long elapsed;

        Result(int internet, int vpn, int server, long elapsed) {
            this.internet = internet;
            this.vpn = vpn;
            this.server = server;
            this.elapsed = elapsed;
        }
    }

    static Result check(Context context, JSONObject profile) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        int internet = transport(cm);
        int vpn = R.string.diag_vpn_unconfigured;
        // Without a deviceId the VPN counts as unconfigured; otherwise a paused profile comes
        // first, then the running service's current message, else stopped.
        if (profile.has("deviceId")) vpn = profile.optBoolean("paused") ? R.string.paused
                : ClientVpnService.instance != null ? ClientVpnService.message : R.string.diag_vpn_stopped;

        DiagnosticTarget target = DiagnosticTarget.parse(profile.optString(HOST), profile.optString(PORT));
        if (target == null) return new Result(internet, vpn, R.string.diag_server_unconfigured, -1);
        if (vpn != R.string.connected) {
            return new Result(internet, vpn, R.string.diag_server_skipped, -1);
        }
        InetSocketAddress address = target.socketAddress();
        String expectedAddress = ClientVpnService.privateIP;
        Network vpnNetwork = findVpn(cm, expectedAddress);
        // An offline underlying network replaces the VPN status with offline as well.
        if (internet == R.string.diag_internet_offline) {
            return new Result(internet, R.string.offline, R.string.diag_server_skipped, -1);
        }
        if (vpnNetwork == null) {
            return new Result(internet, R.string.diag_vpn_stopped,
                    R.string.diag_server_skipped, -1);
        }
        LinkProperties properties = cm.getLinkProperties(vpnNetwork);
        // A target equal to the device's own VPN address, or one that no specific VPN route
        // covers, is reported as having no route rather than probed.
        if (expectedAddress.equals(address.getAddress().getHostAddress())
                || !routesTo(properties, address)) {
            return new Result(internet, vpn, R.string.diag_server_no_route, -1);
        }

        long started = SystemClock.elapsedRealtime();
        int server;
        // The socket comes from the VPN network's factory, so the probe goes through the VPN. Any
        // I/O or permission failure, including the 3500 ms connect timeout, counts as unreachable.
        try (Socket socket = vpnNetwork.getSocketFactory().createSocket()) {
            socket.connect(address, 3500);
            server = R.string.diag_server_reachable;
        } catch (IOException | SecurityException failure) {
            server = R.string.diag_server_unreachable;
        }
        long elapsed = SystemClock.elapsedRealtime() - started;
        return new Result(internet, vpn, server, elapsed);
    }

    /**
     * Prefers the validated network the VPN service reports as underlying. Otherwise it scans all
     * networks: Wi-Fi wins at once, cellular replaces an earlier other, and the first other is
     * kept. For networks [other, cellular] the result is mobile; with none validated it is
     * offline.
     */
    private static int transport(ConnectivityManager cm) {
        Network underlying = ClientVpnService.diagnosticUnderlying();
        if (underlying != null) {
            int selected = validatedTransport(cm.getNetworkCapabilities(underlying));
            if (selected != 0) return selected;
        }
        int fallback = 0;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            int value = validatedTransport(caps);
            if (value == R.string.wifi) return value;
            if (value == R.string.mobile || (value != 0 && fallback == 0)) fallback = value;
        }
        return fallback != 0 ? fallback : R.string.diag_internet_offline;
    }

    private static int validatedTransport(NetworkCapabilities caps) {
        // A network counts only if it is validated and has internet capability. VPN transports are
        // excluded, so the VPN itself never counts as internet access.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return 0;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return R.string.wifi;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return R.string.mobile;
        return R.string.other;
    }

    private static Network findVpn(ConnectivityManager cm, String expectedAddress) {
        if (expectedAddress.isEmpty()) return null;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            LinkProperties props = cm.getLinkProperties(network);
            if (props == null) continue;
            for (LinkAddress address : props.getLinkAddresses()) {
                if (expectedAddress.equals(address.getAddress().getHostAddress())) return network;
            }
        }
        return null;
    }

    /**
     * Routes with a zero-length prefix, such as default routes, are skipped, so only a route
     * naming a specific range counts.
     */
    private static boolean routesTo(LinkProperties properties, InetSocketAddress address) {
        if (properties == null) return false;
        for (RouteInfo route : properties.getRoutes()) {
            if (route.getDestination().getPrefixLength() > 0
                    && route.getDestination().contains(address.getAddress())) return true;
        }
        return false;
    }
}
