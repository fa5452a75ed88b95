// Stand-in for the native engine behind io.obnetro.gomobile.android (a Go VPN engine driven by a
// management server, not here and not rebuilt). Robolectric shadows, registered for every run in
// robolectric.properties, give the bindings' natives that the app calls a plain Java body: lists
// and settings hold their values, the setup-key login asks the API stand-in's management login for
// the device's tunnel address and saves the engine config, and the client brings the tunnel up
// through the app's TunAdapter from that config and reports its state until it is stopped.
package engine;

import api.Manager;

import io.obnetro.gomobile.android.Android;
import io.obnetro.gomobile.android.Auth;
import io.obnetro.gomobile.android.Client;
import io.obnetro.gomobile.android.ConnectionListener;
import io.obnetro.gomobile.android.DNSList;
import io.obnetro.gomobile.android.DnsReadyListener;
import io.obnetro.gomobile.android.EnvList;
import io.obnetro.gomobile.android.ErrListener;
import io.obnetro.gomobile.android.IFaceDiscover;
import io.obnetro.gomobile.android.NetworkChangeListener;
import io.obnetro.gomobile.android.PlatformFiles;
import io.obnetro.gomobile.android.TunAdapter;
import io.obnetro.gomobile.android.TunSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows whose bodies replace the bindings' methods. ShadowAuth posts the setup key
 * and node name to the management login through Manager.call. It adds ManagementURL to the reply
 * and moves the result onto the config path through a temporary file, then calls the listener
 * before returning. ShadowClient.runWithoutLogin reads that config and configures the tunnel
 * through the app's TunAdapter. It then blocks on the client's monitor, reporting a state only
 * when setNetworkAvailable changes it, until stop() wakes it and it reports disconnected.
 */
public final class Engine {
    private Engine() {}

    @Implements(Android.class)
    public static class ShadowAndroid {
        @Implementation
        protected static Client newClient(long sdk, String nodeName, String version, TunAdapter tunAdapter,
                                          IFaceDiscover iFaceDiscover, NetworkChangeListener networkChangeListener) {
            return new Client(sdk, nodeName, version, tunAdapter, iFaceDiscover, networkChangeListener);
        }

        @Implementation
        protected static Auth newAuth(String configPath, String managementAddress) {
            return new Auth(configPath, managementAddress);
        }

        @Implementation
        protected static EnvList newEnvList() {
            return new EnvList();
        }
    }

    @Implements(Auth.class)
    public static class ShadowAuth {
        private String configPath, managementAddress;

        @Implementation
        protected void __constructor__(String configPath, String managementAddress) {
            this.configPath = configPath;
            this.managementAddress = managementAddress;
        }

        /** Logs in at the management server and saves the config that the client runs from. */
        @Implementation
        protected void loginWithSetupKeyAndSaveConfig(ErrListener listener, String setupKey, String nodeName) {
            try {
                if (setupKey.isEmpty()) throw new IllegalArgumentException("A setup key is required");
                JSONObject config = Manager.call("POST", managementAddress + "/management/login",
                        new JSONObject().put("setupKey", setupKey).put("nodeName", nodeName));
                config.put("ManagementURL", managementAddress);
                Path path = Paths.get(configPath);
                Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
                Files.write(temporary, config.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception failure) {
                listener.onError(failure);
                return;
            }
            listener.onSuccess();
        }
    }

    @Implements(Client.class)
    public static class ShadowClient {
        /** The client made last, for the host's and tests' view of the engine. */
        public static volatile ShadowClient latest;
        private TunAdapter tunAdapter;
        private ConnectionListener listener;
        private boolean networkAvailable, stopped;
        private String routes = "", searchDomains = "";
        public volatile long tunFd = -1;
        public volatile int networkChanges;
        public volatile List<String> hostDns = new ArrayList<>();

        @Implementation
        protected void __constructor__(long sdk, String nodeName, String version, TunAdapter tunAdapter,
                                       IFaceDiscover iFaceDiscover, NetworkChangeListener networkChangeListener) {
            this.tunAdapter = tunAdapter;
            latest = this;
        }

        @Implementation
        protected synchronized void setNetworkAvailable(boolean available) {
            networkAvailable = available;
            notifyAll();
        }

        @Implementation
        protected synchronized void setConnectionListener(ConnectionListener listener) {
            this.listener = listener;
        }

        /**
         * Configures the tunnel from the saved config, then reports connected while a network is
         * available (connecting while none is) until stop(). A missing or broken config throws.
         */
        @Implementation
        protected void runWithoutLogin(PlatformFiles files, DNSList dns, DnsReadyListener ready, EnvList env)
                throws Exception {
            JSONObject config = new JSONObject(new String(
                    Files.readAllBytes(Paths.get(files.configurationFilePath())), StandardCharsets.UTF_8));
            String address = config.getString("Address");
            synchronized (this) {
                routes = config.getString("Routes");
                searchDomains = config.optString("SearchDomains");
            }
            tunFd = tunAdapter.configureInterface(address, "", config.getLong("MTU"),
                    config.optString("DNS"), searchDomains, routes);
            ready.onReady();
            synchronized (this) {
                if (listener != null) listener.onAddressChanged(address, "");
                long reported = -1;
                while (!stopped) {
                    long state = networkAvailable ? Android.ClientStateConnected : Android.ClientStateConnecting;
                    if (state != reported && listener != null) listener.onStateChanged(state);
                    reported = state;
                    wait();
                }
                if (listener != null) listener.onStateChanged(Android.ClientStateDisconnected);
            }
        }

        @Implementation
        protected synchronized void stop() {
            stopped = true;
            notifyAll();
        }

        @Implementation
        protected synchronized TunSettings getTunSettings() {
            TunSettings settings = new TunSettings();
            settings.setRoutes(routes);
            settings.setSearchDomains(searchDomains);
            return settings;
        }

        @Implementation
        protected void renewTun(long fd) {
            tunFd = fd;
        }

        @Implementation
        protected void notifyNetworkChange() {
            networkChanges++;
        }

        @Implementation
        protected void onUpdatedHostDNS(DNSList list) throws Exception {
            List<String> servers = new ArrayList<>();
            for (long i = 0; i < list.size(); i++) servers.add(list.get(i));
            hostDns = servers;
        }
    }

    @Implements(DNSList.class)
    public static class ShadowDNSList {
        private final List<String> entries = new ArrayList<>();

        @Implementation
        protected void add(String entry) {
            entries.add(entry);
        }

        @Implementation
        protected String get(long index) {
            return entries.get((int) index);
        }

        @Implementation
        protected long size() {
            return entries.size();
        }
    }

    @Implements(EnvList.class)
    public static class ShadowEnvList {
        private final Map<String, String> values = new HashMap<>();

        @Implementation
        protected String get(String key) {
            return values.get(key);
        }

        @Implementation
        protected void put(String key, String value) {
            values.put(key, value);
        }
    }

    @Implements(TunSettings.class)
    public static class ShadowTunSettings {
        private String routes, searchDomains;

        @Implementation
        protected String getRoutes() {
            return routes;
        }

        @Implementation
        protected void setRoutes(String value) {
            routes = value;
        }

        @Implementation
        protected String getSearchDomains() {
            return searchDomains;
        }

        @Implementation
        protected void setSearchDomains(String value) {
            searchDomains = value;
        }
    }
}
