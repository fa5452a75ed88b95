/*
 * Checks the rules the tunnel uses to pick and report networks: ranking and preference, the switch
 * hold in NetworkChoice, and how TunnelStatus maps network and engine state. Also covers private
 * DNS detection, DiagnosticTarget parsing and ConnectionDiagnostic's results before a tunnel runs.
 * Every case calls the code directly, with no activity or service running.
 */
package dz.gsa.connect;

import static org.junit.Assert.*;

import android.net.LinkProperties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    @Test public void rankPutsValidatedFirstThenWifiMobileOther() {
        // Ranks come out as 5, 4 and 3 for validated Wi-Fi, mobile and other, then 2, 1 and 0
        // unvalidated; no internet or a VPN gives -1.
        int[] order = {
            NetworkChoice.rank(true, true, false, true, false),
            NetworkChoice.rank(true, true, false, false, true),
            NetworkChoice.rank(true, true, false, false, false),
            NetworkChoice.rank(true, false, false, true, false),
            NetworkChoice.rank(true, false, false, false, true),
            NetworkChoice.rank(true, false, false, false, false)};
        for (int i = 1; i < order.length; i++) assertTrue(order[i - 1] > order[i]);
        assertTrue(order[order.length - 1] >= 0);
        assertEquals(-1, NetworkChoice.rank(false, true, false, true, false));
        assertEquals(-1, NetworkChoice.rank(true, true, true, true, false));
    }

    @Test public void preferenceNeverTakesUnusableAndKeepsCurrentOnTies() {
        assertFalse(NetworkChoice.prefers(-1, -1, true));
        assertTrue(NetworkChoice.prefers(0, -1, false));
        // On a tie the current network wins, and a network that is not current never displaces it.
        assertTrue(NetworkChoice.prefers(3, 3, true));
        assertFalse(NetworkChoice.prefers(3, 3, false));
        assertFalse(NetworkChoice.prefers(2, 3, true));
    }

    @Test public void betterNetworkIsTakenOnlyAfterTheHold() {
        NetworkChoice<String> choice = new NetworkChoice<>();
        // An unusable current network gives the best one at once and clears any candidate, so
        // waitMillis is 0.
        assertEquals("wifi", choice.select(null, "wifi", false, 0));
        assertEquals("mobile", choice.select("wifi", "mobile", false, 10));
        assertEquals(0, choice.waitMillis(10));

        // At 1,000 Wi-Fi becomes the candidate, so the wait is 1,000 + 5,000 - 1,000 = 5,000. At
        // 5,999 it is still held, with a wait of max(1, 1) = 1. At 6,000 the hold of 5,000 has
        // passed and Wi-Fi is taken.
        assertEquals("mobile", choice.select("mobile", "wifi", true, 1_000));
        assertEquals(NetworkChoice.HOLD_MILLIS, choice.waitMillis(1_000));
        assertEquals("mobile", choice.select("mobile", "wifi", true, 1_000 + NetworkChoice.HOLD_MILLIS - 1));
        assertEquals(1, choice.waitMillis(1_000 + NetworkChoice.HOLD_MILLIS - 1));
        assertEquals("wifi", choice.select("mobile", "wifi", true, 1_000 + NetworkChoice.HOLD_MILLIS));
        assertEquals(0, choice.waitMillis(1_000 + NetworkChoice.HOLD_MILLIS));

        // Invalidating the candidate clears it, so the next select starts a fresh hold from 25,000
        // and keeps Wi-Fi.
        assertEquals("wifi", choice.select("wifi", "ethernet", true, 20_000));
        choice.invalidate("ethernet");
        assertEquals(0, choice.waitMillis(20_001));
        assertEquals("wifi", choice.select("wifi", "ethernet", true, 20_000 + NetworkChoice.HOLD_MILLIS));
    }

    @Test public void tunnelStatusFollowsNetworkAndEngine() {
        // Losing the network gives OFFLINE even while connected, and gaining one follows the
        // engine. Keeping a network leaves the status UNCHANGED. From the engine, connected wins
        // even with no network.
        assertEquals(TunnelStatus.OFFLINE, TunnelStatus.afterNetworkSelection(true, false, true));
        assertEquals(TunnelStatus.CONNECTED, TunnelStatus.afterNetworkSelection(false, true, true));
        assertEquals(TunnelStatus.CONNECTING, TunnelStatus.afterNetworkSelection(false, true, false));
        assertEquals(TunnelStatus.UNCHANGED, TunnelStatus.afterNetworkSelection(true, true, false));
        assertEquals(TunnelStatus.CONNECTED, TunnelStatus.fromEngine(false, true));
        assertEquals(TunnelStatus.CONNECTING, TunnelStatus.fromEngine(true, false));
        assertEquals(TunnelStatus.OFFLINE, TunnelStatus.fromEngine(false, false));
    }

    @Test public void onlyAPinnedPrivateDnsHostTurnsTheMeshResolverOff() {
        assertEquals("", PrivateDnsSupport.pinnedHost(null));
        LinkProperties properties = new LinkProperties();
        assertEquals("", PrivateDnsSupport.pinnedHost(properties));
        assertTrue(PrivateDnsSupport.useMeshResolver(""));
        properties.setUsePrivateDns(true);
        properties.setPrivateDnsServerName("dns.example");
        // Passes only when the runtime reports SDK 28 or later, since pinnedHost returns "" below
        // that.
        assertEquals("dns.example", PrivateDnsSupport.pinnedHost(properties));
        assertFalse(PrivateDnsSupport.useMeshResolver("dns.example"));
    }

    @Test public void diagnosticTargetTakesOnlyPlainPrivateIpv4AndPort() {
        // Accepted addresses sit at the top of 100.64/10 and 172.16/12, with ports from 1 to
        // 65535. Refused: a leading zero, a trailing dot, three octets, 256, addresses just
        // outside those ranges and 192.168/16, and ports out of range.
        assertEquals("/100.127.0.1:1", DiagnosticTarget.parse("100.127.0.1", "1").socketAddress().toString());
        assertEquals(65535, DiagnosticTarget.parse("172.31.0.1", "65535").socketAddress().getPort());
        for (String[] bad : new String[][] {{"10.0.0.01", "80"}, {"10.0.0.1.", "80"}, {"10.0.0", "80"},
                {"10.0.0.256", "80"}, {"172.32.0.1", "80"}, {"100.128.0.1", "80"}, {"192.169.0.1", "80"},
                {"10.0.0.1", "0"}, {"10.0.0.1", "65536"}, {"10.0.0.1", "123456"}, {"10.0.0.1", "-1"}})
            assertNull(bad[0] + ":" + bad[1], DiagnosticTarget.parse(bad[0], bad[1]));
    }

    @Test public void diagnosticSkipsTheServerUnlessTheTunnelIsConnected() throws Exception {
        JSONObject profile = new JSONObject();
        // An empty profile reports both parts unconfigured. With a deviceId and target but no
        // running tunnel, the VPN reads stopped, the server check is skipped and elapsed is -1. A
        // paused profile reads paused.
        var result = ConnectionDiagnostic.check(Phone.app(), profile);
        assertEquals(R.string.diag_vpn_unconfigured, result.vpn);
        assertEquals(R.string.diag_server_unconfigured, result.server);
        profile.put("deviceId", "4".repeat(32)).put("diagnosticHost", "100.70.0.9").put("diagnosticPort", "3389");
        result = ConnectionDiagnostic.check(Phone.app(), profile);
        assertEquals(R.string.diag_vpn_stopped, result.vpn);
        assertEquals(R.string.diag_server_skipped, result.server);
        assertEquals(-1, result.elapsed);
        assertEquals(R.string.paused, ConnectionDiagnostic.check(Phone.app(), profile.put("paused", true)).vpn);
    }
}
