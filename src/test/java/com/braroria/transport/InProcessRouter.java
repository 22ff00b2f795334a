/*
 * Each manager made by manager() gets its own Controller, an inner object that shares the router's
 * sink map, wire thread, counter map and binder table. setSink registers a sink per endpoint
 * address. Controller.send and connect turn each outgoing message into a SimpleMessage and pass it
 * to deliver, which schedules it on the wire thread. The wire thread then looks up the
 * destination's sink and hands the message over with a SocketKey. Services record their serve
 * thread through bind, and awaitListening waits on that record, so a test connects only once a
 * server is ready.
 */
package com.braroria.transport;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: joins MessageSocketManagers in one process. Routes by destination on one thread, in
 * order and 2 ms late as over a network (so no answer overtakes the sender's own bookkeeping), drops
 * packets for unknown addresses, and answers data for an unknown socket with UNTRACKED_PACKET.
 */
public class InProcessRouter<A> {
    /**
     * Keyed by endpoint address: a second setSink for the same address replaces the first. The
     * wire thread reads this map while test threads write it, hence the concurrent map.
     */
    final ConcurrentMap<A, IMessageSink<A>> sinks = new ConcurrentHashMap<A, IMessageSink<A>>();
    /**
     * One thread with the same 2 ms delay for every message means each trigger time is at or after
     * the previous one, and the executor runs equal times in submission order. That keeps every
     * message in the order it was sent.
     */
    final ScheduledExecutorService wire = Executors.newSingleThreadScheduledExecutor();
    /**
     * One counter map is handed to every manager this router creates, so all of them read and
     * update the same entries.
     */
    final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();
    /** The thread that bound each "address:port": a service's serve thread. */
    final Map<String, Thread> binders = new HashMap<String, Thread>();

    /** A socket manager at this address, joined to the router. */
    public MessageSocketManager<A> manager(A address) throws MessageTransportException {
        // A fresh Controller is made per manager, but as an inner object it reaches the same
        // shared maps and wire thread.
        return new MessageSocketManager<A>(new Controller(), address, null, counters);
    }

    /**
     * Waits until a service started on this address and port listens: its serve thread has bound
     * the port and waits in accept.
     */
    public void awaitListening(A address, short port) throws InterruptedException {
        Thread binder;
        synchronized (binders) {
            // The key is address and port joined by a colon, the same string Controller.bind
            // builds. The loop rechecks after each wakeup, because notifyAll wakes waiters of
            // every key.
            while ((binder = binders.get(address + ":" + port)) == null) {
                binders.wait();
            }
        }
        // Binding only shows the serve thread exists, so this loop polls every 5 ms until the
        // thread is in an untimed wait. A thread blocked on a monitor or in a timed wait does not
        // end the loop.
        while (binder.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
    }

    public void shutdown() {
        // shutdownNow discards deliveries still queued, so messages sent in the last 2 ms before
        // this call never arrive.
        wire.shutdownNow();
    }

    void deliver(final SimpleMessage<A> m) {
        wire.schedule(new Runnable() {
            public void run() {
                // A destination with no registered sink yields null here, and the message is
                // dropped without any reply.
                IMessageSink<A> sink = sinks.get(m.to);
                // to becomes the key's local side and from its remote side, so the receiver sees
                // the link from its own end. The connection id and port are kept unchanged.
                SocketKey<A> key = new SocketKey<A>(m.to, m.from, m.high, m.low, m.port);
                // An untracked reply is sent only when the sink refuses a message that carries no
                // error. Error messages never trigger a reply, so two ends that both lack the
                // socket cannot bounce errors back and forth.
                if (sink != null && !sink.sink(key, m) && m.error == null) {
                    // The reply swaps from and to, uses message id 0 and no data, and keeps high,
                    // low and port, so it names the same socket the refused message did.
                    deliver(new SimpleMessage<A>(m.to, m.from, m.high, m.low, m.port, 0, null, MessageStatus.UNTRACKED_PACKET));
                }
            }
        }, 2, TimeUnit.MILLISECONDS);
    }

    class Controller implements IMessageStreamController<A> {
        public void bind(A local, short port) {
            synchronized (binders) {
                // Records the calling thread, which awaitListening then watches for its WAITING
                // state.
                binders.put(local + ":" + port, Thread.currentThread());
                binders.notifyAll();
            }
        }

        public SocketKey<A> connect(A local, A server, short port, long key) {
            UUID id = UUID.randomUUID();
            // The two halves of a random UUID become the connection's high and low. Repeated
            // connects between the same addresses and port therefore still get distinct keys.
            SocketKey<A> socketKey = new SocketKey<A>(local, server, id.getMostSignificantBits(), id.getLeastSignificantBits(), port);
            socketKey.controller = this;
            // CONNECT is queued before the key is returned. Delivery waits 2 ms on the wire
            // thread, so the caller has the key before any answer can come back.
            send(socketKey, null, 0, MessageStatus.CONNECT);
            return socketKey;
        }

        public IMessageTransformer<A> getTransformer() {
            return null;
        }

        public IMessageSender<A> getSender() {
            return null;
        }

        public void setSink(A endpoint, IMessageSink<A> sink) {
            sinks.put(endpoint, sink);
            // The link is reported as up as soon as the sink is registered.
            sink.setConnectivity(true);
        }

        public boolean send(SocketKey<A> key, ByteBuffer message, int messageId, MessageStatus status) {
            deliver(new SimpleMessage<A>(key.local, key.remote, key.high, key.low, key.port, messageId, message,
                    status == MessageStatus.OK ? null : status));
            return true;
        }

        public void primeTransformer(A from, A address) {
        }

        public void disconnect(SocketKey<A> key) {
        }
    }

    /**
     * A plain mutable message whose setters return this so calls can be chained.
     */
    static class SimpleMessage<A> implements IMessage<A> {
        A from, to;
        long high, low;
        short port;
        int id;
        ByteBuffer data;
        MessageStatus error;

        SimpleMessage(A from, A to, long high, long low, short port, int id, ByteBuffer data, MessageStatus error) {
            this.from = from; this.to = to; this.high = high; this.low = low;
            this.port = port; this.id = id; this.data = data; this.error = error;
        }

        public A getFrom() { return from; }
        public A getTo() { return to; }
        public int getMessageId() { return id; }
        public ByteBuffer getMessage() { return data; }
        public MessageStatus getError() { return error; }
        public boolean isSetServerPort() { return true; }
        public short getServerPort() { return port; }
        public long getConnectionHigh() { return high; }
        public long getConnectionLow() { return low; }
        public IMessage<A> setFrom(A from) { this.from = from; return this; }
        public IMessage<A> setTo(A to) { this.to = to; return this; }
        public IMessage<A> setMessageId(int messageId) { id = messageId; return this; }
        public IMessage<A> setMessage(ByteBuffer message) { data = message; return this; }
        public IMessage<A> setError(MessageStatus status) { error = status; return this; }
        public IMessage<A> setServerPort(short port) { this.port = port; return this; }
        public IMessage<A> setConnectionHigh(long connectionHigh) { high = connectionHigh; return this; }
        public IMessage<A> setConnectionLow(long connectionLow) { low = connectionLow; return this; }
        public void unsetMessage() { data = null; }
    }
}
