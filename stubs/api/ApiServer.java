// Stand-in for the GSA API server at https://service.example, which can't be had here. It runs on
// the JDK's own HTTPS server inside the test JVM on 127.0.0.1:443 (service.example points there
// through -Djdk.net.hosts.file; its key, from the build, is trusted through
// -Djavax.net.ssl.trustStore). It serves only the calls the app makes, plus the management login
// that the engine stand-in makes and the manager's decisions, which tests, the start or a run by
// hand make (see Manager). Networks come from networks.json beside this file.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class ApiServer {
    /** Starts the stand-in before any Robolectric sandbox replaces the JDK's TLS provider. */
    public static final class Listener extends RunListener {
        @Override public void testRunStarted(Description description) throws Exception {
            start();
        }
    }

    private static final Pattern DEVICE = Pattern.compile("/api/device/([^/]+)(/report|/leave)?");
    private static final Pattern DECISION = Pattern.compile("/manager/device/([^/]+)/(approve|refuse)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static ApiServer running;

    private final Map<String, JSONObject> networks = new LinkedHashMap<>();
    private final Map<String, Integer> nextHost = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final long approvalWait = Long.getLong("api.approvalWaitMillis", 25_000);
    private JSONObject release;

    private static final class Device {
        String id, token, networkId, name, platform, ip, vpnHost;
        String status = "pending";
    }

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    public static synchronized void start() throws Exception {
        if (running != null) return;
        ApiServer api = new ApiServer();
        JSONArray list = new JSONArray(Files.readString(Paths.get("stubs/api/networks.json")));
        for (int i = 0; i < list.length(); i++)
            api.networks.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        char[] password = System.getProperty("gsa.keystore.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gsa.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        tls.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "api stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", api::handle);
        server.start();
        running = api;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (Exception broken) {
            throw new IOException(broken);
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        try (exchange) {
            JSONObject reply;
            int status = 200;
            try {
                reply = route(exchange);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("error", status);
            } catch (Exception malformed) {
                status = 400;
                reply = new JSONObject().put("error", String.valueOf(malformed.getMessage()));
            }
            if (reply == null) return;
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Answers the request; null when the answer was already sent (the release's bytes). */
    private JSONObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        JSONObject body = method.equals("GET") || method.equals("DELETE") ? null
                : new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Matcher matcher;
        if (method.equals("POST") && path.equals("/api/enroll")) return enroll(body);
        if ((matcher = DEVICE.matcher(path)).matches()) {
            Device device = authorized(matcher.group(1), exchange.getRequestHeaders().getFirst("Authorization"));
            String action = String.valueOf(matcher.group(2));
            if (method.equals("GET") && action.equals("null") && query.contains("view=client"))
                return view(device, query.contains("wait=approval"));
            if (method.equals("POST") && action.equals("/report"))
                return report(device, exchange.getRequestHeaders().getFirst("X-GSA-VPN-Host"));
            if (method.equals("POST") && action.equals("/leave")) return leave(device);
        }
        if (method.equals("POST") && path.equals("/management/login")) return login(body);
        if (method.equals("POST") && (matcher = DECISION.matcher(path)).matches())
            return decide(matcher.group(1), matcher.group(2));
        if (path.equals("/manager/release")) return setRelease(body);
        if (method.equals("GET") && path.equals("/releases.json")) return manifest();
        if (method.equals("GET") && path.equals("/telecharger-android")) {
            sendRelease(exchange);
            return null;
        }
        throw new Refusal(404);
    }

    private synchronized JSONObject enroll(JSONObject body) throws Exception {
        String networkId = body.getString("networkId");
        String name = body.getString("name");
        String platform = body.getString("platform");
        if (!networkId.matches("[a-f0-9]{16}") || name.isEmpty() || name.length() > 80 || platform.isEmpty())
            throw new Refusal(400);
        if (!networks.containsKey(networkId)) throw new Refusal(404);
        Device device = new Device();
        device.id = random(16);
        device.token = random(32);
        device.networkId = networkId;
        device.name = name;
        device.platform = platform;
        devices.put(device.id, device);
        return new JSONObject().put("deviceId", device.id).put("token", device.token).put("status", device.status);
    }

    private synchronized Device authorized(String id, String authorization) throws Refusal {
        Device device = devices.get(id);
        if (device == null) throw new Refusal(404);
        if (!("Bearer " + device.token).equals(authorization)) throw new Refusal(401);
        return device;
    }

    /** A pending device's long poll waits for the manager's decision, under the app's 35 s timeout. */
    private synchronized JSONObject view(Device device, boolean waitForApproval) throws Exception {
        long deadline = System.currentTimeMillis() + approvalWait;
        while (waitForApproval && device.status.equals("pending") && devices.containsKey(device.id)
                && System.currentTimeMillis() < deadline)
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        if (!devices.containsKey(device.id)) throw new Refusal(404);
        JSONObject reply = new JSONObject().put("deviceId", device.id).put("status", device.status);
        if (!device.status.equals("approved")) return reply;
        JSONObject network = networks.get(device.networkId);
        return reply.put("managementURL", network.getString("managementURL"))
                .put("networkName", network.getString("name"))
                .put("nodeName", device.name)
                .put("setupKey", network.getString("setupKey"));
    }

    private synchronized JSONObject report(Device device, String vpnHost) throws Exception {
        if (!device.status.equals("approved")) throw new Refusal(403);
        JSONObject reply = new JSONObject().put("ok", true).put("ip", address(device));
        if (vpnHost != null) device.vpnHost = vpnHost;
        return reply.put("vpnHostRecorded", vpnHost != null);
    }

    private synchronized JSONObject leave(Device device) throws Exception {
        devices.remove(device.id);
        notifyAll();
        return new JSONObject().put("ok", true);
    }

    /** The engine's login with a setup key: the approved device of that name gets its address. */
    private synchronized JSONObject login(JSONObject body) throws Exception {
        String setupKey = body.getString("setupKey");
        String nodeName = body.getString("nodeName");
        JSONObject network = null;
        for (JSONObject candidate : networks.values())
            if (candidate.getString("setupKey").equals(setupKey)) network = candidate;
        if (network == null) throw new Refusal(401);
        Device peer = null;
        for (Device device : devices.values())
            if (device.networkId.equals(network.getString("id")) && device.name.equals(nodeName)
                    && device.status.equals("approved")) peer = device;
        if (peer == null) throw new Refusal(404);
        String subnet = network.getString("subnet");
        return new JSONObject()
                .put("Address", address(peer) + subnet.substring(subnet.indexOf('/')))
                .put("Routes", subnet)
                .put("DNS", network.getString("dns"))
                .put("SearchDomains", network.getString("searchDomains"))
                .put("MTU", network.getInt("mtu"));
    }

    /** The device's private address, given once from its network's subnet (.1 is the DNS). */
    private String address(Device device) throws Exception {
        if (device.ip == null) {
            String subnet = networks.get(device.networkId).getString("subnet");
            int host = nextHost.merge(device.networkId, 1, Integer::sum) + 1;
            String[] octets = subnet.substring(0, subnet.indexOf('/')).split("\\.");
            int value = (Integer.parseInt(octets[0]) << 24 | Integer.parseInt(octets[1]) << 16
                    | Integer.parseInt(octets[2]) << 8 | Integer.parseInt(octets[3])) + host;
            device.ip = (value >>> 24) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255);
        }
        return device.ip;
    }

    private synchronized JSONObject decide(String id, String decision) throws Exception {
        Device device = devices.get(id);
        if (device == null) throw new Refusal(404);
        device.status = decision.equals("approve") ? "approved" : "refused";
        notifyAll();
        return new JSONObject().put("deviceId", id).put("status", device.status);
    }

    /** The release to serve: an APK file with its version and code; a DELETE stops serving one. */
    private synchronized JSONObject setRelease(JSONObject body) throws Exception {
        if (body == null) {
            release = null;
            return new JSONObject().put("ok", true);
        }
        Path apk = Paths.get(body.getString("path"));
        String sha = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        release = new JSONObject().put("path", apk.toString()).put("bytes", Files.size(apk))
                .put("sha256", sha).put("url", "/telecharger-android")
                .put("version", body.getString("version")).put("versionCode", body.getLong("versionCode"));
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject manifest() throws Exception {
        if (release == null) throw new Refusal(404);
        JSONObject android = new JSONObject(release.toString());
        android.remove("path");
        return new JSONObject().put("android", android);
    }

    private void sendRelease(HttpExchange exchange) throws Exception {
        Path apk;
        synchronized (this) {
            if (release == null) throw new Refusal(404);
            apk = Paths.get(release.getString("path"));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(apk));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(apk, out);
        }
    }

    private static String random(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
