/*
 * Runs a NettyQueueClient for the enterprise server address (1,1,1), which serves ECHO. The device
 * (1,2,0) calls it through a router. twoRouters() sets the shared fields that started() and call()
 * read, so it must run first in each test. Only the first router is running at the start, and the
 * second port is only reserved. Each test later starts a RouterStandIn on that port and stops the
 * first, and the client must carry on through the second router. One test also idles the link past
 * its keepalive timeouts; the other suspends the client and starts it again first.
 */
package com.braroria.messagequeue.netty.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.TestRouting;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.messagequeue.netty.NettyConnectivityHandler;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.ClientProtocol;
import com.braroria.monitoring.Mon;
import com.braroria.standin.RouterStandIn;
import com.braroria.transport.thrift.ServiceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server's message sockets carried by NettyQueueClient through the router stand-in; the
 * link kept with keepalives, and moved to the next router when the first goes down.
 */
public class NettyQueueClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceAddress device;
    private EnterpriseServerAddress server;
    private RouterStandIn first;
    private int second;

    /** The first router up, a free port for the second, and options listing both with one-second backoff. */
    private RoutingContext.Options twoRouters() throws Exception {
        // Binding port 0 on loopback picks a free port. The socket is closed right away so a
        // RouterStandIn can bind that port later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            second = free.getLocalPort();
        }
        server = new EnterpriseServerAddress(1, 1, 1);
        device = new DeviceAddress(1, 2, 0);
        first = new RouterStandIn(0);
        RoutingContext.Options options = TestRouting.options(folder.getRoot(), server,
                "127.0.0.1:" + first.port() + ",127.0.0.1:" + second);
        // One-second backoff and cutoff keep reconnection attempts inside the 60-second test
        // timeout.
        options.backoffSeconds = 1;
        options.backoffCutoffSeconds = 1;
        return options;
    }

    /** A client serving ECHO at port 0, started. */
    private NettyQueueClient started(RoutingContext.Options options) throws Exception {
        NettyQueueClient client = new NettyQueueClient(options);
        // The client itself is the channel the ServiceManager sends on. ECHO is registered before
        // start() so calls that arrive once the link is up find a service.
        new ServiceManager<PacketAddress>(server.toAddress(), client, Mon.mon.counters()).startService((short) 0,
                TestRouting.ECHO);
        client.start();
        return client;
    }

    private long call(int routerPort, long version) throws Exception {
        // A one-off device connection through the given router port calls the server; the
        // assertions expect the version plus one.
        return TestRouting.call(folder.getRoot(), device, routerPort, server, version);
    }

    @Test(timeout = 60000)
    public void keepsLinkAndMovesToNextRouter() throws Exception {
        RoutingContext.Options options = twoRouters();
        // One-second keepalives with a cutoff of 1 mean the 2.5-second sleep below passes more
        // than one timeout.
        options.keepaliveSeconds = 1;
        options.keepaliveDisconnectCutoff = 1;
        AtomicInteger connects = new AtomicInteger();
        // The handler only counts connections. Disconnects are ignored, so the count rises only
        // when a link to a router is made.
        options.externalConnectivityHandler = new NettyConnectivityHandler() {
            public void handleConnected(Channel channel, Certificate[] certificates, ClientProtocol protocol,
                    RoutingAddress me) {
                connects.incrementAndGet();
            }

            public void handleDisconnected(Channel channel, ClientProtocol protocol) {
            }
        };
        // Its start may pick the second router, which is down, before the first.
        NettyQueueClient client = started(options);
        assertEquals(8, call(first.port(), 7));

        // Idle past a read timeout and its cutoff: only the router's keepalive answers keep the link.
        Thread.sleep(2500);
        assertTrue(client.isConnected());
        // A count of exactly one shows the idle period caused no reconnection.
        assertEquals(1, connects.get());

        // The second router is started on the reserved port before the first is stopped, so the
        // client has somewhere to move to.
        RouterStandIn next = new RouterStandIn(second);
        first.stop();
        // Calling through the second router (8 returns 9) succeeds only after the client has
        // linked there, which makes the connection count two.
        assertEquals(9, call(second, 8));
        assertEquals(2, connects.get());
        // The client is torn down before the router it is linked to is stopped.
        client.teardown();
        next.stop();
    }

    @Test(timeout = 60000)
    public void suspendedClientStartedAgainStillMovesToNextRouter() throws Exception {
        NettyQueueClient client = started(twoRouters());
        assertEquals(8, call(first.port(), 7));
        // Suspend followed by start must relink to the first router: 8 still returns 9 through it.
        client.suspend();
        client.start();
        assertEquals(9, call(first.port(), 8));

        RouterStandIn next = new RouterStandIn(second);
        first.stop();
        // After suspend and start the client still moves on when the first router stops: 9 returns
        // 10 through the second.
        assertEquals(10, call(second, 9));
        client.teardown();
        next.stop();
    }
}
