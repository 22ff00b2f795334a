/*
 * Starts a ServerMessageQueueThread over two RouterStandIn instances and checks four things. A
 * device reaches its ECHO service through either configured router, and waitTillDone returns after
 * shutdown. The server finds and calls a device that is linked only to the second router. The
 * router list it got from the provisioning server can be reloaded through monitoring. Each test
 * builds its settings with config(), which parses flags into a MessageRoutingConfig and runs
 * init(), then hands them to start(). stop() shuts the server down after every test, so each test
 * must assign server through start() before it ends.
 */
package com.braroria.messagequeue.client;

import static org.junit.Assert.assertEquals;

import com.braroria.base.cmdline.CommandLineParser;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.TestRouting;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.config.MessageRoutingConfig;
import com.braroria.messagequeue.netty.RouterListing;
import com.braroria.monitoring.Mon;
import com.braroria.monitoring.rendering.TextRenderer;
import com.braroria.standin.ProvisioningStandIn;
import com.braroria.standin.RouterStandIn;
import com.braroria.transport.thrift.ServiceManager;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server over two router stand-ins, its routers configured or listed by the provisioning
 * stand-in, the listing reloaded through the /reloadRouterList monitoring path.
 */
public class ServerMessageQueueThreadTest {
    /**
     * JUnit gives each test a fresh directory for the keystore and the routers file, and deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RouterStandIn first, second;
    private ServerMessageQueueThread server;

    @Before
    public void startRouters() throws Exception {
        // Both routers are created before every test with port 0 and are addressed afterwards only
        // through port().
        first = new RouterStandIn(0);
        second = new RouterStandIn(0);
    }

    @After
    public void stop() throws Exception {
        // The server is shut down first, then the routers it is linked to.
        server.shutdown(false);
        first.stop();
        second.stop();
    }

    /**
     * The routers value is passed unchanged as --routers; the tests separate two clusters with
     * ';'. The extra flags in more are appended after the six fixed ones, so passing one extra
     * flag gives seven arguments.
     */
    private MessageRoutingConfig config(String routers, String... more) throws Exception {
        // One keystore is made for the server address (1,1,1) and is used as both keystore and
        // truststore.
        String keys = TestRouting.keyStore(folder.getRoot(), new EnterpriseServerAddress(1, 1, 1));
        // The password file paths are relative, so the tests must run from the directory that
        // holds stubs/.
        String[] args = {"--routers=" + routers, "--provisioning_server=127.0.0.1", "--keystore_path=" + keys,
            "--keystore_password_file=stubs/credentials/password", "--truststore_path=" + keys,
            "--truststore_password_file=stubs/credentials/password"};
        // The cast is needed because ArrayUtils.addAll returns Object[].
        MessageRoutingConfig config = CommandLineParser.parseConfig(MessageRoutingConfig.class,
                (String[]) ArrayUtils.addAll(args, more));
        // init() reads the password files named by the flags, as MessageRoutingConfigTest shows,
        // so it must run before the settings are used.
        config.init();
        return config;
    }

    private void start(MessageRoutingConfig config) throws Exception {
        // The ECHO service is registered on service port 0 before the thread is started.
        server = new ServerMessageQueueThread(config, ServerMessageQueueThread.ListenMode.LISTEN_AS_SERVICE);
        server.startService((short) 0, TestRouting.ECHO);
        server.start();
    }

    /** A device on the router calls the server's service. */
    private long call(RouterStandIn router, long version) throws Exception {
        // The device (1,2,0) links to the given router's port and calls (1,1,0) with the version.
        // The assertions expect the answer to be the version plus one.
        return TestRouting.call(folder.getRoot(), new DeviceAddress(1, 2, 0), router.port(),
                new EnterpriseServerAddress(1, 1, 0), version);
    }

    private void routers(String line) throws Exception {
        // CREATE with APPEND adds one line per call, making the file on the first call. A second
        // call therefore adds a router instead of replacing the first.
        Files.write(folder.getRoot().toPath().resolve("routers"), (line + "\n").getBytes(), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    @Test(timeout = 60000)
    public void reachableThroughEachConfiguredCluster() throws Exception {
        // Two clusters, one router each: 7 sent through the first returns 8, and 8 sent through
        // the second returns 9.
        start(config("127.0.0.1:" + first.port() + ";127.0.0.1:" + second.port()));
        assertEquals(8, call(first, 7));
        assertEquals(9, call(second, 8));
    }

    /** A caller waiting for the server's end returns once it is shut down. */
    @Test(timeout = 60000)
    public void waitTillDoneReturnsAfterShutdown() throws Exception {
        start(config("127.0.0.1:" + first.port()));
        // Shutdown comes before waitTillDone, so a waitTillDone that blocked would be failed by
        // the 60-second timeout. stop() then calls shutdown a second time.
        server.shutdown(false);
        server.waitTillDone();
    }

    /** The server finds through the routers' ARP answers which one holds a device, and calls it there. */
    @Test(timeout = 60000)
    public void opensConnectionToDeviceOnSecondRouter() throws Exception {
        MessageRoutingConfig config = config("127.0.0.1:" + first.port() + ";127.0.0.1:" + second.port());
        // Asked again soon if the device has not yet linked when the server first looks for it.
        config.arpBackoffMilliseconds = 100;
        start(config);
        DeviceAddress device = new DeviceAddress(1, 3, 0);
        // This device is given only the second router's address and NO_CLUSTER, so the first
        // router never holds it.
        MessageQueueThread client = new MessageQueueThread(TestRouting.options(folder.getRoot(), device,
                "127.0.0.1:" + second.port()), MessageQueueThread.NO_CLUSTER);
        client.start();
        try {
            // The device serves ECHO on its own port 0 through its client channel, the same way
            // the server serves it.
            new ServiceManager<PacketAddress>(device.toAddress(), client.channel(), Mon.mon.counters())
                    .startService((short) 0, TestRouting.ECHO);
            // Unreachable through the first router until the second one's answer arrives.
            assertEquals(6, TestRouting.call(server, device, 5));
        } finally {
            // The finally block shuts the client down even when the assertion fails, before stop()
            // tears down the routers.
            client.shutdown();
        }
    }

    @Test(timeout = 60000)
    public void routersListedByProvisioningServerAndReloaded() throws Exception {
        // The line gives host, port and name, separated by spaces; listRouters reports it below as
        // "host:port:name".
        routers("127.0.0.1 " + first.port() + " east");
        ProvisioningStandIn provisioning = new ProvisioningStandIn(folder.getRoot(), 0, first.port());
        // The configured router, where none listens, would be used only if the lookup failed.
        MessageRoutingConfig config = config("127.0.0.1:1", "--provisioning_port=" + provisioning.port(),
                "--listing.router_listing_mode=lookup", "--listing.retry_on_failure=false");
        config.routerListing = new RouterListing(config);
        start(config);
        assertEquals(8, call(first, 7));
        assertEquals("127.0.0.1:" + first.port() + ":east", config.routerListing.listRouters("127.0.0.1:1"));

        // Appending the west router changes nothing until the reload below runs.
        routers("127.0.0.1 " + second.port() + " west");
        // The monitoring path is fetched in-process through Mon's root state and rendered as text.
        // "OK" followed by a blank line marks a reload that worked.
        assertEquals("OK\n\n", Mon.mon.getRootState().fetch("/reloadRouterList", new TextRenderer()).toString());
        // The device on the second router reaches the server only if the reloaded list now
        // includes it.
        assertEquals(9, call(second, 8));
    }
}
