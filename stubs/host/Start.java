// The host's part for starting GSA Connect here, where Robolectric stands in for the phone: the API
// stand-in is already running (surefire's ApiServer.Listener starts it), this opens MainActivity as
// the launcher would, offers the phone's Wi-Fi through Robolectric's ConnectivityManager, starts
// ClientVpnService when the app asks Android to, runs the main looper for a few seconds, then saves
// a picture of the screen under target/ and prints its path and the texts on screen. It sets up,
// approves and presses nothing itself. Run: mvn test -Dtest=Start (see README.md).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dz.gsa.connect.ClientVpnService;
import dz.gsa.connect.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The native graphics mode makes screen.draw paint real pixels into the bitmap below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        var connectivity = app.getSystemService(ConnectivityManager.class);
        // The one Network object, with id 11, is reused in every callback, so the app sees a
        // single Wi-Fi network throughout.
        Network wifi = ShadowNetwork.newInstance(11);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.20"), 24));
        properties.setDnsServers(List.of(InetAddress.getByName("192.168.1.1")));
        // The NetworkInfo is null; capabilities and link properties are set on their own, so
        // queries to the manager return them.
        shadowOf(connectivity).addNetwork(wifi, null);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        shadowOf(connectivity).setLinkProperties(wifi, properties);

        // setup() drives the activity through create, start, resume and visible, so its window has
        // a laid-out decor view by the end.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ConnectivityManager.NetworkCallback> offered = new ArrayList<>();
        // The loop polls by wall clock for 5 seconds, but each pass also moves the main looper 100
        // ms forward. Requests and callbacks that come late are still caught.
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Intent service = shadowOf(app).getNextStartedService();
            // getNextStartedService removes one start request per pass, so a request for any other
            // service is dropped. A ClientVpnService request is created and given a single
            // command, with flags 0 and start id 1.
            if (service != null && service.getComponent().getClassName().equals(ClientVpnService.class.getName()))
                Robolectric.buildService(ClientVpnService.class, service).create().startCommand(0, 1);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                // getNetworkCallbacks returns every registered callback on each pass; the offered
                // list makes each one hear about Wi-Fi only once.
                if (offered.contains(callback)) continue;
                offered.add(callback);
                callback.onAvailable(wifi);
                callback.onCapabilitiesChanged(wifi, capabilities);
                callback.onLinkPropertiesChanged(wifi, properties);
            }
            // The paused main looper runs only the tasks due within the next 100 ms of its own
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so an unmeasured screen still gives a 1x1
        // picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, which is the project folder
        // under Maven.
        File file = new File("target/gsa-connect.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        List<String> texts = new ArrayList<>();
        collect(screen, texts);
        System.out.println("On screen: " + String.join(" | ", texts));
    }

    /**
     * A depth-first walk that skips a view that is not VISIBLE and its whole subtree, even where a
     * child is visible itself.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and any TextView subclass, such as a Button, counts as well.
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
}
