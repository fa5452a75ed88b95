/*
 * Runs the tunnel service end to end against the test engine and server: enrollment and approval,
 * refusal and leaving found by the daily check, following the phone's networks, the diagnostic
 * probe through the tunnel, and resuming after boot. Each test drives the app through the helpers
 * in Phone, waits on the service's static state or the screen, and calls shutdown afterwards so
 * the service's static fields start clean in the next test. connect is shared with UpdateTest to
 * reach a running tunnel.
 */
package dz.gsa.connect;

import static dz.gsa.connect.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Network;
import android.widget.EditText;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import api.Manager;
import engine.Engine.ShadowClient;
import host.Host.ShadowVpnBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

import javax.net.SocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * Runs after every test, even a failing one, so a live service or its static state never leaks
     * into the next test.
     */
    @After public void end() {
        shutdown();
    }

    /** An enrolled, approved phone opened on the given network, once its binding is reported. */
    static MainActivity connect(String name, boolean wifi) throws Exception {
        // Enrolls through the server API first, so the device id and token stored below are ones
        // the server knows.
        JSONObject enrolled = Api.call("/enroll", "POST", new JSONObject().put("networkId", NETWORK_ID)
                .put("name", name).put("platform", "Android 15"), null);
        store().change(p -> p.put("networkId", NETWORK_ID).put("name", name).put("paused", false)
                .put("deviceId", enrolled.getString("deviceId")).put("token", enrolled.getString("token")));
        Manager.approve(enrolled.getString("deviceId"));
        MainActivity activity = open().get();
        // Waits only for the start request to exist; startRequestedService then consumes it and
        // starts the service.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        network(wifi ? 11 : 12, wifi, wifi ? "192.168.1.20" : "10.20.0.5", null);
        // Returns only once the profile records that the engine is bound, so callers start from a
        // connected tunnel.
        await(() -> profile().optBoolean("bound"));
        return activity;
    }

    @Test public void approvedPhoneConnectsThroughTheEngine() throws Exception {
        MainActivity activity = open().get();
        // Enrollment through the UI: the first field of the setup dialog takes the network id, the
        // second the phone's name.
        click(activity, R.string.setup);
        var fields = views(dialogView(), EditText.class);
        fields.get(0).setText(NETWORK_ID);
        fields.get(1).setText("Tunnel phone");
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        ClientVpnService service = startRequestedService();
        network(11, true, "192.168.1.20", null);
        // Before approval the service reports pending, both in its static message and on the
        // screen.
        await(() -> ClientVpnService.message == R.string.pending);
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.pending)));

        Manager.approve(profile().getString("deviceId"));
        await(() -> profile().optBoolean("bound"));
        JSONObject profile = profile();
        assertTrue(profile.getBoolean("approved"));
        assertEquals("GSA Siège", profile.getString("networkName"));
        assertEquals("https://service.example:443", profile.getString("managementURL"));
        assertEquals("Tunnel phone", profile.getString("nodeName"));
        String ip = profile.getString("ip");
        assertTrue(ip, ip.matches("100\\.70\\.\\d+\\.\\d+"));
        assertEquals(ip, ClientVpnService.privateIP);
        assertEquals(R.string.connected, ClientVpnService.message);
        assertEquals(List.of(ip + "/16"), ShadowVpnBuilder.established.addresses);
        assertEquals(List.of("100.70.0.0/16"), ShadowVpnBuilder.established.routes);
        assertEquals(List.of("100.70.0.1"), ShadowVpnBuilder.established.dnsServers);
        await(() -> texts(activity.getWindow().getDecorView()).containsAll(List.of(ip, activity.getString(R.string.connected))));
        // The foreground notification carries the same status text as the screen.
        await(() -> activity.getString(R.string.connected).equals(shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString()));

        // shutdown clears the service's static address, so the equality checked after reopening
        // proves the address was obtained again and not left over.
        shutdown();
        open();
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        startRequestedService();
        network(11, true, "192.168.1.20", null);
        await(() -> ClientVpnService.message == R.string.connected);
        assertEquals("a bound phone takes its address from the engine", ip, ClientVpnService.privateIP);
    }

    @Test public void dailyCheckOfARefusedPhoneMakesItUnavailable() throws Exception {
        JSONObject enrolled = Api.call("/enroll", "POST", new JSONObject().put("networkId", NETWORK_ID)
                .put("name", "Refused phone").put("platform", "Android 15"), null);
        // The device is refused on the server before the phone's profile is written.
        Manager.refuse(enrolled.getString("deviceId"));
        store().change(p -> p.put("networkId", NETWORK_ID).put("name", "Refused phone").put("paused", false)
                .put("deviceId", enrolled.getString("deviceId")).put("token", enrolled.getString("token"))
                .put("approved", true).put("bound", true)
                .put("checkedAt", System.currentTimeMillis() - 25 * 3_600_000L));
        open();
        startRequestedService();
        network(11, true, "192.168.1.20", null);
        // The check finds the refusal, so the service reports unavailable and clears both flags in
        // the profile, even though the profile claimed approved and bound.
        await(() -> ClientVpnService.message == R.string.unavailable);
        assertFalse(profile().getBoolean("approved"));
        assertFalse(profile().getBoolean("bound"));
    }

    @Test public void unknownDeviceStopsTheRunningEngine() throws Exception {
        connect("Leaving phone", true);
        assertTrue(ClientVpnService.hasActiveTunnel());
        // The phone leaves the network through the API using its own stored credentials, so the
        // server no longer knows the device.
        Api.call("/device/" + profile().getString("deviceId") + "/leave", "POST", new JSONObject(), profile());
        // A checkedAt of 0 is far more than a day ago, so the next start command makes the service
        // check the device again.
        store().change(p -> p.put("checkedAt", 0));
        // Delivers a second start command, with start id 2 and no intent, straight to the running
        // instance.
        ClientVpnService.instance.onStartCommand(null, 0, 2);
        // The running engine has to stop as well, so the wait also requires that no tunnel is left
        // active.
        await(() -> ClientVpnService.message == R.string.unavailable && !ClientVpnService.hasActiveTunnel());
        assertFalse(profile().getBoolean("approved"));
        assertFalse(profile().getBoolean("bound"));
        assertEquals("", ClientVpnService.privateIP);
    }

    @Test public void followsThePhonesNetworks() throws Exception {
        // Connects on cellular (network id 12) first, so adding Wi-Fi below is a switch.
        MainActivity activity = connect("Roaming phone", false);
        ShadowClient engine = ShadowClient.latest;
        assertEquals(activity.getString(R.string.mobile), ClientVpnService.transport);
        // The engine's count of network changes is saved, so the switch can be shown to add at
        // least one.
        int changes = engine.networkChanges;

        Network wifi = network(11, true, "192.168.1.20", null);
        // idle runs only what is already due and does not advance the clock, so the transport
        // staying mobile proves the switch to Wi-Fi is delayed. The following await advances the
        // clock and sees it happen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the switch is held", activity.getString(R.string.mobile), ClientVpnService.transport);
        await(() -> activity.getString(R.string.wifi).equals(ClientVpnService.transport));
        assertTrue(engine.networkChanges > changes);
        await(() -> engine.hostDns.equals(List.of("192.168.1.1")));
        assertEquals(R.string.connected, ClientVpnService.message);

        // Announces the same Wi-Fi network (id 11) again, this time with a private DNS server
        // name. The service then marks private DNS as pinned, rebuilds the tunnel with no DNS
        // servers and tells the user that private names are unavailable.
        network(11, true, "192.168.1.20", "dns.example");
        await(() -> ClientVpnService.pinnedPrivateDns && ShadowVpnBuilder.established.dnsServers.isEmpty());
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.private_names_unavailable)));

        lose(wifi);
        // A new Network object with id 12 stands for the cellular network from connect, so losing
        // it removes the last network.
        lose(ShadowNetwork.newInstance(12));
        // With both networks lost the service reports offline and has no transport.
        await(() -> ClientVpnService.message == R.string.offline);
        assertEquals("", ClientVpnService.transport);
    }

    @Test public void diagnosticProbesTheTargetThroughTheTunnelAndShares() throws Exception {
        MainActivity activity = connect("Probing phone", true);
        // Port 0 makes the system choose a free port, and the socket listens on loopback only.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The tunnel's network is registered with the phone's tunnel address and its route, so
            // the diagnostic can find it, and its sockets are sent to loopback.
            Network vpn = vpnNetwork(ClientVpnService.privateIP, "100.70.0.0/16");
            shadowOf(vpn).setSocketFactory(loopback());
            store().change(p -> p.put("diagnosticHost", "100.70.0.9").put("diagnosticPort", "" + target.getLocalPort()));
            click(activity, R.string.diag_title);
            String reachable = activity.getString(R.string.diag_server_reachable);
            // The report is finished once the reachable text is followed by " (".
            await(() -> shadowOf(dialog()).getMessage().toString().contains(reachable + " ("));
            String report = shadowOf(dialog()).getMessage().toString();
            // The report also states that the internet is validated over Wi-Fi and includes the
            // connected status.
            assertTrue(report, report.contains(activity.getString(R.string.diag_internet_validated, activity.getString(R.string.wifi))));
            assertTrue(report, report.contains(activity.getString(R.string.connected)));
            // The positive button shares the report: it starts a chooser whose inner intent
            // carries exactly the report text.
            answer(AlertDialog.BUTTON_POSITIVE);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(report, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        }
        // The socket is closed when this block ends, so nothing listens on the stored port
        // afterwards and the probe reports the server unreachable.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            store().change(p -> p.put("diagnosticPort", "" + closed.getLocalPort()));
        }
        var unreachable = ConnectionDiagnostic.check(app(), profile());
        assertEquals(R.string.diag_server_unreachable, unreachable.server);
        // Even a failed probe records a non-negative elapsed time.
        assertTrue(unreachable.elapsed >= 0);
        store().change(p -> p.put("diagnosticHost", "10.1.2.3"));
        assertEquals(R.string.diag_server_no_route, ConnectionDiagnostic.check(app(), profile()).server);
        // The phone's own tunnel address lies inside the route, but the diagnostic still reports
        // no route for it.
        store().change(p -> p.put("diagnosticHost", ClientVpnService.privateIP));
        assertEquals(R.string.diag_server_no_route, ConnectionDiagnostic.check(app(), profile()).server);
    }

    /** The tunnel's sockets, as the host routes them: to the same port on loopback. */
    static SocketFactory loopback() {
        // Only the no-argument createSocket is supported; the other overloads throw, so the test
        // fails if the diagnostic uses them.
        return new SocketFactory() {
            @Override public Socket createSocket() {
                return new Socket() {
                    @Override public void connect(SocketAddress address, int timeout) throws IOException {
                        super.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                ((InetSocketAddress) address).getPort()), timeout);
                    }
                };
            }
            @Override public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }
            @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { throw new UnsupportedOperationException(); }
        };
    }

    @Test public void bootResumesAnEnrolledUnpausedPhoneOnly() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // The profile is enrolled but paused.
        store().change(p -> p.put("networkId", NETWORK_ID).put("deviceId", "1".repeat(32)).put("paused", true));
        var installer = app().getSharedPreferences("gsa_app_updates", 0);
        // A stored installer session id that the package installer has no session for.
        installer.edit().putInt("session", 4321).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // Boot schedules job 817 in both cases. Waiting for it shows the boot broadcast has been
        // handled before checking that no service started.
        await(() -> jobs.getPendingJob(817) != null);
        assertNull(startRequestedService());
        // Boot drops the stored session because the package installer does not know it.
        assertFalse("a session the system forgot is forgotten", installer.contains("session"));

        store().change(p -> p.put("paused", false));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        // Once the profile is unpaused, the same broadcast starts the tunnel service.
        assertNotNull(startRequestedService());
    }
}
