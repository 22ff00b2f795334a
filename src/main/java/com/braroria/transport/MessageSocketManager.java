package com.braroria.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message stream to TCP-like socket transport.
 * Wraps messaging streams (ByteBuffer-oriented data) into reliable-ish stream
 * based sockets.
 */
public class MessageSocketManager<Address> implements IMessageSink<Address> {
    private static final String BYTES_RECEIVED = "bytes_received";
    private static final String CONNECTION_COUNT = "connection_count";
    public static final String CONNECTION_REQUEST_WITH_ERROR_SET = "connection_request_with_error_set";
    private static final String DATA_PACKETS = "data_packets";
    private static final String FAILED_CONNECT = "failed_connect";
    private static final String LISTEN_UNSUPPORTED = "listen_unsupported";
    private static final String PACKETS_ACCEPTED = "packets_accepted";
    private static final String QUEUE_OVERRUN = "queue_drop";
    private static final String REMOTE_CONNECTION_REFUSED = "remote_connection_refused";
    private static final String REMOTE_DISCONNECT = "remote_disconnect";
    public static final int SERVER_SOCKET_LISTEN_PORT_LIMIT = 65535;
    private static final String UNTRACKED_PACKETS = "untracked_packets";
    private static final Logger logger = LoggerFactory.getLogger(MessageSocketManager.class);

    /**
     * Created with new String so the lock is a distinct object, not the interned literal that
     * other code could also lock on. It guards connected for wait and notifyAll.
     */
    private String mConnectMutex = new String("CONNECT_MUTEX");
    private IMessageStreamController<Address> mController;
    private Address mLocalAddress;
    private ConcurrentMap<Short, MessageServerSocket<Address>> mServerSockets;
    private ConcurrentMap<SocketKey<Address>, MessageSocket<Address>> mSockets;
    private ConcurrentMap<String, AtomicLong> mCounters;

    private String mFailedConnect;
    private String mConnections;
    private String mDataPackets;
    private String mBytesReceived;
    private String mRemoteDisconnect;
    private String mRemoteConnectionRefused;
    private String mPacketsAccepted;
    private String mUntrackedPackets;
    private String mListenUnsupported;
    private String mQueueOverrun;
    private UUID mSerialNumber = UUID.randomUUID();
    /**
     * Written only under mConnectMutex in setConnectivity; waitTillConnected reads it under the
     * same lock.
     */
    public boolean connected;

    /**
     * The counters map is shared with the caller. Every key this manager writes is namespaced by
     * base_name with the local address.
     */
    public MessageSocketManager(IMessageStreamController<Address> controller,
            Address localAddress, Address listenAddress,
            ConcurrentMap<String, AtomicLong> counters) throws MessageTransportException {
        mController = controller;
        mLocalAddress = localAddress;
        mServerSockets = new ConcurrentHashMap<Short, MessageServerSocket<Address>>();
        mSockets = new ConcurrentHashMap<SocketKey<Address>, MessageSocket<Address>>();
        mCounters = counters;
        // base_name reads mLocalAddress, so these names must be built after it is assigned.
        mFailedConnect = base_name(FAILED_CONNECT);
        mConnections = base_name(CONNECTION_COUNT);
        mDataPackets = base_name(DATA_PACKETS);
        mBytesReceived = base_name(BYTES_RECEIVED);
        mRemoteDisconnect = base_name(REMOTE_DISCONNECT);
        mRemoteConnectionRefused = base_name(REMOTE_CONNECTION_REFUSED);
        mPacketsAccepted = base_name(PACKETS_ACCEPTED);
        mUntrackedPackets = base_name(UNTRACKED_PACKETS);
        mListenUnsupported = base_name(LISTEN_UNSUPPORTED);
        mQueueOverrun = base_name(QUEUE_OVERRUN);
        connected = false;
        
        // Registered last, so any sink call arriving from the controller finds every field
        // assigned.
        mController.setSink(mLocalAddress, this);
        if (listenAddress != null)
            mController.setSink(listenAddress, this);
    }

    public Address getLocalAddress() {
        return mLocalAddress;
    }

    protected IMessageStreamController<Address> getController() {
        return mController;
    }

    protected void listen(MessageServerSocket<Address> socket, short port) throws IOException, MessageTransportException {
        // Bind controller first to find any conflicts with bounds ports without starting
        // everything else up
        mController.bind(mLocalAddress, port);

        // putIfAbsent keeps the first server socket. A second listen on the same port throws and
        // leaves the first one registered.
        if (mServerSockets.putIfAbsent(port, socket) != null) {
            throw new IOException("Attempting to listen on bound message port: " + port);
        }
    }

    /**
     * Unbind a local port.
     */
    protected void shutdown(short port) {
        // After removal, connect messages for this port are counted as failed connects in
        // processConnect.
        mServerSockets.remove(port);
    }

    /**
     * Shuts down the manager and all of its sockets.
     */
    public void shutdown() {
        // ConcurrentHashMap key sets allow removal during iteration without
        // ConcurrentModificationException.
        for (Short server : mServerSockets.keySet()) {
            shutdown(server);
        }
        for (SocketKey<Address> socket : mSockets.keySet()) {
            // A failing close is ignored so the remaining sockets are still closed.
            try {
                mSockets.get(socket).close();
            } catch (MessageTransportException c) {
                // Ignore
            }
        }
    }
    
    public void debug(StringBuilder sb) {
    }

    /*
     * True if the message carries a status other than OK.
     */
    private boolean isError(IMessage<Address> message) {
        // A null status counts as no error, the same as OK.
        return message.getError() != null && !message.getError().equals(MessageStatus.OK);
    }

    /**
     * Processes an incoming connect message and hands the new socket to the listening server socket.
     */
    private boolean processConnect(IMessage<Address> message, SocketKey<Address> key) {
        // Returns true only when a server socket listens on key.port and accepts the new socket.
        boolean result = false;

        MessageServerSocket<Address> serverSocket = mServerSockets.get(key.port);
        if (serverSocket == null) {
            // We know we won't be able to connect to anything on this socket.
            increment(mFailedConnect);
            // track adds the remote address and connection high/low to this log line only; the
            // counter key is not split by remote.
            logger.info("Failed connect for port {}:{}", key.port, track(FAILED_CONNECT, message));
        } else {
            // accept registers the socket in mSockets before the server socket sees it.
            MessageSocket<Address> socket = accept(key);
            try {
                serverSocket.add(socket, null);
                result = true;
            } catch (MessageTransportException c) {
                logger.error("Failed to accept connection: " + c.getMessage(), c);
            }
        }

        return result;
    }

    private void sendError(SocketKey<Address> key, MessageStatus status) throws MessageTransportException {
        // Error replies carry no payload and message id 0. Only LISTEN_UNSUPPORTED and
        // UNTRACKED_PACKET are counted; other statuses are sent uncounted.
        mController.send(key, null, 0, status);

        switch (status) {
        case LISTEN_UNSUPPORTED:
            increment(mListenUnsupported);
            break;
        case UNTRACKED_PACKET:
            increment(mUntrackedPackets);
            break;
        }
    }

    private MessageSocket<Address> accept(SocketKey<Address> key) {
        increment(mConnections);

        // Accepted sockets start with no read handler; the server socket's handler is expected to
        // set one.
        MessageSocket<Address> socket = new MessageSocket<Address>(this, key, null);
        // put replaces any socket already under the same key; the replacement is only logged.
        MessageSocket<Address> old = mSockets.put(socket.getSocketKey(), socket);
        if (old != null) {
            logger.error("WARNING: REPLACED EXISTING SOCKET");
        }

        return socket;
    }

    /**
     * Waits at most once. It returns at once if connected. It checks once without waiting when
     * timeoutMs is zero or negative. Otherwise it returns the flag as it stands after a notify or
     * the timeout.
     */
    private boolean waitTillConnected(long timeoutMs) throws InterruptedException {
        synchronized(mConnectMutex) {
            if (connected) {
                return true;
            } else {
                if (timeoutMs > 0L) {
                    mConnectMutex.wait(timeoutMs);
                }
                return connected;
            }
        }
    }

    /**
     * Opens a TCP-like client socket to an already listening server.
     *
     * It may take longer than timeoutMs to reject a connection, so don't make any
     * promises.
     *
     * @throws MessageTransportException
     */
    public MessageSocket<Address> connect(Address remote, short port, long timeoutMs, IMessageSocketReadHandler<Address> messageHandler) throws MessageTransportException {
        try {
            boolean isConnected = waitTillConnected(timeoutMs);
            if (isConnected == false) {
                throw new MessageTransportException("Connect failed. Message stream not connected to router");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new MessageTransportException("Interrupted during connect", e);
        }
        
        // The controller is only asked to connect once the stream reports router connectivity.
        SocketKey<Address> socketKey = mController.connect(mLocalAddress, remote, port, timeoutMs);
        MessageSocket<Address> socket = new MessageSocket<Address>(this, socketKey, messageHandler);
        socket.setSocketTimeoutMs((int) timeoutMs);
        
        MessageSocket<Address> old = mSockets.put(socket.getSocketKey(), socket);
        if (old != null) {
            logger.error("WARNING: REPLACED EXISTING SOCKET");
        }
        increment(mConnections);
        
        return socket;
    }

    /**
     * Closes a client socket opened via connect().
     * Will only close sockets that were created through this specific
     * MessageSocketManager interface; if the socket was created through a different mesage
     * socket manager, this will be ignored.
     *
     * @throws MessageTransportException
     */
    public void close(MessageSocket<Address> socket) throws MessageTransportException {
        // remove returns null for sockets from another manager or already closed, so the counter
        // drop and controller disconnect happen once per socket.
        if (socket != null && mSockets.remove(socket.getSocketKey()) != null) {
            decrement(mConnections);
            mController.disconnect(socket.getSocketKey());
        }
    }

    /**
     * Determines whether we should track the current message as remote disconnect
     * or remote connection refused
     */
    private void trackStats(IMessage<Address> m) {
        // Error statuses are counted and return early. Every other status, including OK, CONNECT,
        // SYN and PROBE, counts as a data packet.
        if (m.getError() != null) {
            switch (m.getError()) {
            case LISTEN_UNSUPPORTED: // Connection failed!
                increment(mRemoteConnectionRefused);
                return;
            case UNTRACKED_PACKET: // Related to a closed internal socket
            case CONNECTION_CLOSED: // Notification from a socket that it's been close on its end.
                increment(mRemoteDisconnect);
                return;
            case DROPPED_PACKET:
                increment(mQueueOverrun);
                return;
            }
        }

        increment(mDataPackets);
        if (m.getMessage() != null) {
            // remaining() counts the bytes between position and limit without moving the position.
            increment(mBytesReceived, m.getMessage().remaining());
        }
    }

    private boolean isConnect(IMessage<Address> message) {
        // Enum constants are singletons, so == matches equals here.
        return (message.getMessageId() == 0) && message.isSetServerPort() && (message.getError() == MessageStatus.CONNECT);
    }

    private boolean isSyn(IMessage<Address> message) {
        return (message.getError() != null) && message.getError().equals(MessageStatus.SYN);
    }    

    private boolean isProbe(IMessage<Address> message) {
        return (message.getError() != null) && 
                (message.getError().equals(MessageStatus.PROBE) || message.getError().equals(MessageStatus.PROBE_RESPONSE));
    }    


    @Override
    /**
     * Processes an incoming message and determines if it should be retained
     *
     * Note that this function DOES NOT block; the only thing that it should be
     * doing is shuttling messages off of the socket and into other data structs.
     *
     * @return true if the packet was handled, false if it should be kept
     */
    public boolean sink(SocketKey<Address> key, IMessage<Address> message) {
        // SYN and PROBE packets are consumed here and never reach a socket; both still count as
        // handled.
        boolean result = true;

        trackStats(message);
        if (isSyn(message)) {
        	DebugState.debug(this, "Received SYN packet in socket manager");
        	
        } else if (isProbe(message)) {
        	
        } else {
            // Only a CONNECT with message id 0 and a server port spawns a socket; everything else
            // goes to an existing socket.
            result = isConnect(message) ? processConnect(message, key) : processMessage(message, key);
        }
        
        return result;
    }

	@Override
	public void setConnectivity(boolean connectivity) {
        synchronized(mConnectMutex) {
            connected = connectivity;
            // notifyAll, so every thread blocked in connect rechecks the flag.
            mConnectMutex.notifyAll();
        }
	}

    private boolean processMessage(IMessage<Address> message, SocketKey<Address> key) {
        boolean result = true;

        MessageSocket<Address> socket = mSockets.get(key);
        if (socket != null) {
            try {
                MessageStatus status = socket.inject(message);
                // Any non-OK status from inject is sent back to the peer on the same key.
                if (status.getValue() != MessageStatus.OK.getValue()) {
                    sendError(key, status);
                } else {
                    increment(mPacketsAccepted);
                }
            } catch (MessageTransportException c) {
                logger.error("Failed to accept packet for " + key + " : " + c.getMessage(), c);
                result = false;
            }
        } else {
            /*
             * In order to handle the unreliability of the packet stream, we might
             * receive error messages even if our socket is locally closed. In an
             * effort to reduce the amount of logging spam, we'll look at the error
             * code. If we recognize that as being invalid, we will log stuff;
             * otherwise we'll ignore it.
             */
            if (!isError(message)) { // Unexpected?
                // Error packets for unknown keys are dropped and reported as handled; only data
                // for an unknown key returns false.
                DebugState.debug(this, "No registered socket found for " + key);
                result = false;
            }
        }

        return result;
    }

    /**
     * Namespaces a stat value
     */
    private String base_name(String tag) {
        // Example: tag "queue_drop" with a local address that prints as A gives
        // "module=message_sockets:tag=queue_drop:local=A".
        return String.format("module=message_sockets:tag=%s:local=%s", tag, mLocalAddress);
    }

    private void decrement(String key) {
        // A missing counter is left absent rather than created at -1.
        AtomicLong ctr = mCounters.get(key);
        if (ctr != null) {
            ctr.decrementAndGet();
        }
    }

    private String track(String tag, IMessage<Address> message) {
        return String.format("%s:remote=%s:high=%d:low=%d", base_name(tag), message.getFrom(),
                message.getConnectionHigh(), message.getConnectionLow());
    }

    private void increment(String key) {
        if (!mCounters.containsKey(key)) {
            // putIfAbsent keeps whichever counter was inserted first, so racing threads all
            // increment the same AtomicLong.
            mCounters.putIfAbsent(key, new AtomicLong());
        }
        mCounters.get(key).incrementAndGet();
    }

    private void increment(String key, long value) {
        if (!mCounters.containsKey(key)) {
            mCounters.putIfAbsent(key, new AtomicLong());
        }
        mCounters.get(key).addAndGet(value);
    }

    /**
     * Wrapper around the call from MessageStreamController.send
     */
    public boolean send(SocketKey<Address> socketKey, ByteBuffer buf, int messageId, MessageStatus status) throws MessageTransportException {
        // Sockets that are closed or were never registered here get false without touching the
        // controller.
        if (!mSockets.containsKey(socketKey))
            return false;
        else
            return mController.send(socketKey, buf, messageId, status);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public boolean equals(Object obj) {
    	boolean result = false;
    	try {
    		// The cast checks only the raw class; the Address type argument is not checked at
    		// runtime.
    		MessageSocketManager<Address> mgr = (MessageSocketManager<Address>)obj;
    		// Equality is per instance, because each manager gets its own random serial number.
    		result = mgr.mSerialNumber.equals(mSerialNumber);
    	} catch (ClassCastException c) {
    		result = false;
    	}
    	return result;
    }

}
