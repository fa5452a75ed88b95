// Stand-ins for the parts of the Android host that Robolectric can't run, registered for every run
// in robolectric.properties: the tunnel device (VpnService.Builder's string overloads reach an
// Android-only InetAddress method, and establish() gives nothing), a ParcelFileDescriptor's
// detachFd, the always-on VPN setting, and the APK reading that signature checks do (mmap).
package host;

import android.content.pm.SigningInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private Host() {}

    /** The tunnel device: keeps what the builder was given and hands out a real descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /** The builder that established the tunnel last. */
        public static volatile ShadowVpnBuilder established;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            addresses.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            dnsServers.add(address);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            established = this;
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        }
    }

    /** The system's always-on VPN setting, which the host's user turns on for the app. */
    @Implements(VpnService.class)
    public static class ShadowAlwaysOnVpn extends ShadowVpnService {
        public static volatile boolean alwaysOn;

        @Implementation
        protected boolean isAlwaysOn() {
            return alwaysOn;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class ShadowDetachableFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }

    /** Reads an APK region through a FileChannel where Android maps it into memory. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ShadowFileDataSource {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                            long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
            long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {}
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(Class.forName("android.util.apk.DataDigester"), digester,
                    "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /** Lets the real SigningInfo getters run, so an archive's signers are read as Android reads them. */
    @Implements(SigningInfo.class)
    public static class ShadowRealSigningInfo {}
}
