package com.braroria.transport;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Job L1: the first commit's MessageSocketTestSuite, run on two MessageSocketManagers joined by a
 * small in-process router.
 */
public class MessageSocketTest {
    /** Routes by destination on one thread, and answers data for an unknown socket with UNTRACKED_PACKET. */
    static class Router {
        final ConcurrentMap<Long, IMessageSink<Long>> sinks = new ConcurrentHashMap<Long, IMessageSink<Long>>();
        final ExecutorService wire = Executors.newSingleThreadExecutor();

        void deliver(final SimpleMessage m) {
            wire.execute(new Runnable() {
                public void run() {
                    IMessageSink<Long> sink = sinks.get(m.to);
                    SocketKey<Long> key = new SocketKey<Long>(m.to, m.from, m.high, m.low, m.port);
                    if (sink != null && !sink.sink(key, m) && m.error == null) {
                        deliver(new SimpleMessage(m.to, m.from, m.high, m.low, m.port, 0, null, MessageStatus.UNTRACKED_PACKET));
                    }
                }
            });
        }
    }

    static class Controller implements IMessageStreamController<Long> {
        final Router router;

        Controller(Router router) {
            this.router = router;
        }

        public void bind(Long local, short port) {
        }

        public SocketKey<Long> connect(Long local, Long server, short port, long key) {
            UUID id = UUID.randomUUID();
            SocketKey<Long> socketKey = new SocketKey<Long>(local, server, id.getMostSignificantBits(), id.getLeastSignificantBits(), port);
            socketKey.controller = this;
            send(socketKey, null, 0, MessageStatus.CONNECT);
            return socketKey;
        }

        public IMessageTransformer<Long> getTransformer() {
            return null;
        }

        public IMessageSender<Long> getSender() {
            return null;
        }

        public void setSink(Long endpoint, IMessageSink<Long> sink) {
            router.sinks.put(endpoint, sink);
            sink.setConnectivity(true);
        }

        public boolean send(SocketKey<Long> key, ByteBuffer message, int messageId, MessageStatus status) {
            router.deliver(new SimpleMessage(key.local, key.remote, key.high, key.low, key.port, messageId, message,
                    status == MessageStatus.OK ? null : status));
            return true;
        }

        public void primeTransformer(Long from, Long address) {
        }

        public void disconnect(SocketKey<Long> key) {
        }
    }

    static class SimpleMessage implements IMessage<Long> {
        Long from, to;
        long high, low;
        short port;
        int id;
        ByteBuffer data;
        MessageStatus error;

        SimpleMessage(Long from, Long to, long high, long low, short port, int id, ByteBuffer data, MessageStatus error) {
            this.from = from; this.to = to; this.high = high; this.low = low;
            this.port = port; this.id = id; this.data = data; this.error = error;
        }

        public Long getFrom() { return from; }
        public Long getTo() { return to; }
        public int getMessageId() { return id; }
        public ByteBuffer getMessage() { return data; }
        public MessageStatus getError() { return error; }
        public boolean isSetServerPort() { return true; }
        public short getServerPort() { return port; }
        public long getConnectionHigh() { return high; }
        public long getConnectionLow() { return low; }
        public IMessage<Long> setFrom(Long from) { this.from = from; return this; }
        public IMessage<Long> setTo(Long to) { this.to = to; return this; }
        public IMessage<Long> setMessageId(int messageId) { id = messageId; return this; }
        public IMessage<Long> setMessage(ByteBuffer message) { data = message; return this; }
        public IMessage<Long> setError(MessageStatus status) { error = status; return this; }
        public IMessage<Long> setServerPort(short port) { this.port = port; return this; }
        public IMessage<Long> setConnectionHigh(long connectionHigh) { high = connectionHigh; return this; }
        public IMessage<Long> setConnectionLow(long connectionLow) { low = connectionLow; return this; }
        public void unsetMessage() { data = null; }
    }

    private Router router;
    private MessageSocketTestSuite<Long> suite;

    @Before
    public void setUp() throws Exception {
        MessageSocketTestSuite.setTestInterface(new MessageSocketTestSuite.ITestInterface() {
            public void assertEquals(Object x, Object y) {
                Assert.assertEquals(x, y);
            }

            public void fail(String s) {
                Assert.fail(s);
            }
        });
        router = new Router();
        ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();
        MessageSocketManager<Long> client = new MessageSocketManager<Long>(new Controller(router), 1L, null, counters);
        MessageSocketManager<Long> server = new MessageSocketManager<Long>(new Controller(router), 2L, null, counters);
        suite = new MessageSocketTestSuite<Long>(client, server, (short) 7);
    }

    @After
    public void tearDown() {
        router.wire.shutdownNow();
    }

    @Test(timeout = 10000)
    public void connectWriteAndClose() throws Exception {
        suite.TestMessageSocketsConnect();
    }

    @Test(timeout = 10000)
    public void untrackedErrorPacket() throws Exception {
        suite.TestUntrackedErrorPacket();
    }

    @Test(timeout = 10000)
    public void clientDisconnected() throws Exception {
        suite.TestMessageSocketsClientDisconnected();
    }

    @Test(timeout = 10000)
    public void serverDisconnected() throws Exception {
        suite.TestMessageSocketsServerDisconnected();
    }

    @Test(timeout = 10000)
    public void multipleSockets() throws Exception {
        suite.TestMessageSocketsMultiple();
    }
}
