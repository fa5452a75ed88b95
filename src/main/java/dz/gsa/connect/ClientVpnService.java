/*
 * Runs a device VPN tunnel around a gomobile engine `Client`, and keeps it tied to one chosen
 * physical network and to server approval. Connectivity callbacks on the main looper fill a map of
 * non-VPN internet networks, and `chooseNetwork` selects one, binds the process to it and passes
 * changes to the engine. A control thread reads the profile store, asks the server for approval at
 * least daily, starts the engine thread and waits on the `wake` monitor, which network arrival,
 * engine exit, binding, resume and shutdown all notify. One event executor runs DNS pushes, tunnel
 * rebuilds and reports in order. The one-way `stopped` flag and identity checks against `client`
 * make late callbacks from a replaced engine do nothing.
 */
package dz.gsa.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;

import io.obnetro.gomobile.android.Android;
import io.obnetro.gomobile.android.Client;
import io.obnetro.gomobile.android.ConnectionListener;
import io.obnetro.gomobile.android.DNSList;
import io.obnetro.gomobile.android.ErrListener;
import io.obnetro.gomobile.android.NetworkChangeListener;
import io.obnetro.gomobile.android.PlatformFiles;
import io.obnetro.gomobile.android.TunAdapter;
import io.obnetro.gomobile.android.TunSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the ObneTro tunnel alive. */
public final class ClientVpnService extends VpnService {
    /**
     * The live service, set in onCreate and cleared in onDestroy only while it still points here;
     * static helpers copy it into a local once because it can change between reads.
     */
    static volatile ClientVpnService instance;
    /**
     * String resource id of the current status, written by state() and shown as the notification
     * text by foreground().
     */
    static volatile int message = R.string.connecting;
    /**
     * First IPv4 address of the tunnel, from the engine's address callback or the server's report
     * reply; stopEngine resets it to empty.
     */
    static volatile String privateIP = "";
    static volatile String transport = "";
    /**
     * True when the selected network has a private DNS host for which
     * PrivateDnsSupport.useMeshResolver returns false.
     */
    static volatile boolean pinnedPrivateDns = false;

    /**
     * Monitor the control thread waits on; notified when a first network appears, the engine
     * thread ends, the device becomes bound, control is resumed, or the service stops.
     */
    private final Object wake = new Object();
    /**
     * `stopped` only ever goes from false to true; `running` is set in startEngine and cleared
     * when the engine thread ends; `connected` follows the engine's reported state.
     */
    private volatile boolean stopped, running, connected;
    /**
     * The active engine; callbacks compare their own client against this field so that events from
     * a stopped or replaced engine are dropped.
     */
    private volatile Client client;
    private BroadcastReceiver unlockReceiver;
    private Thread control, engine;
    private ProfileStore store;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Every connectivity callback and every chooseNetwork run is posted to this main-looper
     * handler, so the `networks` map is only touched on that thread.
     */
    private final Handler networkHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order makes chooseNetwork visit networks in the order onAvailable saw them.
     */
    private final Map<Network, NetworkDetails> networks = new LinkedHashMap<>();
    private final NetworkChoice<Network> networkChoice = new NetworkChoice<>();
    /**
     * A single shared Runnable, so removeCallbacks can cancel both pending and delayed runs of
     * chooseNetwork.
     */
    private final Runnable selectNetwork = this::chooseNetwork;
    private volatile UnderlyingNetwork underlying;
    /**
     * One worker thread, so queued actions run one at a time in submit order; onDestroy shuts it
     * down.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private final Object reportLock = new Object();
    /**
     * `currentManagementReported` becomes true once the server confirms it recorded the management
     * host; `waitingForNetwork` is true only while awaitNetwork is blocked, so chooseNetwork
     * notifies only then.
     */
    private boolean currentManagementReported, waitingForNetwork;
    /**
     * Wall-clock time before which the control loop will not restart the engine; set 10 s after
     * each engine exit.
     */
    private volatile long engineRetryAt;
    private final Object tunLock = new Object();
    /**
     * Last interface settings passed to configureInterface, guarded by tunLock and reused by
     * renewTun to rebuild the interface.
     */
    private String tunAddress = "", tunV6 = "", tunDns = "", tunDomains = "", tunRoutes = "";
    private String tunPrivateDnsHost = "";
    private long tunMtu;
    /**
     * Device id read once by the control loop; sameProfile and update compare the stored profile
     * against it.
     */
    private String deviceId = "";

    /**
     * Sets the static status to offline, enters the foreground at once, then asks for callbacks
     * about networks that have internet and are not VPNs, delivered on networkHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        store = new ProfileStore(this);
        connectivity = getSystemService(ConnectivityManager.class);
        message = R.string.offline;
        transport = "";
        pinnedPrivateDns = false;
        foreground();
        callback = new ConnectivityManager.NetworkCallback() {
            // A new network gets empty details whose rank stays -1 until both capabilities and
            // link properties arrive, so no choice is scheduled yet.
            @Override public void onAvailable(Network network) {
                networks.put(network, new NetworkDetails());
            }
            // Dropping the lost network and invalidating it in networkChoice lets the next choice
            // move away from it.
            @Override public void onLost(Network network) {
                networks.remove(network);
                networkChoice.invalidate(network);
                scheduleNetworkChoice();
            }
            // Networks missing from the map are ignored; a rank below zero here means the network
            // is blocked or still lacks link properties.
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                final NetworkDetails details = networks.get(network);
                if (details == null) return;
                details.capabilities = capabilities;
                if (details.rank() < 0) networkChoice.invalidate(network);
                scheduleNetworkChoice();
            }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                final NetworkDetails details = networks.get(network);
                if (details == null) return;
                details.properties = properties;
                scheduleNetworkChoice();
            }
            // Becoming blocked invalidates the network at once; unblocking only reschedules a
            // choice.
            @Override public void onBlockedStatusChanged(Network network, boolean blocked) {
                final NetworkDetails details = networks.get(network);
                if (details == null) return;
                details.blocked = blocked;
                if (blocked) networkChoice.invalidate(network);
                scheduleNetworkChoice();
            }
        };
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build(), callback, networkHandler);
    }

    /**
     * Shows offline when no network is selected yet. Before the user unlocks the device, an unlock
     * receiver is registered, and the unlock state is checked again after registration in case the
     * unlock happened between the two. START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (underlying == null) state(R.string.offline);
        if (!StartupSupport.unlocked(this)) {
            if (unlockReceiver == null) {
                unlockReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) resumeControl();
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_USER_UNLOCKED);
                // On API 33 and above, RECEIVER_NOT_EXPORTED keeps this receiver closed to other
                // apps; older versions use the plain overload.
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(unlockReceiver, filter, RECEIVER_NOT_EXPORTED);
                else registerReceiver(unlockReceiver, filter);
            }
            if (StartupSupport.unlocked(this)) resumeControl();
        } else resumeControl();
        return START_STICKY;
    }

    /**
     * Synchronized so two callers cannot both create a control thread. Once unlocked, it drops the
     * unlock receiver, then either starts the control loop or wakes the existing one so it
     * rechecks its state.
     */
    private synchronized void resumeControl() {
        if (stopped || !StartupSupport.unlocked(this)) return;
        if (unlockReceiver != null) {
            unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        if (control == null) {
            control = new Thread(this::controlLoop, "GSA approval and daily check");
            control.start();
        } else synchronized (wake) {
            wake.notifyAll();
        }
    }

    /**
     * Recreates the low-importance, silent channel and posts notification 41 with the current
     * status text; reusing the same id replaces the shown notification instead of adding one, and
     * tapping it opens MainActivity.
     */
    private void foreground() {
        final NotificationManager manager = getSystemService(NotificationManager.class);
        final NotificationChannel channel = new NotificationChannel("gsa-network",
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(41, new Notification.Builder(this, "gsa-network")
            .setSmallIcon(R.drawable.ic_gsa)
            .setContentTitle("GSA Connect")
            .setContentText(getString(message))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build());
    }

    /**
     * Posts the notification refresh to the main looper; after the service stops, the posted
     * refresh does nothing.
     */
    private void state(int code) {
        message = code;
        new Handler(getMainLooper()).post(() -> {
            if (!stopped) foreground();
        });
    }

    /**
     * Returns the selected underlying network of the live service, or null when there is no
     * service, no selection, or the service has stopped.
     */
    static Network diagnosticUnderlying() {
        final ClientVpnService service = instance;
        final UnderlyingNetwork selected = service == null ? null : service.underlying;
        return selected == null || service.stopped ? null : selected.network();
    }

    /**
     * Removing before posting collapses a burst of callbacks into one chooseNetwork run and also
     * cancels any delayed run scheduled by an earlier choice.
     */
    private void scheduleNetworkChoice() {
        networkHandler.removeCallbacks(selectNetwork);
        networkHandler.post(selectNetwork);
    }

    /**
     * Scans the tracked networks for the one NetworkChoice.prefers picks, telling it whether each
     * candidate is the current network. networkChoice.select then decides between keeping the
     * current network and switching. A positive waitMillis schedules another pass. A changed
     * choice is bound to the process and set as the VPN's underlying network, and then the engine
     * is told what changed.
     */
    private synchronized void chooseNetwork() {
        if (stopped) return;
        final UnderlyingNetwork previous = underlying;
        final Network current = previous == null ? null : previous.network();
        Network chosen = null;
        int chosenRank = -1;
        for (Map.Entry<Network, NetworkDetails> entry : networks.entrySet()) {
            final int rank = entry.getValue().rank();
            if (NetworkChoice.prefers(rank, chosenRank, entry.getKey().equals(current))) {
                chosen = entry.getKey();
                chosenRank = rank;
            }
        }
        final NetworkDetails currentDetails = networks.get(current);
        final long now = SystemClock.elapsedRealtime();
        chosen = networkChoice.select(current, chosen, currentDetails != null && currentDetails.rank() >= 0, now);
        final long waitMs = networkChoice.waitMillis(now);
        if (waitMs > 0) networkHandler.postDelayed(selectNetwork, waitMs);
        final boolean changed = !Objects.equals(current, chosen);
        // bindProcessToNetwork(null) clears the binding when nothing is chosen. When binding to a
        // real network fails, that network is removed and the choice is run again; later
        // capability or link updates for it are then ignored unless onAvailable adds it back.
        if (changed && !connectivity.bindProcessToNetwork(chosen) && chosen != null) {
            networks.remove(chosen);
            scheduleNetworkChoice();
            return;
        }
        final NetworkDetails details = networks.get(chosen);
        final UnderlyingNetwork selected = details == null ? null
            : new UnderlyingNetwork(chosen, details.capabilities, details.properties);
        underlying = selected;
        transport = selected == null ? "" : getString(selected.transport());
        pinnedPrivateDns = selected != null && !PrivateDnsSupport.useMeshResolver(selected.pinnedHost());
        // Passing null lets the VPN follow the system default network.
        if (changed) setUnderlyingNetworks(chosen == null ? null : new Network[]{chosen});
        // While the engine is not running, a pending or unavailable approval message stays on
        // screen instead of being replaced by a network status.
        if (running || (message != R.string.pending && message != R.string.unavailable)) {
            showTunnelStatus(TunnelStatus.afterNetworkSelection(
                    previous != null, selected != null, connected));
        }
        final Client active = client;
        if (active != null) {
            // The engine hears about availability only on the step between no network and some
            // network. In the checks below, when `changed` is false and `selected` is non-null,
            // `previous` is also non-null, so its properties are safe to read.
            if ((previous == null) != (selected == null)) active.setNetworkAvailable(selected != null);
            if (selected != null && (changed || !previous.properties().getLinkAddresses()
                    .equals(selected.properties().getLinkAddresses()))) active.notifyNetworkChange();
            if (selected != null && (changed || !selected.properties().getDnsServers()
                    .equals(previous.properties().getDnsServers()))) event(() -> {
                try {
                    if (active == client) active.onUpdatedHostDNS(dnsServers());
                } catch (Exception ignored) {}
            });
            // A new network or a different pinned private DNS host can change which DNS server the
            // interface should carry, so the tunnel is rebuilt.
            if (selected != null && (changed || !previous.pinnedHost().equals(selected.pinnedHost())))
                renewTun();
        }
        // Only the step from no network to some network wakes the control loop, and only while it
        // is blocked in awaitNetwork.
        if (previous == null && selected != null) synchronized (wake) {
            if (waitingForNetwork) wake.notifyAll();
        }
    }

    /**
     * Maps the three tunnel states to status strings; any other value leaves the shown status
     * unchanged.
     */
    private void showTunnelStatus(TunnelStatus status) {
        switch (status) {
            case OFFLINE: state(R.string.offline); break;
            case CONNECTING: state(R.string.connecting); break;
            case CONNECTED: state(R.string.connected); break;
            default: break;
        }
    }

    /**
     * Runs on the main looper and ignores states from a replaced or stopped engine. On entering
     * connected, it queues a report that is tried up to 6 times, 5 s apart, with no sleep after
     * the last try. The retries stop early once the report succeeds or the engine leaves the
     * connected state.
     */
    private void observeEngineState(Client reporter, boolean management, long status) {
        networkHandler.post(() -> {
            if (stopped || client != reporter || !running) return;
            // Only the step into connected starts a report.
            final boolean enteredConnected = !connected && status == Android.ClientStateConnected;
            connected = status == Android.ClientStateConnected;
            // Disconnecting changes the connected flag but leaves the shown status as it is.
            if (status == Android.ClientStateDisconnecting) return;
            showTunnelStatus(TunnelStatus.fromEngine(underlying != null, connected));
            if (!enteredConnected) return;
            event(() -> {
                for (int attempt = 0; attempt < 6 && !stopped && connected && client == reporter; ++attempt) {
                    try {
                        if (report(reporter, management)) return;
                    } catch (Api.Failure failure) {
                        // Statuses 408, 409, 429 and 500 or above are retried; any other failure
                        // status, such as 404, ends the attempts, while non-HTTP exceptions are
                        // retried.
                        if (failure.status != 408 && failure.status != 409
                                && failure.status != 429 && failure.status < 500) return;
                    } catch (Exception ignored) {
                    }
                    if (attempt < 5) {
                        try {
                            Thread.sleep(5_000);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            });
        });
    }

    /**
     * Builds the engine's host DNS list from the selected network's DNS servers; with no network
     * the list is empty.
     */
    private DNSList dnsServers() {
        final DNSList servers = new DNSList();
        final UnderlyingNetwork selected = underlying;
        if (selected != null) for (InetAddress dns : selected.properties().getDnsServers()) {
            try {
                servers.add(dns.getHostAddress());
            } catch (Exception ignored) {}
        }
        return servers;
    }

    /**
     * Blocks for at most 15 s, or until chooseNetwork notifies. Because the flag is set under the
     * same lock that chooseNetwork takes after publishing `underlying`, a network that arrives
     * during the check still wakes this wait.
     */
    private void awaitNetwork() {
        synchronized (wake) {
            if (!stopped && underlying == null) {
                waitingForNetwork = true;
                try {
                    wake.wait(15_000);
                } catch (InterruptedException ignored) {
                } finally {
                    waitingForNetwork = false;
                }
            }
        }
    }

    /**
     * Waits for the given number of milliseconds, but never less than 1 s, so a zero or negative
     * due time still waits 1 s; any notify on `wake` or an interrupt ends the wait early.
     */
    private void sleepUntil(long milliseconds) {
        synchronized (wake) {
            if (stopped) return;
            try {
                wake.wait(Math.max(1000, milliseconds));
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Queues work unless stopped; once onDestroy has shut the executor down, the rejection is
     * ignored.
     */
    private void event(Runnable action) {
        if (!stopped) {
            try {
                events.execute(action);
            } catch (RejectedExecutionException ignored) {}
        }
    }

    static boolean hasActiveTunnel() {
        final ClientVpnService service = instance;
        return service != null && !service.stopped && service.running;
    }

    /**
     * Stops the live service from outside: marks it stopped, stops the engine, wakes and
     * interrupts the control thread, then waits up to 15 s for the engine thread. Returns true
     * when there was no service, no engine thread, or the thread has ended.
     */
    static boolean stopForRemoval() throws InterruptedException {
        final ClientVpnService service = instance;
        if (service == null) return true;
        service.stopped = true;
        service.stopEngine();
        synchronized (service.wake) {
            service.wake.notifyAll();
        }
        final Thread controlThread = service.control;
        if (controlThread != null) controlThread.interrupt();
        final Thread engineThread = service.engine;
        if (engineThread != null) engineThread.join(15_000);
        service.stopSelf();
        return engineThread == null || !engineThread.isAlive();
    }

    /**
     * False once the service stops or the stored profile belongs to a different device id than the
     * one this loop started with.
     */
    private boolean sameProfile() throws Exception {
        return !stopped && deviceId.equals(store.read().optString("deviceId"));
    }

    /**
     * The check is repeated inside store.change because the profile may be replaced between the
     * first read and the write.
     */
    private void update(ProfileStore.Change change) throws Exception {
        if (!sameProfile()) return;
        store.change(profile -> {
            // Do not write changed security state into a different device.
            if (deviceId.equals(profile.optString("deviceId"))) change.apply(profile);
        });
    }

    /**
     * Runs on the control thread until the profile changes, is paused or the service stops.
     * Approved, bound profiles checked within the last 24 h only keep the engine running.
     * Otherwise it waits for a network, asks the server for approval, stores the result and starts
     * or stops the engine. Any exception that escapes ends the loop with an unavailable status and
     * stops the service.
     */
    private void controlLoop() {
        try {
            JSONObject profile = store.read();
            deviceId = profile.optString("deviceId");
            // A device id must be exactly 32 lowercase hex characters; a malformed id or a paused
            // profile ends the service before any network work.
            if (!deviceId.matches("[a-f0-9]{32}") || profile.optBoolean("paused")) {
                stopSelf();
                return;
            }

            final File config = config();
            // When the profile was approved and checked less than 86,400,000 ms (24 h) ago and an
            // engine config exists, the engine starts at once, before any server call; a failing
            // enforce skips this and leaves it to the loop.
            if (profile.optBoolean("approved") && config.isFile()) {
                try {
                    ManagementEndpointMigration.enforce(config.toPath());
                    if (System.currentTimeMillis() - profile.optLong("checkedAt") < 86_400_000)
                        startEngine(profile, "");
                } catch (IOException | JSONException ignored) {}
            }

            while (sameProfile()) {
                profile = store.read();
                if (profile.optBoolean("paused")) return;
                // Milliseconds until the next daily check; for example, checkedAt 20 h ago gives
                // about 4 h, or 14,400,000 ms.
                long due = profile.optLong("checkedAt") + 86_400_000L - System.currentTimeMillis();
                // The server is asked again when the profile is not approved, not bound, or the
                // daily check is due; without a network the loop first waits for one.
                if (!profile.optBoolean("approved") || !profile.optBoolean("bound") || due <= 0) {
                    if (underlying == null) {
                        awaitNetwork();
                        continue;
                    }
                    try {
                        final JSONObject reply = Api.call("/device/" + deviceId + "?view=client&wait=approval", "GET", null, profile);
                        if (!sameProfile()) break;
                        final String status = reply.optString("status");
                        // Any status except approved clears approval and binding and stops the
                        // engine; pending loops straight back to another request, and other
                        // statuses wait a day unless woken.
                        if (!"approved".equals(status)) {
                            update(value -> {
                                value.put("approved", false);
                                value.put("bound", false);
                            });
                            stopEngine();
                            state("pending".equals(status) ? R.string.pending : R.string.unavailable);
                            if (!"pending".equals(status)) sleepUntil(86_400_000L);
                            continue;
                        }

                        // Only accept an https management address without user info.
                        final String managementURL = ManagementEndpointMigration.canonicalAddress(reply.getString("managementURL"));
                        // A failed check throws IllegalArgumentException, which the generic catch
                        // below turns into a retry after a minute.
                        final URI endpoint = URI.create(managementURL);
                        if (!"https".equals(endpoint.getScheme()) || endpoint.getHost() == null
                                || endpoint.getUserInfo() != null)
                            throw new IllegalArgumentException("Invalid management address");

                        update(value -> {
                            value.put("approved", true);
                            value.put("checkedAt", System.currentTimeMillis());
                            value.put("networkName", reply.optString("networkName"));
                            value.put("managementURL", managementURL);
                            value.put("nodeName", reply.optString("nodeName"));
                        });

                        profile = store.read();
                        // An unbound profile waits up to 60 s here, and report() wakes the loop
                        // early once binding is stored.
                        if (!running) startEngine(profile, reply.optString("setupKey"));
                        if (connected) report(client, false);
                        if (!store.read().optBoolean("bound")) sleepUntil(60_000);
                    } catch (Api.Failure failure) {
                        // 401, 403 and 404 are treated as lost access and wait a day; any other
                        // failure status retries after a minute.
                        if (failure.status == 401 || failure.status == 403 || failure.status == 404) {
                            update(value -> {
                                value.put("approved", false);
                                value.put("bound", false);
                            });
                            stopEngine();
                            state(R.string.unavailable);
                            sleepUntil(86_400_000L);
                        } else sleepUntil(60_000);
                    } catch (Exception transientFailure) {
                        // Unless already connected, shows connecting or offline, then retries
                        // after a minute with a network, or waits for one without.
                        final boolean reachable = underlying != null;
                        if (!connected) state(reachable ? R.string.connecting : R.string.offline);
                        if (reachable) sleepUntil(60_000);
                        else awaitNetwork();
                    }
                    continue;
                }

                // When approved, bound and not yet due, a stopped engine is restarted once the
                // retry time has passed; the sleep is cut to that retry time, but not below 1 s.
                // For example, with due at 3,600,000 and the retry 4,000 ms away, it sleeps 4,000
                // ms.
                if (!running && System.currentTimeMillis() >= engineRetryAt) startEngine(profile, "");
                if (!running) due = Math.min(due, Math.max(1_000, engineRetryAt - System.currentTimeMillis()));
                sleepUntil(due);
            }
        } catch (Exception broken) {
            state(R.string.unavailable);
        } finally {
            // When the loop ends because of a pause or a profile change, the service stops itself;
            // once `stopped` is set it is already shutting down.
            if (!stopped) stopSelf();
        }
    }

    /**
     * Returns engine/config.json under the app files directory and creates the directory if
     * needed.
     */
    private File config() {
        final File directory = new File(getFilesDir(), "engine");
        directory.mkdirs();
        return new File(directory, "config.json");
    }

    /**
     * Synchronized with `running` set before the thread starts, so only one engine runs at a time.
     * Creates the client with the tunnel adapter, the interface lister and a change listener,
     * publishes it as `client`, then runs it on its own thread. currentManagement is filled by the
     * engine thread and read when states arrive, so a report only includes management data that
     * was enforced for this engine.
     */
    private synchronized void startEngine(JSONObject profile, String setupKey) throws Exception {
        if (running || stopped) return;
        running = true;
        state(underlying == null ? R.string.offline : R.string.connecting);
        final Client current = Android.newClient(Build.VERSION.SDK_INT,
                profile.optString("nodeName"),
                "gsa-android-" + BuildConfig.VERSION_NAME,
                new Tunnel(),
                this::interfaces,
                new NetworkChangeListener() {
                    @Override public void onNetworkChanged(String list) {
                        renewTun();
                    }
                    @Override public void setInterfaceIP(String ip) {}
                    @Override public void setInterfaceIPv6(String ip) {}
                });
        client = current;
        current.setNetworkAvailable(underlying != null);
        final AtomicBoolean currentManagement = new AtomicBoolean();
        current.setConnectionListener(new ConnectionListener() {
            @Override public void onConnected() {}
            @Override public void onConnecting() {}
            @Override public void onDisconnected() {}
            @Override public void onDisconnecting() {}
            @Override public void onStateChanged(long status) {
                observeEngineState(current, currentManagement.get(), status);
            }
            @Override public void onAddressChanged(String ipv4List, String ipv6List) {
                if (!stopped && client == current)
                    privateIP = ipv4List == null ? "" : ipv4List.trim().split("[/\\s]")[0];
            }
            @Override public void onPeersListChanged(long peers) {}
        });

        engine = new Thread(() -> {
            try {
                final File config = config();
                // A fresh setup key on an unbound profile without a config triggers a login that
                // writes the config. The thread waits at most 60 s for the listener and gives up
                // on a timeout, an error or a stop.
                if (!setupKey.isEmpty() && !profile.optBoolean("bound") && !config.isFile()) {
                    final String management = ManagementEndpointMigration.canonicalAddress(profile.getString("managementURL"));
                    final CountDownLatch latch = new CountDownLatch(1);
                    // A one-element array lets the listener set the result; the latch's countDown
                    // makes that write visible to this thread after await returns.
                    final boolean[] authenticated = {false};
                    Android.newAuth(config.getAbsolutePath(), management)
                        .loginWithSetupKeyAndSaveConfig(new ErrListener() {
                            @Override public void onSuccess() {
                                authenticated[0] = true;
                                latch.countDown();
                            }
                            @Override public void onError(Exception error) {
                                latch.countDown();
                            }
                        }, setupKey, profile.optString("nodeName"));
                    if (!latch.await(60, TimeUnit.SECONDS) || !authenticated[0] || stopped) return;
                }
                // The engine needs an existing config and must still be the active client; enforce
                // may rewrite the config before the engine reads it.
                if (!config.isFile() || stopped || client != current) return;
                currentManagement.set(ManagementEndpointMigration.enforce(config.toPath()));

                if (stopped || client != current) return;
                // The finally block below runs once runWithoutLogin returns or throws, so the end
                // of this call marks the end of the engine.
                current.runWithoutLogin(new PlatformFiles() {
                    @Override public String cacheDir() {
                        final File cache = new File(getCacheDir(), "wireguard");
                        cache.mkdirs();
                        return getCacheDir().getAbsolutePath();
                    }
                    @Override public String configurationFilePath() { return config.getAbsolutePath(); }
                    @Override public String stateFilePath() {
                        return new File(config.getParentFile(), "state.json").getAbsolutePath();
                    }
                }, dnsServers(), () -> {}, Android.newEnvList());
            } catch (Exception startupFailure) {
            } finally {
                // Let the control loop start the engine again after a short delay.
                running = false;
                // The 10 s retry time is checked by the control loop before it restarts the
                // engine. The status is only refreshed when this engine is still the active
                // client, so a stopped engine does not overwrite newer status.
                connected = false;
                engineRetryAt = System.currentTimeMillis() + 10_000;
                if (!stopped) {
                    if (client == current) state(underlying == null ? R.string.offline : R.string.connecting);
                    synchronized (wake) {
                        wake.notifyAll();
                    }
                }
            }
        }, "GSA ObneTro engine");
        engine.start();
    }

    /**
     * Serialized by reportLock so the control loop and the event thread never send overlapping
     * reports. Returns true when nothing is left to report: the device is bound and no host update
     * is owed. A successful first report stores binding and the assigned IP, then wakes the
     * control loop.
     */
    private boolean report(Client reporter, boolean includeManagement) throws Exception {
        synchronized (reportLock) {
            if (reporter == null || reporter != client || !connected || !sameProfile()) return false;
            JSONObject profile = store.read();
            if (!deviceId.equals(profile.optString("deviceId"))) return false;
            boolean hostUpdate = includeManagement && !currentManagementReported;
            if (profile.optBoolean("bound") && !hostUpdate) return true;
            JSONObject reply = Api.report(deviceId, profile, hostUpdate);
            if (!sameProfile() || !reply.optBoolean("ok")) return false;
            if (hostUpdate && reply.optBoolean("vpnHostRecorded")) currentManagementReported = true;
            if (!profile.optBoolean("bound")) {
                privateIP = reply.optString("ip");
                update(value -> {
                    value.put("bound", true);
                    value.put("ip", privateIP);
                });
                synchronized (wake) {
                    wake.notifyAll();
                }
            }
            // Returns false only when a host update was sent and the reply has vpnHostRecorded
            // without it being true, which makes the caller retry.
            return !hostUpdate || !reply.has("vpnHostRecorded") || currentManagementReported;
        }
    }

    /**
     * Clears `client` before stopping the engine, so state and address callbacks raised while it
     * stops fail their identity checks.
     */
    private synchronized void stopEngine() {
        final Client active = client;
        client = null;
        if (active != null) active.stop();
        connected = false;
        privateIP = "";
    }

    /**
     * Lists every interface on its own line: name, index, MTU and flags separated by spaces, then
     * " |" and each address as host/prefix; interfaces that throw are skipped.
     */
    private String interfaces() throws Exception {
        StringBuilder output = new StringBuilder();
        Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
        while (list.hasMoreElements()) {
            NetworkInterface iface = list.nextElement();
            try {
                output.append(iface.getName()).append(' ').append(iface.getIndex()).append(' ')
                    .append(iface.getMTU()).append(' ').append(iface.isUp()).append(' ')
                    .append(iface.supportsMulticast()).append(' ').append(iface.isLoopback()).append(' ')
                    .append(iface.isPointToPoint()).append(' ').append(iface.supportsMulticast()).append(" |");
                for (InterfaceAddress address : iface.getInterfaceAddresses())
                    output.append(address.getAddress().getHostAddress()).append('/')
                        .append(address.getNetworkPrefixLength()).append(' ');
                output.append('\n');
            } catch (Exception ignored) {
            }
        }
        return output.toString();
    }

    private void cidr(Builder builder, String value, boolean route) {
        String[] parts = value.split("/");
        if (parts.length != 2) throw new IllegalArgumentException("Invalid address");
        int prefix = Integer.parseInt(parts[1]);
        if (route) builder.addRoute(parts[0], prefix);
        else builder.addAddress(parts[0], prefix);
    }

    /**
     * On the event thread, rebuilds the interface when the engine's routes or search domains, or
     * the pinned private DNS host, differ from those of the last build. It reuses the stored
     * address, IPv6, MTU and DNS, and does nothing before the first configureInterface.
     */
    private void renewTun() {
        if (stopped) return;
        event(() -> {
            try {
                final Client active = client;
                if (active == null || tunAddress.isEmpty()) return;
                TunSettings engineSettings = active.getTunSettings();
                synchronized (tunLock) {
                    UnderlyingNetwork observed = underlying;
                    String pinnedHost = observed == null ? "" : observed.pinnedHost();
                    if (engineSettings.getRoutes().equals(tunRoutes)
                            && engineSettings.getSearchDomains().equals(tunDomains)
                            && pinnedHost.equals(tunPrivateDnsHost)) return;
                    active.renewTun(new Tunnel().configureInterface(tunAddress, tunV6, tunMtu,
                        tunDns, engineSettings.getSearchDomains(), engineSettings.getRoutes()));
                }
            } catch (Exception routeFailure) {
            }
        });
    }

    /**
     * Engine-facing tunnel adapter: the engine calls configureInterface to get a tunnel file
     * descriptor and protectSocket to keep its own sockets off the tunnel.
     */
    private final class Tunnel implements TunAdapter {
        @Override public void updateAddr(String address) {}

        @Override
        public long configureInterface(String address, String v6, long mtu, String dns, String domains, String routes) throws Exception {
            synchronized (tunLock) {
                tunAddress = address;
                tunV6 = v6;
                tunMtu = mtu;
                tunDns = dns;
                tunDomains = domains;
                tunRoutes = routes;
            Builder builder = new Builder()
                .setSession("GSA Connect")
                .setMtu((int) mtu)
                .setBlocking(true);
            cidr(builder, address, false);
            if (v6 != null && !v6.isEmpty()) cidr(builder, v6, false);
            // Allowing both families keeps traffic of a family without a tunnel address from being
            // blocked.
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
            final UnderlyingNetwork underlying = ClientVpnService.this.underlying;
            tunPrivateDnsHost = underlying == null ? "" : underlying.pinnedHost();
            // The mesh DNS server and its search domains are added only when
            // PrivateDnsSupport.useMeshResolver accepts the pinned host; otherwise the interface
            // carries no DNS server.
            final boolean meshDnsAvailable = PrivateDnsSupport.useMeshResolver(tunPrivateDnsHost);
            if (meshDnsAvailable && dns != null && !dns.isEmpty()) {
                builder.addDnsServer(dns);
                if (domains != null) for (String domain : domains.split(";"))
                    if (!domain.isEmpty()) builder.addSearchDomain(domain);
            }
            if (routes != null) for (String route : routes.split(";"))
                if (!route.isEmpty()) cidr(builder, route, true);
            // setMetered exists from API 29, so older versions keep the platform default.
            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
            if (underlying != null) builder.setUnderlyingNetworks(new Network[]{underlying.network()});
            try (ParcelFileDescriptor vpn = builder.establish()) {
                // establish returns null when the app is not prepared as a VPN or its permission
                // was revoked.
                if (vpn == null) throw new IllegalStateException("VPN permission required");
                return vpn.detachFd();
            }
            }
        }

        /**
         * Protected sockets bypass the tunnel and use the underlying network.
         */
        @Override public boolean protectSocket(int socket) {
            return protect(socket);
        }
    }

    /**
     * Marks the profile paused, which ends the control loop and makes later starts stop at the
     * first check, then shows paused and stops the service.
     */
    @Override
    public void onRevoke() {
        try {
            store.change(profile -> profile.put("paused", true));
        } catch (Exception ignored) {
        }
        state(R.string.paused);
        stopSelf();
    }

    /**
     * Sets `stopped` first so late callbacks and queued work bail out, then stops the engine,
     * drops the receivers and the pending choice, clears the process binding, wakes and interrupts
     * the control thread and stops the executor.
     */
    @Override public void onDestroy() {
        stopped = true;
        stopEngine();
        if (unlockReceiver != null) {
            try {
                unregisterReceiver(unlockReceiver);
            } catch (RuntimeException ignored) {}
        }
        if (callback != null) try {
            connectivity.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {}
        networkHandler.removeCallbacks(selectNetwork);
        connectivity.bindProcessToNetwork(null);
        synchronized (wake) {
            wake.notifyAll();
        }
        if (control != null) control.interrupt();
        events.shutdownNow();
        if (instance == this) instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Immutable snapshot of the chosen network, taken so readers on other threads see capabilities
     * and properties that belong together.
     */
    private record UnderlyingNetwork(Network network, NetworkCapabilities capabilities, LinkProperties properties) {
        String pinnedHost() {
            return PrivateDnsSupport.pinnedHost(properties);
        }

        /**
         * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is shown as
         * Wi-Fi.
         */
        int transport() {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return R.string.wifi;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return R.string.mobile;
            return R.string.other;
        }
    }

    /**
     * Mutable per-network state filled in by the connectivity callbacks on the main looper.
     */
    private static final class NetworkDetails {
        NetworkCapabilities capabilities;
        LinkProperties properties;
        boolean blocked;

        /**
         * A blocked network, or one still missing capabilities or link properties, ranks -1 and is
         * never chosen; otherwise NetworkChoice.rank scores its capability flags.
         */
        int rank() {
            if (blocked || capabilities == null || properties == null) return -1;
            return NetworkChoice.rank(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
    }
}
