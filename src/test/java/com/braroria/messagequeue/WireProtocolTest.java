package com.braroria.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.client.MessageQueueThread;
import com.braroria.messagequeue.netty.RoutingContext;
import com.braroria.messagequeue.protocol.WireProtocol;
import com.braroria.standin.RouterStandIn;
import com.braroria.transport.MessageStatus;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Message frames between two TProtocolMessageStreams over a loopback socket pair, built as
 * SSLProtocolStreamFactory builds them (TBinaryProtocol over a CloseableSocketTransport).
 */
public class WireProtocolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Socket mClient;
    private TProtocolMessageStream mSender;
    private TProtocolMessageStream mReceiver;

    @Before
    public void connect() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The client connects before accept is called; the backlog of 1 holds the pending
            // connection until accept at the next line.
            mClient = new Socket(listener.getInetAddress(), listener.getLocalPort());
            mSender = stream(mClient);
            // Only the listener is closed when the try ends; both connected sockets stay open
            // until close() closes the streams.
            mReceiver = stream(listener.accept());
        }
    }

    @After
    public void close() {
        mSender.close();
        mReceiver.close();
    }

    private static TProtocolMessageStream stream(Socket socket) throws Exception {
        return new TProtocolMessageStream(null, null, new TBinaryProtocol(new CloseableSocketTransport(socket)),
                null, null, 60000);
    }

    /** A SYN with every kind of field set, and a payload larger than the transport's 1 KB buffers. */
    private static Message message() {
        // 3000 bytes spans several 1 KB transport buffers, so one frame has to be read across more
        // than one fill.
        byte[] payload = new byte[3000];
        for (int i = 0; i < payload.length; i++) {
            // The cast wraps, so the bytes cycle through 0..255 and then -128..-1; a shifted or
            // dropped byte would then change the content.
            payload[i] = (byte) i;
        }
        QueueConfig config = new QueueConfig().setOrigin(new PacketAddress(1)).setTimestamp(1234).setRouterHost("r").setMeshed(true);
        config.addToAcceptedRoutes(new RoutingRegion(new PacketAddress(9), 8, (byte) 1));
        Message m = new Message(new PacketAddress(1), new PacketAddress(2), 7, 3L, 4L, PacketType.SYN)
                .setMessage(ByteBuffer.wrap(payload)).setServerPort((short) 5).setConfig(config);
        m.setError(MessageStatus.DESTINATION_UNREACHABLE);
        m.addToTraces(new Trace().setPoint(new PacketAddress(2)).setTag("t").setTimestamp(99L));
        return m;
    }

    @Test(timeout = 10000)
    public void frameReadsBackEqual() {
        Message sent = message();
        assertTrue(mSender.send(sent));
        Message got = new Message();
        assertTrue(mReceiver.receive(got));
        // Both toString and compareTo are checked, so every field must match, not just a key.
        assertEquals(sent.toString(), got.toString());
        assertEquals(0, sent.compareTo(got));
    }

    @Test(timeout = 10000)
    public void readTimeoutInFrameKeepsSync() throws Exception {
        Message sent = message();
        TMemoryBuffer frame = new TMemoryBuffer(4096);
        new WireProtocol(frame).write(sent);
        // getArray returns the buffer's whole backing array, so it is cut to length() to get
        // exactly the frame's bytes.
        byte[] bytes = Arrays.copyOf(frame.getArray(), frame.length());
        OutputStream out = mClient.getOutputStream();
        // The frame is longer than 3000 bytes, so 2000 bytes stops inside the payload and leaves
        // the receiver with an incomplete frame.
        out.write(bytes, 0, 2000);
        out.flush();

        // With a 200 ms timeout the receive below gives up waiting for the rest of the frame
        // instead of blocking for the stream's 60000.
        assertTrue(mReceiver.setReadWriteTimeout(200));
        Message got = new Message();
        assertFalse(mReceiver.receive(got));
        // A timeout in the middle of a frame must not close the stream.
        assertTrue(mReceiver.isOpen());

        out.write(bytes, 2000, bytes.length - 2000);
        out.flush();
        // The bytes read before the timeout must be kept: the message is only equal if this read
        // continues the frame where the failed read stopped.
        assertTrue(mReceiver.receive(got));
        assertEquals(0, sent.compareTo(got));
        // The next frame is read from its start as well.
        assertTrue(mSender.send(sent));
        assertTrue(mReceiver.receive(got));
        assertEquals(0, sent.compareTo(got));
    }

    /** A client with a forced reconnect every 60 s keeps its one router link across keepalives. */
    @Test(timeout = 30000)
    public void forcedReconnectIntervalIsInSeconds() throws Exception {
        RouterStandIn router = new RouterStandIn(0);
        RoutingContext.Options options = TestRouting.options(folder.getRoot(), new DeviceAddress(1, 2, 0),
                "127.0.0.1:" + router.port());
        // With a 1 s keepalive, about four keepalives pass during the 4 s sleep below.
        options.blocking_channel.keepalive_timeout_sec = 1;
        options.blocking_channel.forced_reconnect_interval_sec = 60;
        AtomicInteger links = new AtomicInteger();
        // The handler counts each router link the client opens, so a count of 1 means no reconnect
        // happened in the 4 s.
        options.onConnectHandlers.add(links::incrementAndGet);
        MessageQueueThread client = new MessageQueueThread(options, MessageQueueThread.NO_CLUSTER);
        client.start();
        Thread.sleep(4000);
        client.shutdown();
        router.stop();
        assertEquals(1, links.get());
    }
}
