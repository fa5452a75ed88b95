/*
 * Test helpers that play the phone around the app under Robolectric. They build fake networks and
 * announce them to every registered ConnectivityManager callback, start the tunnel service the app
 * asked for, find and click visible views and dialog buttons, and wait by stepping the main
 * looper. Started services are kept in a static list, so shutdown can destroy the live one and
 * reset the service's static fields between tests. Clicks and dialog answers idle the main looper
 * afterwards, so work posted by the click has run before the caller checks anything.
 */
package dz.gsa.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** The host's part in tests: the phone's networks, starting services, the screen's views. */
final class Phone {
    /**
     * Network id used to enroll test phones; ProfileStoreTest shows it is also the settings
     * password until one is set.
     */
    static final String NETWORK_ID = "5f3a9c2e7b1d4086";
    /**
     * Controllers of every tunnel service started through startRequestedService. The list is
     * static, so shutdown must clear it or the next test would see the previous test's services.
     */
    private static final List<ServiceController<ClientVpnService>> services = new ArrayList<>();

    private Phone() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh store on each call, so every read goes back to what was last written rather than to
     * a cached copy.
     */
    static ProfileStore store() {
        return new ProfileStore(app());
    }

    /**
     * Wraps any read failure in an AssertionError, so the checked exception does not stop it being
     * used inside await's BooleanSupplier lambdas.
     */
    static JSONObject profile() {
        try {
            return store().read();
        } catch (Exception unreadable) {
            throw new AssertionError(unreadable);
        }
    }

    /** Runs the main looper, with its clock, until the condition holds (at most 30 s). */
    static void await(BooleanSupplier condition) {
        // 30_000_000_000 ns is 30 s of real time, measured separately from the looper's simulated
        // clock.
        long deadline = System.nanoTime() + 30_000_000_000L;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // Moves the main looper's clock on by 100 ms and runs what falls due. This is what
            // lets delayed posts, such as a held network switch, fire during a wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep so work on background threads can progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    static ActivityController<MainActivity> open() {
        // A null prepare result makes VpnService.prepare report the VPN as already allowed, so the
        // activity never shows the system consent screen.
        ShadowVpnService.setPrepareResult(null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the tunnel service as Android does when the app asked for it; null when it did not. */
    static ClientVpnService startRequestedService() {
        // getNextStartedService removes the intent from the queue, so a started intent for another
        // service is consumed and dropped here. Callers that only want to know whether a request
        // exists use peekNextStartedService instead.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null || !ClientVpnService.class.getName().equals(started.getComponent().getClassName()))
            return null;
        ServiceController<ClientVpnService> controller =
                Robolectric.buildService(ClientVpnService.class, started).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** Ends the services that a test started, as Android does when the process goes. */
    static void shutdown() {
        // Only the controller whose service is still the current instance is destroyed, so a
        // service that has already been replaced is not destroyed a second time.
        for (ServiceController<ClientVpnService> controller : services)
            if (ClientVpnService.instance == controller.get()) controller.destroy();
        services.clear();
        // The service keeps this state in static fields that outlive a test, so they are put back
        // to their starting values here.
        ClientVpnService.pinnedPrivateDns = false;
        ClientVpnService.privateIP = "";
        ClientVpnService.transport = "";
        Host.ShadowAlwaysOnVpn.alwaysOn = false;
    }

    static Network network(int id, boolean wifi, String address, String privateDns) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Each network carries exactly one transport, Wi-Fi or cellular, and both INTERNET and
        // VALIDATED, so the app sees it as usable.
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        properties.setDnsServers(List.of(InetAddress.getByName(address.replaceAll("\\d+$", "1"))));
        // A non-null name turns on private DNS with that server name; with null the network has no
        // private DNS.
        if (privateDns != null) {
            properties.setUsePrivateDns(true);
            properties.setPrivateDnsServerName(privateDns);
        }
        ConnectivityManager connectivity = register(network, capabilities, properties);
        // Every callback receives the same sequence Android sends: available, then capabilities,
        // then link properties. Calling this again with the same id re-announces the network with
        // the new properties.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
            callback.onLinkPropertiesChanged(network, properties);
        }
        return network;
    }

    /**
     * The network is removed from the manager before onLost is sent, so a callback that queries
     * the manager no longer finds it.
     */
    static void lose(Network network) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).removeNetwork(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(network);
    }

    /** The tunnel's network as Android shows it once established: its address and routes. */
    static Network vpnNetwork(String address, String route) throws Exception {
        // The tunnel's network always gets id 90, a /16 address and one route with no gateway and
        // no interface. It is only registered, and no callback is told about it, so the app sees
        // it only when it looks it up.
        Network network = ShadowNetwork.newInstance(90);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 16));
        String[] prefix = route.split("/");
        properties.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName(prefix[0]), Integer.parseInt(prefix[1])), null, null));
        register(network, capabilities, properties);
        return network;
    }

    /** Lets ConnectivityManager list the network with its capabilities and properties. */
    private static ConnectivityManager register(Network network, NetworkCapabilities capabilities, LinkProperties properties) {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The network is added with no NetworkInfo; only its capabilities and link properties are
        // set.
        shadowOf(connectivity).addNetwork(network, null);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivity).setLinkProperties(network, properties);
        return connectivity;
    }

    /**
     * Walks the tree depth first, each parent before its children. A view that is not VISIBLE is
     * skipped together with its whole subtree, so hidden or gone controls never match.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) found.add(type.cast(root));
        if (root instanceof ViewGroup group && root.getVisibility() == View.VISIBLE)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Buttons and edit fields are TextViews too, so their labels and contents appear in this
        // list in tree order.
        for (TextView view : views(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    static TextView view(View root, String text) {
        return view(root, text, TextView.class);
    }

    static <T extends TextView> T view(View root, String text, Class<T> type) {
        // Returns the first visible view of the type whose text equals the given text exactly,
        // with no trimming or case folding.
        for (T view : views(root, type))
            if (view.getText().toString().equals(text)) return view;
        // On failure the message lists every visible text, to show what the screen actually read.
        throw new AssertionError("no view reads " + text + " in " + texts(root));
    }

    /** Opens the settings of an enrolled phone with the settings password. */
    static void unlock(Activity activity, String password) {
        click(activity, R.string.settings);
        // Types the password into the first visible edit field of the dialog that the settings
        // button opened.
        views(dialogView(), EditText.class).get(0).setText(password);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits until the latest dialog is showing and contains the retry label.
        await(() -> dialog().isShowing() && texts(dialogView()).contains(activity.getString(R.string.retry)));
    }

    static void click(Activity activity, int label) {
        click(activity.getWindow().getDecorView(), label);
    }

    /** Clicks one of the latest dialog's own buttons. */
    static void answer(int which) {
        // Uses the dialog's own button slot (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL)
        // rather than looking for a label. Idling afterwards runs what the click posted.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button labelled so in the latest dialog. */
    static void press(int label) {
        click(dialogView(), label);
    }

    private static void click(View root, int label) {
        // The label is a string resource resolved through the app, and it must belong to a visible
        // Button. A TextView with the same text does not match.
        view(root, app().getString(label), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // The most recent AlertDialog Robolectric has recorded; it may already be dismissed, and
        // it is null before any dialog was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }
}
