/*
 * Lets a VPN service run under Robolectric: address and route calls are accepted and dropped,
 * allowed apps are checked and recorded, and establish() hands over one end of a Unix-domain
 * socket pair. All state is static and shared by every builder, so reset() must run between tests,
 * or one test's sockets and app list carry into the next.
 */
package com.valtavo.app;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's tun for tests: VpnService.Builder and protect() need Android's libcore. establish()
 * hands the service one end of a local socket pair; the test reads and writes packets at the other.
 */
@Implements(VpnService.Builder.class)
public class ShadowTun {
    /**
     * While set, establish() returns null.
     */
    static boolean refuse;
    /**
     * device is the end a test reads and writes. tun is the end whose descriptor goes to the
     * service.
     */
    static SocketChannel device, tun;
    static final List<String> allowedApps = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    static void reset() {
        refuse = false;
        device = tun = null;
        allowedApps.clear();
    }

    /**
     * The address is ignored. The real builder is returned so chained calls keep working.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so such
        // a name is never recorded.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (refuse) {
            return null;
        }
        // A new temporary directory on each call keeps bind from hitting a socket file left by an
        // earlier call.
        Path path = Files.createTempDirectory("tun").resolve("tun");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            // The connect completes once it is queued, so the accept below returns on this same
            // thread. Closing the listening channel afterwards leaves both ends open.
            device = SocketChannel.open(UnixDomainSocketAddress.of(path));
            tun = server.accept();
            // The accepted channel's FileDescriptor is reached through the JDK-internal
            // SelChImpl.getFD by reflection.
            FileDescriptor fd = (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(tun);
            return new ParcelFileDescriptor(fd);
        }
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
