package com.braroria.dm.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.net.VpnConfig;
import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.google.common.net.InetAddresses;

import sun.misc.Unsafe;

/**
 * The VPN on a stock device (the VpnService path): the status screen's toggle, once the user lets
 * the app run a VPN, sets up the tunnel with the policy's VPN settings; a ping the platform hands it
 * is answered by the enterprise's VPN server and its byte counters move; a vpn_streams port reaches
 * a TCP server on loopback; the toggle takes the tunnel down again.
 */
@Config(shadows = VpnProxyServiceTest.NumericAddresses.class)
public class VpnProxyServiceTest extends VpnDevice {
    /** An ICMP echo request from the device's tunnel address 10.8.0.101 to 10.8.0.53, and its reply. */
    private static final byte[] PING = HexFormat.of().parseHex(
            "4500002000000000400166340a0800650a0800350800192d0001000170696e67");
    private static final byte[] PONG = HexFormat.of().parseHex(
            "4500002000000000400166340a0800350a0800650000212d0001000170696e67");

    private final BlockingQueue<Tunnel> tunnels = new LinkedBlockingQueue<Tunnel>();

    /** The JDK lacks Android's InetAddress.parseNumericAddress, which the builder's String forms call. */
    @Implements(VpnService.Builder.class)
    public static class NumericAddresses {
        @RealObject
        private VpnService.Builder mBuilder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return mBuilder.addAddress(InetAddresses.forString(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return mBuilder.addRoute(InetAddresses.forString(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return mBuilder.addDnsServer(InetAddresses.forString(address));
        }
    }

    /** A tunnel the platform established: its configuration, the platform's end of it, whether the app closed it. */
    private static class Tunnel {
        final VpnConfig config;
        final Socket platform;
        volatile boolean closed;

        Tunnel(VpnConfig config, Socket platform) {
            this.config = config;
            this.platform = platform;
        }
    }

    /**
     * The platform's VPN service: a tunnel device is a socket pair here, the app holding one end as
     * its descriptor, which the JDK keeps to itself.
     */
    private IVpnManager vpnPlatform() {
        // establishVpn is the one call the app makes.
        return (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(), new Class<?>[] {IVpnManager.class},
                (proxy, method, args) -> {
                    ServerSocketChannel server = ServerSocketChannel.open()
                            .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                    Tunnel tunnel = new Tunnel((VpnConfig) args[0], new Socket(InetAddress.getLoopbackAddress(),
                            server.socket().getLocalPort()));
                    SocketChannel device = server.accept();
                    server.close();
                    Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                    theUnsafe.setAccessible(true);
                    Unsafe unsafe = (Unsafe) theUnsafe.get(null);
                    FileDescriptor fd = (FileDescriptor) unsafe.getObject(device,
                            unsafe.objectFieldOffset(device.getClass().getDeclaredField("fd")));
                    tunnels.add(tunnel);
                    return new ParcelFileDescriptor(fd) {
                        @Override
                        public void close() throws IOException {
                            // As Android's close, it ends a read blocked on the descriptor.
                            tunnel.closed = true;
                            device.shutdownInput();
                            device.close();
                        }
                    };
                });
    }

    /**
     * Pings through the tunnel as the platform does, again each second while no reply comes (what
     * the app reads before it reaches the VPN server is dropped); null if the app closed the tunnel.
     */
    private static byte[] ping(Tunnel tunnel) {
        byte[] reply = new byte[PONG.length];
        try {
            tunnel.platform.setSoTimeout(1000);
            while (true) {
                tunnel.platform.getOutputStream().write(PING);
                try {
                    return IOUtils.read(tunnel.platform.getInputStream(), reply) == reply.length ? reply : null;
                } catch (SocketTimeoutException e) {
                    // Dropped: ping again.
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String line(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }

    private String userConfig() {
        DmSetting setting = new DmSettingsUtil().retrieve(app, SettingsDirectory.URI_DCS,
                SettingsDirectory.DCS_VPN_USER_CONFIG, null);
        return setting == null ? null : setting.value;
    }

    @Test(timeout = 60000)
    public void toggleSetsUpTheTunnelForPingsAndStreams() throws Exception {
        // Establishing is the platform's part (service "vpn_management").
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, vpnPlatform());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = freePort();
            startDevice("vpn_enable 1", "vpn_server 1", "vpn_address 10.8.0.100/255.255.255.0",
                    "vpn_subnets 10.8.0.0/255.255.0.0,10.9.0.0/255.255.0.0", "vpn_dns 10.8.0.53",
                    "vpn_suffixes corp.example", "vpn_streams " + port + ":localhost:" + server.getLocalPort());
            // The user has not yet let the app run a VPN, so the app turns its toggle off.
            while (!"0".equals(userConfig())) {
                Thread.sleep(100);
            }

            DeviceStatusActivity screen = statusScreen();
            ViewGroup rows = screen.findViewById(R.id.device_status);
            View toggle = ((ViewGroup) rows.getChildAt(1)).getChildAt(0);
            toggle.performClick();
            // The platform asks the user, who agrees.
            Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
            ShadowVpnService.setPrepareResult(null);
            shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
            Tunnel tunnel = tunnels.take();
            // The stand-in's first device has routing id 1, added to the address in the device's bits.
            assertEquals("[10.8.0.101/24]", tunnel.config.addresses.toString());
            StringBuilder routes = new StringBuilder();
            for (RouteInfo route : tunnel.config.routes) {
                routes.append(route.getDestination()).append(' ');
            }
            assertEquals("10.8.0.0/16 10.9.0.0/16 ", routes.toString());
            assertEquals("[10.8.0.53]", tunnel.config.dnsServers.toString());
            assertEquals("[corp.example]", tunnel.config.searchDomains.toString());
            byte[] reply;
            // The VPN monitor may establish it once more before the app takes the first.
            while ((reply = ping(tunnel)) == null) {
                tunnel = tunnels.take();
            }
            assertArrayEquals(PONG, reply);
            VpnProxyService vpn = dcs.getVpnProxy();
            while (vpn.getVpnBytesReceived() < PONG.length) {
                Thread.sleep(10);
            }
            // Upstream each packet carries its 4-byte length.
            assertTrue(vpn.getVpnBytesSent() >= PING.length + 4);

            try (Socket client = connect(port)) {
                client.getOutputStream().write("ping\n".getBytes());
                try (Socket peer = server.accept()) {
                    assertEquals("ping", line(peer));
                    peer.getOutputStream().write("pong\n".getBytes());
                }
                // The answer arrives byte for byte, and the server's close ends the stream.
                assertEquals("pong\n", new String(IOUtils.toByteArray(client.getInputStream())));
            }

            toggle.performClick();
            assertTrue(tunnel.closed);
            assertEquals("0", userConfig());
        }
    }

    @Test(timeout = 60000)
    public void aStreamAnswersAnAppThatHasFinishedSending() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = freePort();
            startDevice("vpn_server 1", "vpn_streams " + port + ":localhost:" + server.getLocalPort());
            try (Socket client = connect(port)) {
                client.getOutputStream().write("ping\n".getBytes());
                client.shutdownOutput();
                try (Socket peer = server.accept()) {
                    assertEquals("ping", line(peer));
                    peer.getOutputStream().write("pong\n".getBytes());
                }
                assertEquals("pong\n", new String(IOUtils.toByteArray(client.getInputStream())));
            }
        }
    }
}
