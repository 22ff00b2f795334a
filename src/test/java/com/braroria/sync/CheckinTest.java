/*
 * Runs check-ins between a device's SyncClient and a server's CheckinProcessor over an
 * InProcessRouter. The server (3,1,1) serves port 4 from a SimpleMemoryServerStore. That store is
 * preloaded for device 7 with a camera-disabled policy and watermark 5. The device app (3,7,1)
 * checks in with a SimpleMemoryClientStore named device-7. Every ServiceManager is made through
 * service(), which records it so tearDown can shut each one down before the router. The tests
 * cover a check-in that copies policy, watermark and device id; peers that are refused; and a
 * check-in with no server that fails its future.
 */
package com.braroria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.EnterpriseServerAddress;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.sync.server.CheckinProcessor;
import com.braroria.sync.store.SimpleMemoryClientStore;
import com.braroria.sync.store.SimpleMemoryServerStore;
import com.braroria.transport.InProcessRouter;
import com.braroria.transport.thrift.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Check-in between the device's SyncClient and the server's CheckinProcessor over message
 * sockets (the tickle path runs in ProvisioningAndCheckinTest, through the router stand-in).
 */
public class CheckinTest {
    /**
     * The enterprise and device numbers appear both in the routing addresses and as the store
     * keys.
     */
    private static final int ENTERPRISE = 3, DEVICE = 7;

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh router, service
     * list and device store.
     */
    private final InProcessRouter<PacketAddress> router = new InProcessRouter<PacketAddress>();
    private final List<ServiceManager<PacketAddress>> services = new ArrayList<ServiceManager<PacketAddress>>();
    private final List<Setting> policy = Arrays.asList(
            new Setting("content://com.braroria.dm/settings", "camera", "disabled", SettingType.POLICY));
    /**
     * This id is what the server records for the device, as the first test checks.
     */
    private final SimpleMemoryClientStore deviceStore = new SimpleMemoryClientStore("device-7");
    private EnterpriseServerAddress serverAddress;
    private DeviceAddress deviceAddress;
    private ServiceManager<PacketAddress> server;
    private SimpleMemoryServerStore serverStore;
    private SyncClient device;

    @Before
    public void setUp() throws Exception {
        serverAddress = new EnterpriseServerAddress(ENTERPRISE, 1, 1);
        deviceAddress = new DeviceAddress(ENTERPRISE, DEVICE, 1);
        serverStore = new SimpleMemoryServerStore(serverAddress);
        // The policy is stored under enterprise 3 and device 7 with watermark 5; a check-in from
        // that device is expected to return both.
        serverStore.setPolicy(ENTERPRISE, DEVICE, new CheckinMessage().setWatermark(5).setDeviceSettings(policy));
        server = service(serverAddress);
        server.startService((short) 4, new CheckinProcessor(serverStore));
        // This waits until the processor listens on port 4, so the device's first check-in has a
        // receiver.
        router.awaitListening(serverAddress.toAddress(), (short) 4);
        // The SyncClient is built but not started. Each test starts it only if it needs the queue,
        // while refusedPeersGetNoCheckin calls checkin directly.
        device = new SyncClient(serverAddress, deviceStore, service(deviceAddress));
    }

    /**
     * Every manager goes into services, so tearDown shuts it down whichever test made it.
     */
    private ServiceManager<PacketAddress> service(RoutingAddress address) throws Exception {
        ServiceManager<PacketAddress> service = new ServiceManager<PacketAddress>(router.manager(address.toAddress()));
        services.add(service);
        return service;
    }

    @After
    public void tearDown() throws Exception {
        // stop() runs even for a device that was never started, as in the refused-peer test.
        device.stop();
        // Each recorded manager is shut down before the router they all use.
        for (ServiceManager<PacketAddress> service : services) {
            service.shutdown(false);
        }
        router.shutdown();
    }

    @Test(timeout = 10000)
    public void checkinAppliesServerPolicyAndWatermark() throws Exception {
        device.start();
        // The request is queued and answered through the future, which is bounded here at five
        // seconds.
        CheckinFuture future = device.enqueueCheckinRequest(new CheckinMessage());
        assertEquals(CheckinStatusType.CHECKIN_SUCCESS, future.get(5, TimeUnit.SECONDS).getStatus());
        // The device store now holds the same list the server was given.
        assertEquals(policy, deviceStore.getPolicy());
        // The watermark is taken from the server's CheckinMessage, 5.
        assertEquals(5, deviceStore.getServerWatermark());
        assertEquals("device-7", serverStore.getStatus(ENTERPRISE, DEVICE).getDeviceId());
    }

    /** A server, a device's VPN app and a device of another enterprise are all turned away. */
    @Test(timeout = 10000)
    public void refusedPeersGetNoCheckin() throws Exception {
        // All three peers use the server address as their check-in target.
        RoutingAddress[] peers = { new EnterpriseServerAddress(ENTERPRISE, 1, 2),
                new DeviceAddress(ENTERPRISE, DEVICE, 3), new DeviceAddress(9, DEVICE, 1) };
        for (RoutingAddress peer : peers) {
            try {
                // checkin runs synchronously on a new future, and each refusal must raise a
                // TException. Each peer gets its own ServiceManager, recorded for teardown.
                new SyncClient(serverAddress, deviceStore, service(peer)).checkin(new CheckinFuture(new CheckinMessage()));
                fail("checked in as " + peer);
            } catch (TException expected) {
            }
        }
        // Nothing was recorded for any device, and the device store still has no policy.
        assertTrue(serverStore.mDeviceStatus.isEmpty());
        assertNull(deviceStore.getPolicy());
    }

    /** A checkin that fails ends its future at once. */
    @Test(timeout = 10000)
    public void failedCheckinEndsItsFuture() throws Exception {
        // The server's service is shut down before the device starts, so the queued check-in has
        // no server to reach.
        server.shutdown(false);
        device.start();
        try {
            // get() has no timeout of its own, so the 10-second test timeout stops it if the
            // future never ends. The failure must show up as an ExecutionException.
            device.enqueueCheckinRequest(new CheckinMessage()).get();
            fail("checked in without a server");
        } catch (ExecutionException expected) {
        }
    }
}
