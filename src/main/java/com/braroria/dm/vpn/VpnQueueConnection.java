/*
 * Carries VPN packets over a message-queue socket. Callers hand outgoing packets to send, which
 * places them on a bounded queue. A single daemon worker drains that queue, connects lazily and
 * writes each packet to the socket. Incoming messages arrive through handleMessage and are put on
 * the caller's reply queue. A zero-length array on the outgoing queue serves as a reconnect
 * request. Reconnectable instances own their MessageQueueConnection. Non-reconnectable ones share
 * a static connection, and they signal a broken link by offering an empty buffer to the reply
 * queue. initialize must succeed before packets flow, because it starts the worker and supplies
 * the connection that connect uses.
 */
package com.braroria.dm.vpn;

import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.messagequeue.MessageQueueConnection;
import com.braroria.dm.messagequeue.MessageQueueSettings;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.transport.Backoff;
import com.braroria.transport.IMessageSocketReadHandler;
import com.braroria.transport.MessageBuffer;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageStatus;
import com.braroria.transport.MessageTransportException;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.thrift.transport.TTransportException;

public class VpnQueueConnection implements IMessageSocketReadHandler<PacketAddress> {
    private static final String TAG = VpnQueueConnection.class.getSimpleName();
    private static final long VPN_CONNECT_BACKOFF_STEP_MILLIS = 1000;
    /**
     * Besides capping the backoff, this value is also the timeout passed to rawConnect.
     */
    private static final long VPN_CONNECT_BACKOFF_CUTOFF_MILLIS = 5 * 60 * 1000; // 5 minutes

    /**
     * Shared by every non-reconnectable instance; reconnectable instances keep their own in
     * mConnection only.
     */
    private static MessageQueueConnection sConnection = null;
    private MessageQueueConnection mConnection = null;
    private boolean mReconnectable;
    private String mMyID;

    private int mLocalApp;
    private short mRemotePort;
    private byte[] mConnectPacket;

    private int mServerAddress = 0;
    private Backoff mBackoff;
    private MessageSocket<PacketAddress> mSocket;
    private BlockingQueue<ByteBuffer> mReplyQueue;
    private BlockingQueue<byte[]> mPackets;
    private Thread mThread;

    public VpnQueueConnection(BlockingQueue<ByteBuffer> reply, int maxQueueSize, String serverId) {
        // Defaults to the L2 client application, reconnectable, with no initial connect packet.
        this(reply, maxQueueSize, serverId, DefaultAddressIds.APPLICATION_VPN_L2_CLIENT, DefaultAddressIds.ENTERPRISE_VPN_L2_SERVER_PORT, true, null, "[L2] ");
    }

    public VpnQueueConnection(BlockingQueue<ByteBuffer> reply, int maxQueueSize, String serverId,
                              int localApp, short remotePort) {
        this(reply, maxQueueSize, serverId, localApp, remotePort, true, null, "[Lx] ");
    }

    public VpnQueueConnection(BlockingQueue<ByteBuffer> reply, int maxQueueSize, String serverId,
                              int localApp, short remotePort, boolean reconnectable, byte[] connectPacket,
                              String id) {
        mMyID = id;
        try {
            // Only a positive integer is kept. "42" gives 42, while null or "-3" leaves 0 and
            // "abc" lands in the catch, also giving 0, which the log calls ANY_SERVER.
            if (serverId != null && Integer.parseInt(serverId) > 0)
                mServerAddress = Integer.parseInt(serverId);
            Debug3LM.spew(TAG, "Will reconnect to new VPN server address: " +
                    Integer.toString(mServerAddress));
        } catch (NumberFormatException e) {
            mServerAddress = 0;
            Debug3LM.spew(TAG, mMyID + "Could not parse VPN server address: " + serverId + "; will use ANY_SERVER");
        }
        mReplyQueue = reply;
        // Bounded to maxQueueSize entries; send drops packets once it is full.
        mPackets = new ArrayBlockingQueue<byte[]>(maxQueueSize);
        mBackoff = new Backoff(VPN_CONNECT_BACKOFF_STEP_MILLIS, VPN_CONNECT_BACKOFF_CUTOFF_MILLIS);
        mBackoff.reset(0);
        mLocalApp = localApp;
        mRemotePort = remotePort;
        mReconnectable = reconnectable;
        mConnectPacket = connectPacket;
    }

    public synchronized boolean initialize(DeviceManagerComponentState c) {
        // A new connection is built only when none exists for this instance's mode; otherwise the
        // existing one is reused, and a non-reconnectable instance adopts the shared one.
        if ((mReconnectable && mConnection == null) ||
        		(!mReconnectable && sConnection == null)) {
            if (c == null)
                return false;
            DmSettingsUtil s = new DmSettingsUtil();
            RoutingAddress.AddressClass addressClass;
            try {
                addressClass = MessageQueueSettings.enterpriseServerType(s, c.appContext);
            } catch (RoutingException e) {
                Debug3LM.error(TAG, "Unable to detect address class. " + e.getMessage(), e);
                return false;
            }
            MessageQueueConnection mqc = new MessageQueueConnection(addressClass, mLocalApp);
            if (c == null ||
                    c.routerConnection == null ||
                    !c.routerConnection.registerApplicationServiceManager(mqc))
                return false;
            // Publishing the connection only after registration succeeds keeps a failed
            // registration from being shared.
            if (!mReconnectable)
            	sConnection = mqc;
            mConnection = mqc;
        } else {
        	if (!mReconnectable)
        		mConnection = sConnection;
        }
        // The worker is started before the reconnect request, so the queued empty entry is taken
        // at once and triggers the first connect.
        maybeRestartThread();
        if (mReconnectable)
        	requestReconnect();
        return true;
    }

    public synchronized void teardown() {
        if (mThread != null) {
            mThread.interrupt();
            try {
                // Waits at most two seconds for the worker. If this thread is interrupted while
                // waiting, its interrupt flag is restored and the socket and connection are left
                // open.
                mThread.join(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (MessageTransportException e) {
                Debug3LM.spew(TAG, mMyID + "Close of VPN queue socket failed");
            }
            mSocket = null;
        }
        // Only a reconnectable instance tears down its connection; the shared static one stays up
        // for other instances.
        if (mReconnectable && mConnection != null) {
            mConnection.teardown(true);
        }
    }

    @Override
    public void handleMessage(MessageBuffer<PacketAddress> messageBuffer) {
        ByteBuffer buf = null;
        try {
            buf = messageBuffer.getData();
        } catch (MessageTransportException e) {
            Debug3LM.error(TAG, mMyID + "Failed to load packet data", e);
            return;
        }
        MessageStatus status = messageBuffer.getStatus();

        // We might have to forcibly disconnect the VPN tunnel.
        if (buf == null ||
        	(status != null && 
        		status.getValue() != MessageStatus.OK.getValue() &&
        		status.getValue() != MessageStatus.CONNECT.getValue())) {
        	requestReconnect();
        	if (!mReconnectable)
        		mReplyQueue.offer(ByteBuffer.allocate(0));
        	return;
        }

        // Reset the backoff mechanism in case we were disconnected earlier.
        mBackoff.interruptBackoff();
        // Empty payloads are dropped, so a zero-length buffer on the reply queue only ever comes
        // from the disconnect branch above.
        if (0 == buf.remaining()) return;
        mReplyQueue.offer(buf);
    }

    public void send(byte[] packet) {
        // When the queue is full the packet is not queued; the worker is restarted only if it is
        // no longer running.
        if (!mPackets.offer(packet))
          maybeRestartThread();  // Thread probably died so spawn a new one
    }

    private synchronized void maybeRestartThread() {
        // Synchronized, so concurrent callers start at most one worker at a time. The worker is a
        // daemon thread, so it does not keep the process alive.
        if (null == mThread || !mThread.isAlive()) {
            mThread = new Thread() {
                public void run() {
                    try {
                        threadLoop();
                    } catch (InterruptedException ex) {
                        Debug3LM.spew(TAG, mMyID + "VQC thread interrupted");
                    }
                }
            };
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    protected void threadLoop() throws InterruptedException {
        Debug3LM.spew(TAG, mMyID + "Starting VPN queue connection thread");
        while (true) {
            try {
                byte[] data = mPackets.take();
                // A zero-length entry is the reconnect marker placed by requestReconnect.
                if (0 == data.length) {
                	Debug3LM.spew(TAG, mMyID + "Read requested VPN reconnect");
                	connect();
                    continue;
                }
                if (mSocket == null)
                    connect();
                // If connecting failed, this packet is discarded and the loop waits for the next
                // one.
                if (mSocket == null)
                    continue;
                mSocket.write(data, 0, data.length);
            } catch (ClosedChannelException e) {
                Debug3LM.spew(TAG, mMyID + "Connection to VPN service closed.");
                // The packet whose write failed is not retried; the loop reconnects and moves on.
                connect();
            } catch (MessageTransportException e) {
                Debug3LM.spew(TAG, mMyID + "Exception while writing to VPN service", e);
                connect();
            }
        }
    }

    private void requestReconnect() {
    	mPackets.offer(new byte[0]);
    }

    // Returns true if a connection was established.
    private boolean connect() throws InterruptedException {
        Debug3LM.spew(TAG, mMyID + "Connecting VPN queue socket");
        try {
        	// For a non-reconnectable instance, a reconnect request only closes the socket and
        	// clears pending packets and returns false. The next data packet then finds no socket
        	// and connects afresh.
        	if (mSocket != null && !mReconnectable) {
    			Debug3LM.spew(TAG, mMyID + "Already connected: closing.");
        		mSocket.close();
        		mSocket = null;
        		mPackets.clear();
        		return false;
        	}
            if (mSocket != null && mSocket.isOpen()) {
                mSocket.close();
            }
        } catch (MessageTransportException e) {
            Debug3LM.spew(TAG, mMyID + "Reconnecting VPN queue socket. Close failed");
        }
        try {
            Debug3LM.spew(TAG, mMyID + "Connecting to 3LM VPN service");
            // A reconnectable instance drops everything still queued, including any further
            // reconnect markers, before opening the new socket.
            if (mReconnectable)
            	mPackets.clear();
            mSocket = mConnection.rawConnect(DefaultAddressIds.ENTERPRISE_VPN_SERVER_SERVICE, mServerAddress,
                    mRemotePort, VPN_CONNECT_BACKOFF_CUTOFF_MILLIS, this);
            Debug3LM.spew(TAG, mMyID + "Connected to 3LM VPN service");
            mBackoff.backoff();
            // The optional connect packet is written right after connecting, before any queued
            // data.
            if (mConnectPacket != null)
            	mSocket.write(mConnectPacket, 0, mConnectPacket.length);
            return true;
        } catch (TTransportException e) {
            Debug3LM.warn(TAG, mMyID + "Failed to connect vpn queue socket. Backing off");
            mBackoff.backoff();
            return false;
        } catch (ClosedChannelException e) {
            Debug3LM.warn(TAG, mMyID + "Failed to connect vpn queue socket (CCE). Backing off");
            mBackoff.backoff();
            return false;
        } catch (MessageTransportException e) {
            Debug3LM.warn(TAG, mMyID + "Failed to connect vpn queue socket (MTE). Backing off");
            mBackoff.backoff();
            return false;
        }
    }
}
