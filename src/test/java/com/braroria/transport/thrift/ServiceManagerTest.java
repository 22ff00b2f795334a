/*
 * Thrift services are started on the server manager at address 2 and reached from a client manager
 * at address 1, with both managers joined by one InProcessRouter. Each test starts a service on a
 * port and waits with awaitListening until the serve thread sits in accept. Only then does it
 * connect, so the first message never races the bind. One test makes an RPC call through a Thrift
 * protocol over a message socket. The other opens a raw socket on port 2 and checks a streamed
 * download byte for byte.
 */
package com.braroria.transport.thrift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.braroria.messagequeue.PacketAddress;
import com.braroria.rpc.dm.DeviceSettingsServer;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.rpc.dm.StreamingDataRequest;
import com.braroria.rpc.dm.StreamingDataResponse;
import com.braroria.rpc.dm.StreamingDataState;
import com.braroria.transport.InProcessRouter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.thrift.protocol.TProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Thrift services on ServiceManager and ThreadPoolServer over message sockets, and
 * streaming requests.
 */
public class ServiceManagerTest {
    private static final PacketAddress SERVER = new PacketAddress(2L);

    /**
     * This is a field initializer, and JUnit builds a new test instance per test, so each test
     * gets its own router.
     */
    private final InProcessRouter<PacketAddress> router = new InProcessRouter<PacketAddress>();
    private ServiceManager<PacketAddress> client, server;

    @Before
    public void setUp() throws Exception {
        client = new ServiceManager<PacketAddress>(router.manager(new PacketAddress(1L)));
        server = new ServiceManager<PacketAddress>(router.manager(SERVER));
    }

    @After
    public void tearDown() throws Exception {
        client.shutdown(false);
        server.shutdown(false);
        // The router is shut last, so any send made while the managers shut down still finds the
        // wire thread accepting work.
        router.shutdown();
    }

    @Test(timeout = 10000)
    public void thriftCallReachesService() throws Exception {
        server.startService((short) 0, new DeviceSettingsServer.Processor(new DeviceSettingsServer.Iface() {
            public List<Setting> getDeviceHealthInfo() {
                return null;
            }

            public long pushSettings(long version, List<Setting> settings) {
                // Returns version plus the number of settings, so the call below with 42 and one
                // setting must give 43. That shows both arguments and the result crossed the
                // sockets.
                return version + settings.size();
            }
        }));
        // Port 0 here matches the port given to startService and to connect.
        router.awaitListening(SERVER, (short) 0);
        TProtocol protocol = client.connect(SERVER, (short) 0, 5000L);
        List<Setting> settings = Arrays.asList(new Setting("content://com.braroria.dm/settings", "wifi", "on", SettingType.POLICY));
        assertEquals(43L, new DeviceSettingsServer.Client(protocol).pushSettings(42L, settings));
        protocol.getTransport().close();
    }

    /** The server streams the bytes it is asked for, more than one packet's worth. */
    @Test(timeout = 10000)
    public void streamingRequestDownloadsBytes() throws Exception {
        final byte[] apk = new byte[20000];
        // Seed 1 makes the 20000 bytes the same on every run, so a failure reproduces.
        new Random(1).nextBytes(apk);
        server.startService((short) 2, new StreamingRequestProcessor<StreamingDataRequest, StreamingDataResponse>() {
            public StreamingDataRequest newRequestInstance() {
                return new StreamingDataRequest();
            }

            public Stream<StreamingDataResponse> processStreamingRequest(Stream<StreamingDataRequest> request) {
                Stream<StreamingDataResponse> response = new Stream<StreamingDataResponse>(
                        new StreamingDataResponse().setEx(StreamingDataState.OK));
                // Only the name app.apk gets a stream. Any other name gets the OK response with
                // nothing to stream.
                if (request.getMessage().getName().equals("app.apk")) {
                    response.setStream(new ByteArrayInputStream(apk));
                    // The byte count is the full array length, 20000, so the whole array is
                    // expected to arrive.
                    response.setBytesToStream(apk.length);
                }
                return response;
            }
        });
        router.awaitListening(SERVER, (short) 2);
        StreamingDataResponse response = new StreamingDataResponse();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The test connects a raw message socket instead of a Thrift protocol. The two assertions
        // below check that download filled response with OK and wrote every streamed byte into
        // out.
        new MessageSocketStreamingRequest<PacketAddress, StreamingDataRequest, StreamingDataResponse>(
                client.socketManager().connect(SERVER, (short) 2, 5000L, null))
                .download(new StreamingDataRequest().setName("app.apk"), response, out);
        assertEquals(StreamingDataState.OK, response.getEx());
        assertArrayEquals(apk, out.toByteArray());
    }
}
