/*
 * Relays device network traffic to a remote VPN server over message-queue connections and manages
 * the tunnel's lifecycle. When the device is provisioned and the key store test passes, initialize
 * starts three long-lived threads. The proxy thread reads packets from a tund local socket (L2,
 * before Ice Cream Sandwich) or from the L3 interface descriptor and sends them up. The forwarder
 * drains the shared queue into the current downstream. The monitor polls settings about every five
 * seconds to connect, disconnect or check DNS. Settings arrive via setPolicies under
 * mVpnSettingsMutex, and each configured stream entry opens a localhost TCP listener whose sockets
 * get their own relay.
 */
package com.braroria.dm.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.platform.SystemProperties;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingAddress;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Pattern;

public class VpnProxyService implements IDeviceManagerComponent {

	/**
	 * Returned by getURI to name the settings namespace whose policies setPolicies receives.
	 */
	private static final String URI = SettingsDirectory.URI_DCS;
	
	public static final String TAG = VpnProxyService.class.getSimpleName();
	private static final String SERVICE_3LM_VPN_TAG = "com.braroria.vpnserver";
	
	/**
	 * The monitor polls this system property: "complete" lets it set up VPN DNS after a connect,
	 * and "expired" forces a disconnect.
	 */
	private static final String TUN_STATUS_PROPERTY = "vpn.net.tun.status";
	private static final String TUN_STATUS_VALUE_EXPIRED = "expired";
	private static final String TUN_STATUS_VALUE_COMPLETE = "complete";
	
	/**
	 * Assigned in initialize; most methods dereference it, so they must not run before initialize.
	 */
	private DeviceManagerComponentState mState;
    private static final int PEER_THREAD_SYNC_WAIT_INTERVAL = 1000;     // 1 second
    private static final int VPN_MONITOR_DHCP_WAIT_INTERVAL = 5000;     // 5 seconds
    private static final int VPN_MONITOR_WAKEUP_INTERVAL = 5000;        // 5 seconds
    private static final int VPN_MONITOR_WAIT_TO_TEARDOWN_INTERVAL = 2000;  // 2 seconds
    private static final int LOAD_TEST_REPEAT_SLEEP_INTERVAL = 50;      // 50 millis
    
    // State related to operation of logic.
    private boolean mIsL2Vpn = true;
    /**
     * Cleared on Ice Cream Sandwich and later, or when deviceManager.getVersion throws
     * NoSuchMethodException; every tund connect, disconnect and DNS call in the monitor is gated
     * on it.
     */
    private boolean mIsL2VpnPlusPlatform = true;
    /**
     * Lock for all mVpnSettings* fields and mSettings, taken by setPolicies, setVpnUserEnable,
     * connectVpnL3, loadDefaultSettings and the monitor's snapshot step.
     */
    private String mVpnSettingsMutex = "vpnSettingsMutex";
    /**
     * Effective enable: the policy enable value ANDed with the user enable, recomputed in
     * setPolicies and setVpnUserEnable.
     */
    private boolean mVpnSettingsEnable = false;
    private boolean mVpnSettingsUserEnable = true;
    /**
     * Set when the user enable goes from false to true so the monitor treats it as a change even
     * if no other value differs; the monitor clears it when it takes the snapshot.
     */
    private boolean mVpnSettingsUserEnableToggled = false;
    private String mVpnSettingsSubnets = "";
    private String mVpnSettingsNameservers = "";
    private String mVpnSettingsSuffixes = "";
    /**
     * Matches the default server-name policy written by loadDefaultSettings.
     */
    private String mVpnSettingsServerName = "0";
    /**
     * Comma-separated "localPort:remoteHost:remotePort" entries, parsed by addListeners.
     */
    private String mVpnSettingsStreams = "";
    private String mVpnSettingsAddress = "";
    private boolean mVpnInitialized = false;
    /**
     * Set by the proxy thread once its local socket is prepared; initialize blocks in
     * waitForVpnProxyReady until it is true.
     */
    private boolean mVpnProxyReady = false;
    /**
     * False only while proxyVpnTraffic is inside a connection pass; it goes back to true at the
     * end of every pass, including one that ends in an IOException.
     */
    private boolean mVpnStateDisconnected = true;
    /**
     * Set by reconnectVpn and cleared by the monitor after it disconnects.
     */
    private boolean mVpnRequestReconnect = false;
    /**
     * Random hex suffix set in initialize; with the "rand" prefix it names both the local socket
     * the proxy listens on and the socket the monitor hands to connectToVpn, so the two must
     * match.
     */
    private String mVpnLocalSocket = "";
    /**
     * Output side of the current tap or L3 stream; null between connections, in which case the
     * forwarder takes queued packets and drops them.
     */
    private OutputStream mVpnDownstream = null;
    private String mVpnDownstreamMutex = "";
    
    // L3 VPN interface file.
    private Object mL3PFDMutex = new Object();
    /**
     * Replaced only through resetVpnL3FD, which closes the previous descriptor first.
     */
    private ParcelFileDescriptor mL3PFD = null;
    
    // Forwarding. Packets received by the VPN queue connection are queued
    // before they are written to the interface.
    private final int MAX_PACKETS_IN_QUEUE = 100;
    /**
     * Filled by the main VpnQueueConnection and drained by forwardPacketsToTund; bounded at
     * MAX_PACKETS_IN_QUEUE buffers.
     */
    private ArrayBlockingQueue<ByteBuffer> mTundForwarderQueue = new ArrayBlockingQueue<ByteBuffer>(MAX_PACKETS_IN_QUEUE);
    
	// Connection used by the VPN.
    private VpnQueueConnection mConnection;
    /**
     * Lock guarding mConnection across the proxy thread, onRevokeNonApi and teardown.
     */
    private String mConnectionMutex = "DM_VPN_CONNECTION_MUTEX";
	
    private Thread mThreadForwardDown = null;
    private Thread mThreadProxyUp = null;
    private Thread mThreadMonitorState = null;
    
    /**
     * Keyed by the normalized local port string, which lets addListeners reject duplicate ports.
     */
    private final HashMap<String, VpnStreamListener> mStreamListeners = new HashMap<String, VpnStreamListener>();
    /**
     * Live per-socket relays; the set itself is the lock.
     */
    private final HashSet<VpnStreamConnection> mStreamConnections = new HashSet<VpnStreamConnection>();
    
    /**
     * Server name used by each new queue connection; connectVpnL3 copies it from
     * mVpnSettingsServerName, and so does the monitor after a tund call applies changed settings.
     */
    private String mServerName = "";
    
    /**
     * Closing a previous descriptor that fails is only logged, and the new one is stored anyway.
     * Passing null also turns the user enable off, so the effective enable becomes false.
     */
    protected void resetVpnL3FD(ParcelFileDescriptor newFD) {
    	synchronized(mL3PFDMutex) {
    		try {
    			if(mL3PFD != null) {
    				mL3PFD.close();
    			}
    		} catch (IOException ioe) {
    			Debug3LM.spew(TAG,  "Exception while trying to close FD.");
    		}
    		mL3PFD = newFD;
    		if(mL3PFD == null)
    			setVpnUserEnable(false);
    	}
    }
    
    public static int ipMaskToPrefixLength(String netmask) {
    	int ret = 0;
    	if(netmask != null) {
    		String[] parts = netmask.split(Pattern.quote("."));
    		if(parts.length == 4) {
    			for(int ix = 0;ix < 4;++ix) {
    				if("255".equals(parts[ix])) {
    					ret += 8;
    				} else if("128".equals(parts[ix])) {
    					++ret;
    					break;
    				} else if("192".equals(parts[ix])) {
    					ret += 2;
    					break;
    				} else if("224".equals(parts[ix])) {
    					ret += 3;
    					break;
    				} else if("240".equals(parts[ix])) {
    					ret += 4;
    					break;
    				} else if("248".equals(parts[ix])) {
    					ret += 5;
    					break;
    				} else if("252".equals(parts[ix])) {
    					ret += 6;
    					break;
    				} else if("254".equals(parts[ix])) {
    					ret += 7;
    					break;
    				} else {
    					break;
    				}
    			}
    		}
    	}
    	return ret;
    }
    
    public static int ipAddressToInt(String addr) {
    	int result = 0x00;
    	
    	if(addr != null) {
    		String[] splitElements = addr.split(Pattern.quote("."));
    		if(splitElements.length == 4) {
    			for(int ix = 0;ix < 4;++ix) {
    				result = (result << 8) + (Integer.parseInt(splitElements[ix]) & 0xFF);
    			}
    		}
    	}
    	
    	return result;
    }
    
    public static String intToIpAddress(int ip) {
    	String ipAddress = "";
    	
    	ipAddress += Integer.toString((ip >>> 24) & 0xFF) + ".";
    	ipAddress += Integer.toString((ip >>> 16) & 0xFF) + ".";
    	ipAddress += Integer.toString((ip >>> 8) & 0xFF) + ".";
    	ipAddress += Integer.toString((ip >>> 0) & 0xFF);
    	
    	return ipAddress;
    }
    
    public void startLoadTests() {
    	VpnLoadTests vpnLoadTests = new VpnLoadTests();
    	vpnLoadTests.start();
    }
    
    /**
     * Incremented once per VpnStreamConnection to build its log prefix.
     */
    private static int sConnectionId = 100;
    
    /**
     * Relays one accepted localhost TCP socket to the server through its own VpnQueueConnection.
     * proxyVpnTcpTraffic sends app bytes up, and forwardTcpStreamToApp writes queued server bytes
     * back. Each direction can close on its own, and closing the second one turns into a full
     * teardown.
     */
    private class VpnStreamConnection {
    	private final Object mVpnTcpDownstreamMutex = new Object();
    	private OutputStream mVpnTcpDownstream = null;
    	/**
    	 * Filled by mConnectionTcp; a zero-length buffer marks the end of the server-to-app
    	 * direction.
    	 */
    	private final ArrayBlockingQueue<ByteBuffer> mTcpForwarderQueue = new ArrayBlockingQueue<ByteBuffer>(MAX_PACKETS_IN_QUEUE);
    	private final Object mConnectionTcpMutex = new Object();
    	private VpnQueueConnection mConnectionTcp;
    	private final String mMyID = "[" + Integer.toString(sConnectionId++) + "] ";
    	
    	private final String mHost;
    	private final String mPort;
    	private final byte[] mConnectPacket;	
    	
    	private InputStream mAppIn = null;
    	private OutputStream mAppOut = null;
    	private final Socket mAppSocket;
    	
    	/**
    	 * mShutdown ends both relay loops; the two direction flags record half-closes so
    	 * teardownForward and teardownReverse know when both sides are down.
    	 */
    	private boolean mShutdown = false;
    	private boolean mShutdownForward = false;
    	private boolean mShutdownReverse = false;
    	
    	/**
    	 * Full teardown that also removes this connection from mStreamConnections.
    	 */
    	public synchronized void teardown() {
    		teardown(true);
    	}
    	
    	/**
    	 * Marks every direction down, tears down the queue connection, and closes the app streams
    	 * and socket, logging any close failure. It then offers an empty buffer so a forwarder
    	 * blocked in take wakes and exits. removeSelf is false only from teardownListeners, which
    	 * has already removed the connection from the set.
    	 */
    	public synchronized void teardown(boolean removeSelf) {
    		Debug3LM.spew(TAG, mMyID + "Full teardown");
    		mShutdown = true;
    		mShutdownForward = true;
    		mShutdownReverse = true;
    		synchronized(mConnectionTcpMutex) {
	    		if(mConnectionTcp != null)
	    			mConnectionTcp.teardown();
	    		mConnectionTcp = null;
    		}
    		synchronized(mVpnTcpDownstreamMutex) {
    			mVpnTcpDownstream = null;
    			try {
		    		if(mVpnTcpDownstream != null)
		    			mVpnTcpDownstream.close();
    			}  catch(IOException ioe) {
    				Debug3LM.spew(TAG, mMyID + "Could not close downstream");
    			}
    		}
    		try {
    			if(mAppIn != null)
    				mAppIn.close();
    		} catch(IOException ioe) {
    			Debug3LM.spew(TAG, mMyID + "Could not close forward connection");
    		}
    		try {
    			if(mAppOut != null)
    				mAppOut.close();
    		} catch(IOException ioe) {
    			Debug3LM.spew(TAG, mMyID + "Could not close reverse connection");
    		}
    		try {
    			if(mAppSocket != null)
    				mAppSocket.close();
    		} catch(IOException ioe) {
    			Debug3LM.spew(TAG, mMyID + "Could not close app socket");
    		}
    		// offer rather than put, so a full queue cannot block teardown; the forwarder then
    		// exits on its next loop check because mShutdown is set.
    		ByteBuffer killPacket = ByteBuffer.allocate(0);
    		mTcpForwarderQueue.offer(killPacket);
    		if(removeSelf) {
	    		synchronized(mStreamConnections) {
	    			mStreamConnections.remove(this);
	    		}
    		}
    	}
    	
    	/**
    	 * Half-close of the server-to-app direction: if the forward direction is already down this
    	 * becomes a full teardown; otherwise it only drops the queue connection and closes the
    	 * output to the app.
    	 */
    	public void teardownReverse() {
    		Debug3LM.spew(TAG, mMyID + "Reverse teardown");
    		mShutdownReverse = true;
    		if(mShutdownForward) {
    			teardown();
    		} else {
	    		synchronized(mConnectionTcpMutex) {
	    			if(mConnectionTcp != null)
	    				mConnectionTcp.teardown();
	    			mConnectionTcp = null;
	    		}
	    		
	    		synchronized(mVpnTcpDownstreamMutex) {
	    			try {
	    				if(mVpnTcpDownstream != null)
	    					mVpnTcpDownstream.close();
	    			} catch(IOException ioe) {}
	    			mVpnTcpDownstream = null;
	    		}
    		}
    	}
    	
    	/**
    	 * Half-close of the app-to-server direction. If the reverse direction is already down,
    	 * this becomes a full teardown; otherwise only the input side of the app socket is shut down.
    	 */
    	public void teardownForward() {
    		Debug3LM.spew(TAG, mMyID + "Forward teardown");
    		mShutdownForward = true;
    		if(mShutdownReverse) {
    			teardown();
    		} else {
    			try {
    				if(mAppSocket != null)
    					mAppSocket.shutdownInput();
    			} catch(IOException ioe) {
    				Debug3LM.spew(TAG, mMyID + "Could not close forward stream");
    			}
    		}
    	}
    	
    	/**
    	 * Obtains the app socket streams; if that fails it returns with no queue connection and no
    	 * threads. Otherwise it opens a queue connection carrying the connect packet, starts the
    	 * upstream thread, assigns the downstream and only then starts the downstream thread, so
    	 * the forwarder always has a target.
    	 */
    	public VpnStreamConnection(Socket appSocket,  byte[] tcpConnectPkt, String host, String port) {
    		mHost = host;
    		mPort = port;
    		mConnectPacket = tcpConnectPkt;
    		
    		mAppSocket = appSocket;
    		try {
    			mAppIn = mAppSocket.getInputStream();
    			mAppOut = mAppSocket.getOutputStream();
    		} catch(IOException ie) {
    			Debug3LM.warn(TAG, mMyID + "Could not get in/out streams");
    			return;
    		}
   			
			if(mAppIn != null && mAppOut != null) {
				Debug3LM.spew(TAG, mMyID + "Accepted connection from app");
                // Uses the outer mServerName as it is at accept time, the TCP client and
                // server-port addresses, and this connection's log prefix.
                mConnectionTcp = new VpnQueueConnection(mTcpForwarderQueue, MAX_PACKETS_IN_QUEUE, mServerName,
                		DefaultAddressIds.APPLICATION_VPN_TCP_CLIENT, DefaultAddressIds.ENTERPRISE_VPN_TCP_SERVER_PORT,
                		false, tcpConnectPkt, mMyID);
				// On failure the teardown tries to remove this object from mStreamConnections, but
				// the listener has not added it yet.
				if(!mConnectionTcp.initialize(mState)) {
					Debug3LM.warn(TAG, mMyID + "Could not connect to VPN server");
					teardown();
				} else {
			        // Start the thread for this connection
					Thread threadProxyTcpUp = new Thread() {
			            public void run() {
			                proxyVpnTcpTraffic();
			            }
		        	};
		        	threadProxyTcpUp.start();
		        											
					// Start this connections forwarder thread
			       	mVpnTcpDownstream = mAppOut;
					Thread threadForwardTcpDown = new Thread() {
			            public void run() {
			                forwardTcpStreamToApp();
			            }
		        	};
		        	threadForwardTcpDown.start();
				}
			} else {
				Debug3LM.warn(TAG, mMyID + "in/out stream null");
				teardown();
			}
    	}
    	
		/**
		 * Runs until mShutdown is set. An empty buffer closes the reverse direction, and a write
		 * failure tears down the whole connection. An interrupt is only logged and the loop
		 * continues.
		 */
		private void forwardTcpStreamToApp() {
	        for(;!mShutdown;) {
	            ByteBuffer buffer = null;
	
	            try {
	                buffer = mTcpForwarderQueue.take();
	                if (buffer == null) {
	                	continue;
	                }
	                if(buffer.remaining() != 0) {
	                	// Writing under the mutex keeps teardownReverse from closing or nulling
	                	// the stream in the middle of a write.
	                	synchronized(mVpnTcpDownstreamMutex) {
		                    if (mVpnTcpDownstream != null) {
		                    	byte[] data = new byte[buffer.remaining()];
		                    	buffer.get(data, 0, data.length);
		                    	mVpnTcpDownstream.write(data);
		                    	mBytesReceived += data.length;
		                    }
	                	}
	                } else {
	                	teardownReverse();
	                	break;
	                }
	            } catch (IOException e) {
	                Debug3LM.warn(TAG, mMyID + "Could not send VPN packet to app");
	                teardown();
	                break;
	            } catch (InterruptedException e) {
	                Debug3LM.warn(TAG, mMyID + "Forwarder interrupted");
	            }
	        }
		}
		
		/**
		 * Reads up to 10000 bytes from the app, copies exactly the bytes read and sends them. A
		 * read exception ends in a full teardown. At EOF only the forward half closes, so server
		 * replies can still reach the app.
		 */
		private void proxyVpnTcpTraffic() {
	        final int BUFFER_SIZE = 10000;
	        byte buffer[] = new byte[BUFFER_SIZE];
	
	        boolean cleanUp = true;
	        for(;!mShutdown;) {
		   		int count;
		   		try {
	    			count = mAppIn.read(buffer, 0, buffer.length);
	    		} catch(IOException ioe) {
	    			Debug3LM.warn(TAG, mMyID + "VPN stream going down (read)");
	    			break;
	    		}
	    		
	    		if (count < 0) {
	                Debug3LM.warn(TAG, mMyID + "VPN stream going down (eof)");
	                cleanUp = false;
	                break;
	    		}
	
	            byte[] sendBuffer = new byte[count];
	            System.arraycopy(buffer, 0, sendBuffer, 0, count);
	            
	            synchronized(mConnectionTcpMutex) {
	    	   		if (mConnectionTcp != null)
	    	   			mConnectionTcp.send(sendBuffer);
	            }
	            // Shares the byte counter with the main tunnel, so getVpnBytesSent includes stream
	            // traffic.
	            mBytesSent += sendBuffer.length;
	        }

	        if(cleanUp) {
	        	teardown();
	        } else {
	        	teardownForward();
	        }
		}
    }
    
    /**
     * Owns a ServerSocket bound to localhost on the local port and an accept thread; the connect
     * packet is built once and reused for every accepted socket. If building the packet or binding
     * fails, both fields stay null and no thread starts.
     */
    private class VpnStreamListener {
    	private final byte[] mConnectPacket;
    	private final String mLocalPort;
    	private final String mRemoteHost;
    	private final String mRemotePort;
    	
    	private boolean mShutdown = false;
    	
    	private final ServerSocket mServerSocket;
    	
    	/**
    	 * Big-endian four bytes, for example 1000 gives {0, 0, 3, 0xE8}.
    	 */
    	private byte[] intToByteArray(int value) {
            return new byte[] {
            		(byte)(value >>> 24),
            		(byte)(value >>> 16),
            		(byte)(value >>> 8),
            		(byte)value    		};
        }
    	
    	/**
    	 * Layout: version {1,0,0,0}, 4-byte host length, UTF-8 host, 4-byte port length, UTF-8
    	 * port. Host "db" with port "5432" gives 4+4+2+4+4 = 18 bytes. A host or port over 1000
    	 * bytes throws IOException.
    	 */
    	private byte[] generateTcpConnectPacket(String host, String port) throws IOException {
    		byte[] bVer = new byte[] { 1, 0, 0, 0};
    		byte[] bHost = host.getBytes(Charset.forName("UTF-8"));
    		byte[] bPort = port.getBytes(Charset.forName("UTF-8"));
    		if(bHost.length > 1000 || bPort.length > 1000) {
    			Debug3LM.spew(TAG, "Hostname or port too long");
    			throw new IOException("Hostname or port too long");
    		}
    		byte[] bHostSize = intToByteArray(bHost.length);
    		byte[] bPortSize = intToByteArray(bPort.length);
    		byte[] result = new byte[bHost.length + 8 + 4 + bPort.length];
    		System.arraycopy(bVer, 0, result, 0, 4);
    		System.arraycopy(bHostSize, 0, result, 4, 4);
    		System.arraycopy(bHost, 0, result, 8, bHost.length);
    		System.arraycopy(bPortSize, 0, result, 8 + bHost.length, 4);
    		System.arraycopy(bPort, 0, result, 12 + bHost.length, bPort.length);
    		return result;
    	}
    	
    	public String getRemoteHost() {
    		return mRemoteHost;
    	}
    	
    	public String getRemotePort() {
    		return mRemotePort;
    	}
    	
    	public String getLocalPort() {
    		return mLocalPort;
    	}
    	
    	public VpnStreamListener(String localPort, String remoteHost, String remotePort) {
    		mLocalPort = localPort;
    		mRemoteHost = remoteHost;
    		mRemotePort = remotePort;
    		
    		byte[] connectPacket;
    		
    		try {
    			connectPacket = generateTcpConnectPacket(mRemoteHost, mRemotePort);
    		} catch(IOException ie) {
    			Debug3LM.error(TAG, "Could not allocate connect packet", ie);
    			mConnectPacket = null;
    			mServerSocket = null;
    			return;
    		}

    		ServerSocket serverSocket = null;
    		try {
    			serverSocket = new ServerSocket();
    			serverSocket.setReuseAddress(true);
    			// Binds only to localhost; the port string was already checked and normalized by
    			// addListeners.
    			SocketAddress socketAddress = new InetSocketAddress("localhost", Integer.parseInt(mLocalPort));
    	        serverSocket.bind(socketAddress);
    		} catch(IOException ioe) {
    			Debug3LM.error(TAG, "Could not allocate server socket", ioe);
    			if(serverSocket != null) {
    				try {
    					serverSocket.close();
    				} catch(IOException closeEx) {}
    			}
    			mConnectPacket = null;
    			mServerSocket = null;
    			return;
    		}
    		mConnectPacket = connectPacket;
    		mServerSocket = serverSocket;
    		
            // Started only after both final fields are assigned, so the accept loop sees a
            // non-null socket.
            new Thread() {
                public void run() {
                	listenForVpnTcpConnections();
                }
        	}.start();
    	}
    	
    	/**
    	 * Closing the server socket makes a blocked accept throw, after which the loop sees
    	 * mShutdown and exits. Connections already accepted are not touched here;
    	 * teardownListeners handles them.
    	 */
    	public void teardown() {
    		mShutdown = true;
       		try {
    			if(mServerSocket != null)
    				mServerSocket.close();
    		} catch(IOException ioe) {}			
    	}
    	
    	private void listenForVpnTcpConnections() {
        	Debug3LM.spew(TAG, "VPN stream service started from localhost:" + mLocalPort + " to " + mRemoteHost + ":" + mRemotePort);
        	
        	// Accept errors are logged and the loop continues; after teardown the resulting
        	// SocketException is logged once before the loop exits.
        	for(;!mShutdown && mServerSocket != null;) {
        		Socket newConn;
        		try {
        			newConn = mServerSocket.accept();
        			// A 15-second linger makes close wait for unsent data, and no-delay sends
        			// small writes immediately.
        			newConn.setSoLinger(true, 15);
        			newConn.setTcpNoDelay(true);
        			VpnStreamConnection newStreamConn = new VpnStreamConnection(newConn, mConnectPacket, mRemoteHost, mRemotePort);
        			synchronized(mStreamConnections) {
        				mStreamConnections.add(newStreamConn);
        			}
        		} catch(SocketException se) {
        			Debug3LM.error(TAG, "Communications error (socket)", se);
        		} catch (IOException e) {
        			Debug3LM.error(TAG, "Communications error", e);
        		}
        	}
    	}
    }
    
    // Start the Forwarder
    private void forwardPacketsToTund() {
        // Loops forever, writing each queued buffer to the current mVpnDownstream, or dropping it
        // when none is set. In L3 mode each buffer carries the 4-byte length prefix added on the
        // server side. The first get reads those 4 bytes into data, and the second overwrites them
        // with the payload, so a 60-byte buffer writes 56 bytes. Write failures are logged and the
        // loop continues.
        ByteBuffer buffer = null;

        // Send buffers to tund
        for(;;) {
            try {
                buffer = mTundForwarderQueue.take();
                if (buffer == null)
                	continue;
                synchronized(mVpnDownstreamMutex) {
                    if (mVpnDownstream != null) {
                    	byte[] data;
                    	if(mIsL2Vpn) {
	                    	data = new byte[buffer.remaining()];
	                    	buffer.get(data, 0, data.length);
                    	} else {
	                    	data = new byte[buffer.remaining() - 4];
	                    	buffer.get(data, 0, 4);
	                    	buffer.get(data, 0, data.length);
                    	}
                    	mVpnDownstream.write(data);
                    	mBytesReceived += data.length;
                    }
                }
            } catch (IOException e) {
                Debug3LM.warn(TAG, "Could not send VPN packet to interface");
            } catch (InterruptedException e) {
                Debug3LM.warn(TAG, "Forwarder thread interrupted; resuming");
            }
        }
    }

    /**
     * Polls once a second and logs a warning after every five seconds of waiting; it never gives
     * up.
     */
    private void waitForVpnProxyReady() {
    	for(;!mVpnProxyReady;) {
    		for(int retries = 5;retries > 0;--retries) {
    			if(mVpnProxyReady)
    				return;
    			SystemClock.sleep(PEER_THREAD_SYNC_WAIT_INTERVAL);
    		}
    		Debug3LM.warn(TAG, "Waiting too long for mVpnProxyReady!");
    	}
    }
    
    /**
     * Reset to zero by proxyVpnTraffic at the end of each connection pass.
     */
    private long mBytesSent = 0;
    private long mBytesReceived = 0;
    
    public long getVpnBytesSent() {
    	return mBytesSent;
    }
    
    public long getVpnBytesReceived() {
    	return mBytesReceived;
    }
    
    // Ask the monitor thread to drop the current VPN connection.
    public void reconnectVpn() {
    	// Acted on by the monitor's next pass, and only in L2-plus-platform mode, which
    	// disconnects the tunnel and clears the flag.
    	mVpnRequestReconnect = true;
    }

    /**
     * False before initialize, or when there is no router connection or it is not connected.
     */
    public boolean haveRouterConnectivity() {
    	return mState != null && mState.routerConnection != null && mState.routerConnection.isConnected();
    }
    
    /**
     * Connection thread
     */
	private void proxyVpnTraffic() {
        // In L2 mode this creates the local socket that tund connects to, waits a second, and sets
        // mVpnProxyReady even if creation failed. In that case the outer loop never runs. In L3
        // mode the loop polls mL3PFD once a second until a descriptor exists. Each pass publishes
        // the output stream, opens a queue connection, relays reads until EOF or error, then
        // cleans up.
        final int BUFFER_SIZE = 10000;
        byte buffer[] = new byte[BUFFER_SIZE];

        LocalServerSocket sServ = null;
        if(mIsL2Vpn) {
	        // Create local server socket which tund will be pointed at
	        try {
	    		// The name must match "rand" + mVpnLocalSocket passed to connectToVpn in the
	    		// monitor.
	    		sServ = new LocalServerSocket("rand" + mVpnLocalSocket);
	    	} catch(IOException ioe) {
	    		Debug3LM.error(TAG, "Could not allocate local socket", ioe);
	    		sServ = null;
	    	}
	    	
	    	Debug3LM.spew(TAG, "Connecting VPN.");
	    	SystemClock.sleep(1000);
        }
        mVpnProxyReady = true;
    	Debug3LM.spew(TAG, "VPN service started");

        // In L3 mode this loops forever; in L2 mode only while the server socket exists.
        for(;!mIsL2Vpn || sServ != null;) {
		   	LocalSocket sTap = null;
		   	InputStream inTap = null;
		   	OutputStream outTap = null;
		   	
		   	try {
		   		if(mIsL2Vpn) {
		   			sTap = sServ.accept();
		   			inTap = sTap.getInputStream();
		   			outTap = sTap.getOutputStream();

		   			if(inTap != null && outTap != null)
		   				Debug3LM.spew(TAG, "Accepted connection from tund");
		   		} else {
		   			ParcelFileDescriptor l3PFD;
		   			synchronized(mL3PFDMutex) {
		   				l3PFD = mL3PFD;
		   			}
		   			if(l3PFD == null) {
		   				SystemClock.sleep(1000);
		   				continue;
		   			}
		   			FileDescriptor fd = l3PFD.getFileDescriptor();
		   			inTap = new FileInputStream(fd);
		   			outTap = new FileOutputStream(fd);
		   			if(inTap != null && outTap != null) {
		   				Debug3LM.spew(TAG, "L3 stream connected");
		   			} else {
		   				Debug3LM.warn(TAG, "L3 stream error");
		   			}
		   		}
		   		
		   		// Create a queue connection and prepare the forwarder.
		        synchronized(mVpnDownstreamMutex) {
		        	mVpnDownstream = outTap;
		        }
		        
		        // L2 uses the connection's default addresses, and L3 uses the L3 client and server
		        // port. If initialize fails, mConnection becomes null, so the read loop is skipped
		        // and the pass cleans up at once.
		        synchronized(mConnectionMutex) {
			        if(mIsL2Vpn) {
			        	mConnection = new VpnQueueConnection(mTundForwarderQueue, MAX_PACKETS_IN_QUEUE, mServerName);
			        } else {
			            mConnection = new VpnQueueConnection(mTundForwarderQueue, MAX_PACKETS_IN_QUEUE,
			            		mServerName, DefaultAddressIds.APPLICATION_VPN_L3_CLIENT, DefaultAddressIds.ENTERPRISE_VPN_L3_SERVER_PORT);
			        }
					if(!mConnection.initialize(mState)) {
						mConnection.teardown();
						mConnection = null;
					}
		        }
		        // Set even when the connection failed to initialize; the end of the pass sets it
		        // back to true.
		        mVpnStateDisconnected = false;
		   		
		   		for(;mConnection != null;) {
		   			// Read packet from TAP.
		   	   		int count;
		    		try {
		    			count = inTap.read(buffer, 0, buffer.length);
		    		} catch(IOException ioe) {
		    			Debug3LM.warn(TAG, "VPN proxy loop restarting (TAP read exception)");
		    			break;
		    		}

		    		if (count < 0) {
		                Debug3LM.warn(TAG, "VPN proxy loop restarting (TAP read)");
		                break;
		    		} else if (count == 0) {
		    			SystemClock.sleep(1000);
		    			continue;
		    		}
	    			
	    			// Adapt packet for forwarding to server.
		    		final byte[] sendBuffer;
	    			if(mIsL2Vpn) {
	    				sendBuffer = new byte[count];
	    				System.arraycopy(buffer, 0, sendBuffer, 0, count);
	    			} else {
	    				// L3 framing: a 4-byte big-endian length, then the packet, so 1500 bytes
	    				// goes out as 00 00 05 DC followed by the payload. forwardPacketsToTund
	    				// strips the same prefix on the way back.
	    				sendBuffer = new byte[count + 4];
	    				System.arraycopy(buffer, 0, sendBuffer, 4, count);
	    				sendBuffer[0] = (byte) ((count >>> 24) & 0xFF);
	    				sendBuffer[1] = (byte) ((count >>> 16) & 0xFF);
	    				sendBuffer[2] = (byte) ((count >>> 8) & 0xFF);
	    				sendBuffer[3] = (byte) ((count >>> 0) & 0xFF);
	    			}

	    			synchronized(mConnectionMutex) {
			   			if (mConnection != null)
			   				mConnection.send(sendBuffer);
	    			}
			   		mBytesSent += sendBuffer.length;
		   		}
		   		
		   		// Clean up.
		   		notifyUserCancel();
            	synchronized(mVpnDownstreamMutex) {
            		mVpnDownstream = null;
            	}
		   		if(inTap != null)
		   			inTap.close();
		   		if(outTap != null)
		   			outTap.close();
		   		if(sTap != null)
		   			sTap.close();
	    		synchronized(mConnectionMutex) {
	    			if(mConnection != null)
	    				mConnection.teardown();
	    			mConnection = null;
	    		}
		   	} catch(IOException ioe) {
		   		Debug3LM.error(TAG, "Communications error", ioe);
		   	}
		    // Runs even after an IOException, so the monitor sees the tunnel as down and counters
		    // restart for the next connection.
		    mVpnStateDisconnected = true;
		   	mBytesSent = 0;
		   	mBytesReceived = 0;
		}
	}
	
	/**
	 * A false-to-true change marks the toggle for the monitor, and the choice is persisted as the
	 * user-config setting when mState exists. If a policy enable value is stored, the effective
	 * enable is recomputed from it; for example policy "1" with enable false gives false.
	 */
	public void setVpnUserEnable(boolean enable) {
		synchronized(mVpnSettingsMutex) {
			if(enable && !mVpnSettingsUserEnable)
				mVpnSettingsUserEnableToggled = true;
			mVpnSettingsUserEnable = enable;
			if(mState != null)
				mDmSettingsUtil.update(mState.appContext, DmSetting.defaultPolicy(SettingsDirectory.URI_DCS,
					SettingsDirectory.DCS_VPN_USER_CONFIG, enable ? "1" : "0"));
			if(mSettings != null) {
				String value = mSettings.get(SettingsDirectory.DCS_VPN_ENABLE);
				if(value != null) {
					mVpnSettingsEnable = value.equals("1");
			    	mVpnSettingsEnable = mVpnSettingsEnable && enable;
				}
			}
		
		}
	}

	/**
	 * Snapshots settings under the lock and copies the server name into mServerName. It takes the
	 * device routing id from the router's reconnection address, using 0 when that is unavailable
	 * or fails to parse, then passes everything to the helper. It does nothing without mIcsHelper,
	 * which exists only on Ice Cream Sandwich and later.
	 */
	public void connectVpnL3() {
		boolean _vpnSettingsEnable;
		String _vpnSettingsSubnets;
		String _vpnSettingsNameservers;
		String _vpnSettingsSuffixes;
		String _vpnSettingsAddress;
		synchronized(mVpnSettingsMutex) {
			_vpnSettingsEnable = mVpnSettingsEnable;
			_vpnSettingsSubnets = mVpnSettingsSubnets;
			_vpnSettingsNameservers = mVpnSettingsNameservers;
			_vpnSettingsSuffixes = mVpnSettingsSuffixes;
			mServerName = mVpnSettingsServerName;
			_vpnSettingsAddress = mVpnSettingsAddress;
		}
		
	 	int deviceRoutingId = 0x00;
 	    if(mState == null || mState.routerConnection == null || mState.routerConnection.reconnectionFactory == null) {
 	    	Debug3LM.warn(TAG, "Connecting VPN without device ID.");
 	    } else {
 	    	try {
		    	DeviceAddress deviceAddress = (DeviceAddress)RoutingAddress.parse(
		    			mState.routerConnection.reconnectionFactory.address());
		    	deviceRoutingId = deviceAddress.deviceRoutingId;
 	    	} catch(RoutingException re) {
 	    		Debug3LM.warn(TAG, "Exception: connecting VPN without device ID.");
 	    	}
 	    }
 	    
		if(mIcsHelper != null)
			mIcsHelper.setupVpn(_vpnSettingsEnable,  _vpnSettingsSubnets,
				_vpnSettingsNameservers, _vpnSettingsSuffixes, _vpnSettingsAddress, deviceRoutingId);
	}

	/**
	 * Returns null when there is no helper; the monitor connects only when this returns null and
	 * otherwise revokes.
	 */
	public Intent prepareVpnL3(Context context) {
		if(mIcsHelper != null)
			return mIcsHelper.prepareVpn(context);
		return null;
	}

	/**
	 * Dropping the descriptor also turns the user enable off; tearing down mConnection ends the
	 * proxy thread's current pass.
	 */
	public void onRevokeNonApi() {
		resetVpnL3FD(null);
		synchronized(mConnectionMutex) {
	    	if(mConnection != null)
	    		mConnection.teardown();
	    	mConnection = null;
		}
	}
	
    /**
     * Two lowercase hex digits per byte; adding 0x100 keeps the leading zero, so 0x0A becomes
     * "10a" and then "0a". Sixteen bytes give 32 characters.
     */
    private String getHexStringFromByteArray(byte[] bytes) {
    	String ret = "";
    	
    	for(int ix = 0;ix < bytes.length;++ix) {
    		ret += Integer.toString((bytes[ix] & 0xFF) + 0x100, 16).substring(1);
    	}
    	
    	return ret;
    }
	
	/**
	 * Chooses L3 mode on Ice Cream Sandwich and later, and clears platform support if getVersion
	 * is missing. Threads start only when provisioning state is 2 and the key-store test returns
	 * 1. A key-store failure returns false; an unprovisioned device returns true with nothing
	 * started. The monitor starts only after the proxy is ready, and a second call does nothing
	 * once mVpnInitialized is set.
	 */
	@Override
	public boolean initialize(DeviceManagerComponentState state) {
    	boolean stateOk = true;

    	mState = state;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	mIsL2Vpn = false;
    		mIsL2VpnPlusPlatform = false;
    		mIcsHelper = new VpnProxyServiceIcsHelper(this);
    	}
    	try {
    		state.deviceManager.getVersion();
    	} catch(NoSuchMethodException nsme) {
    		mIsL2VpnPlusPlatform = false;
    	}

    	
    	// If provisioned, then join VPN system.
    	if(state.settingsDirectory.getProvisionState(state.appContext) == 2) {
    		if(mState.keyManager.testKeyStore() == 1) {
    			if(!mVpnInitialized) {
    		    	mVpnProxyReady = false;
    		    	mVpnStateDisconnected = true;
			    	try {
			    		// Falls back to a random integer below 1,000,000 if SHA1PRNG is
			    		// unavailable.
			    		SecureRandom srng = SecureRandom.getInstance("SHA1PRNG");
			    		byte[] num = new byte[16];
			    		srng.nextBytes(num);
			    		mVpnLocalSocket = getHexStringFromByteArray(num);
			    	} catch(NoSuchAlgorithmException nsae) {
			    		mVpnLocalSocket = Integer.toString(new SecureRandom().nextInt(1000000));
			    	}
			    	
			    	// Create connection thread
			    	if(mThreadProxyUp == null) {
					    mThreadProxyUp = new Thread() {
				            public void run() {
				                proxyVpnTraffic();
				            }
			        	};
			    	    mThreadProxyUp.start();
			    	}
			    		
			    	// Start forwarder thread
			    	if(mThreadForwardDown == null) {
					    mThreadForwardDown = new Thread() {
					        public void run() {
					            forwardPacketsToTund();
					        }
					    };		    
							    	    mThreadForwardDown.start();
					    }

			    	// Wait for proxy thread to create server socket.
			    	waitForVpnProxyReady();

			        // Start VPN state monitor thread
    				mVpnInitialized = true;

			    	if(mThreadMonitorState == null) {
		    			mThreadMonitorState = new Thread() {
		    	            public void run() {
		    	                monitorVpnState();
		    	            }
		        		};
		        		mThreadMonitorState.start();
			    	}
		    	}
    		} else {
    			// Key store error
    			stateOk = false;
    		}
    	}
    	return stateOk;
	}

    /**
     * Parses comma-separated "localPort:host:remotePort" entries; for example
     * "8080:intranet:80,9000:db:5432" gives two listeners. The local port must be 1024 to 65500,
     * while the remote port only has to parse. Ports are rewritten in canonical form, so "08080"
     * and "8080" count as the same duplicate. A host containing a colon yields more than three
     * parts and is skipped.
     */
    private void addListeners(String mVpnStreamServices) {
        // Create lookup table for stream listeners.
        String[] services = mVpnStreamServices.split(Pattern.quote(","));
        for(int svcIx = 0;svcIx < services.length;++svcIx) {
        	String[] service = services[svcIx].split(Pattern.quote(":"));
        	if(service.length != 3) {
        		Debug3LM.spew(TAG, "Malformed stream entry.");
        		continue;
        	}
        	
        	try {        		
        		int port = Integer.parseInt(service[0]);
        		int remotePort = Integer.parseInt(service[2]);
        		
	        	if(port < 1024 || port > 65500) {
	        		Debug3LM.spew(TAG, "Malformed stream entry (port).");
	        		continue;
	        	}
	        	service[0] = Integer.toString(port);
	        	service[2] = Integer.toString(remotePort);
        	} catch(NumberFormatException nfe) {
        		Debug3LM.spew(TAG, "Malformed stream entry (parsing).");
        		continue;
        	}
        	
        	if(!mStreamListeners.containsKey(service[0])) {
        		mStreamListeners.put(service[0], new VpnStreamListener(service[0], service[1], service[2]));
        	} else {
        		Debug3LM.spew(TAG, "Malformed stream entry (duplicate port).");
        	}
        }    	
    }
    
    /**
     * Stops each listener's accept loop and empties the map, then tears down every live stream
     * connection.
     */
    private void teardownListeners() {
    	Iterator<VpnStreamListener> vslIt = mStreamListeners.values().iterator();
    	for(;vslIt.hasNext();) {
    		VpnStreamListener vsl = vslIt.next();
    		vsl.teardown();
    		vslIt.remove();
    	}
    	
		HashSet<VpnStreamConnection> vscs = new HashSet<VpnStreamConnection>();
		synchronized(mStreamConnections) {
	    	// teardown(false) keeps each connection from removing itself from mStreamConnections,
	    	// because the iterator below removes it. Each connection is torn down after the set's
	    	// lock is released, in the same lock order that a connection uses.
	    	Iterator<VpnStreamConnection> vscIt = mStreamConnections.iterator(); 
	    	for(;vscIt.hasNext();) {
	    		VpnStreamConnection vsc = vscIt.next();
	    		vscs.add(vsc);
	    		vscIt.remove();
	    	}
		}
		for(VpnStreamConnection vsc : vscs) {
			vsc.teardown(false);
		}
    }
    
	@Override
	public void processIntent(Intent intent) {		
	}

    private VpnProxyServiceIcsHelper mIcsHelper = null;
	
	/**
	 * Drops the main queue connection, the listeners and the effective enable, then wakes the
	 * monitor twice with 2-second pauses so it runs passes that see the disabled state. The call
	 * blocks about four seconds, and the threads keep running.
	 */
	@Override
	public void teardown() {
		synchronized(mConnectionMutex) {
	    	if(mConnection != null)
	    		mConnection.teardown();
	    	mConnection = null;
		}
		teardownListeners();
		synchronized(mVpnSettingsMutex) {
			mVpnSettingsEnable = false;
		}
		if(mThreadMonitorState != null) {
			synchronized(mThreadMonitorState) {
				mThreadMonitorState.notifyAll();
			}
			SystemClock.sleep(VPN_MONITOR_WAIT_TO_TEARDOWN_INTERVAL);
			synchronized(mThreadMonitorState) {
				mThreadMonitorState.notifyAll();
			}
			SystemClock.sleep(VPN_MONITOR_WAIT_TO_TEARDOWN_INTERVAL);
		}
	}

	@Override
	public void postInitialize() {
	}

	private void monitorVpnState() {
    	// The plain locals hold the last applied settings; the "New" copies hold values seen as
    	// changed, and they become applied only after a successful connect or a disconnect.
    	boolean vpnSettingsEnable = false;
    	boolean vpnSettingsEnableNew = false;
    	String vpnSettingsSubnets = "";
    	String vpnSettingsSubnetsNew = "";
    	String vpnSettingsSuffixes = "";
    	String vpnSettingsSuffixesNew = "";
    	String vpnSettingsServerNameNew = "";
    	String vpnSettingsStreams = "";
    	
    	// In L2 mode, any tunnel left from an earlier run is dropped first.
    	if(mIsL2Vpn) {
        	// Drop any existing VPN connection at launch.
	    	Debug3LM.warn(TAG, "Disconnecting VPN at launch.");
	    	try {
		    	mState.deviceManager.disconnectFromVpn(true);
	    	} catch(NoSuchMethodException nm) {
	    		Debug3LM.warn(TAG, "Exception on tund control (cleanup): " + nm.toString());
	    	}
    	}
    	for(;;) {
    		boolean vpnSettingsChanged = false;
    		    		
			synchronized(mVpnSettingsMutex) {
		    	// Listeners are rebuilt only when the value changes to something non-empty;
		    	// clearing it to "" leaves the existing listeners running.
		    	if(!vpnSettingsStreams.equals(mVpnSettingsStreams) && !"".equals(mVpnSettingsStreams)) {
		    		vpnSettingsStreams = mVpnSettingsStreams;
		    		teardownListeners();
		    		addListeners(vpnSettingsStreams);
		    	}
		    	
		    	if(mVpnSettingsUserEnableToggled || vpnSettingsEnable != mVpnSettingsEnable ||
		    		!vpnSettingsSubnets.equals(mVpnSettingsSubnets) || !vpnSettingsSuffixes.equals(mVpnSettingsSuffixes) ||
		    		!mServerName.equals(mVpnSettingsServerName)) {
		    		vpnSettingsChanged = true;
		    		vpnSettingsEnableNew = mVpnSettingsEnable;
		    		vpnSettingsSubnetsNew = mVpnSettingsSubnets;
		    		vpnSettingsSuffixesNew = mVpnSettingsSuffixes;
		    		vpnSettingsServerNameNew = mVpnSettingsServerName;
		    		mVpnSettingsUserEnableToggled = false;
		    	}
		    	
	    	}
	    	
	    	// L3 path: connect when enabled and down, revoke when disabled and up. The consent
	    	// check decides whether connectVpnL3 runs or the session is revoked.
	    	if(!mIsL2Vpn) {
	    		if(mVpnSettingsEnable && mVpnStateDisconnected) {
	    			Intent intentVpn = prepareVpnL3(mState.appContext);
	    			if(intentVpn == null) {
	    				connectVpnL3();
	    			} else {
	    				onRevokeNonApi();
	    			}
	    		}
	    		
	    		if(!mVpnSettingsEnable && !mVpnStateDisconnected)
	    			onRevokeNonApi();
	    	}
	    	
			// L2 without platform support cannot run a tunnel, so the user enable is forced off.
			if(mIsL2Vpn && !mIsL2VpnPlusPlatform && mVpnSettingsEnable) {
				setVpnUserEnable(false);
			}	    	
	    	
	    	boolean tried = false;
	    	
	    	if(mIsL2VpnPlusPlatform && haveRouterConnectivity()) {
		    	// Connects when settings changed to enabled, or when nothing changed, the VPN is
		    	// enabled and the tunnel is down. For example, a subnet change while connected
		    	// disconnects first and then reconnects with the new subnets.
		    	if(vpnSettingsChanged && vpnSettingsEnableNew || (!vpnSettingsChanged && vpnSettingsEnable && mVpnStateDisconnected)) {
			    	if(!mVpnStateDisconnected) {
				    	Debug3LM.warn(TAG, "Disconnecting VPN before new connect.");
				    	try {
      				    	mState.deviceManager.restoreOriginalDns(vpnSettingsSuffixes);
					    	mState.deviceManager.disconnectFromVpn(true);
				    	} catch(NoSuchMethodException nm) {
				    		Debug3LM.warn(TAG, "Exception on tund control (cleanup): " + nm.toString());
				    	}
			    	}
			    	
			    	try {
				    	Debug3LM.spew(TAG, "Connecting VPN.");
				    	tried = mState.deviceManager.connectToVpn("rand" + mVpnLocalSocket, vpnSettingsSubnetsNew);
			    	} catch(NoSuchMethodException nm) {
			    		Debug3LM.warn(TAG, "Exception on tund control (connect): " + nm.toString());
			    	}
			    	
			    	if(tried) {
				    	if(vpnSettingsChanged) {
				    		vpnSettingsEnable = vpnSettingsEnableNew;
				    		vpnSettingsSubnets = vpnSettingsSubnetsNew;
				    		vpnSettingsSuffixes = vpnSettingsSuffixesNew;
				    		mServerName = vpnSettingsServerNameNew;
				    	}

				    	// Wait for the tunnel to report completion before setting up DNS.
				    	boolean dnsSetup = false;
				    	// Polls up to 12 times at 5-second intervals, about a minute, for
				    	// "complete" before attempting DNS setup once.
				    	for(int ixWait = 0;ixWait < 12;++ixWait) {
				    		if(TUN_STATUS_VALUE_COMPLETE.equals(SystemProperties.get(TUN_STATUS_PROPERTY))) {
				    	    	try {
				    	    		dnsSetup = mState.deviceManager.setupVpnDns(vpnSettingsSuffixesNew);
				    	    	} catch(NoSuchMethodException nm) {
				    	    		Debug3LM.warn(TAG, "Exception on DNS setup: " + nm.toString());
				    	    	}
					    		break;
				    		}
				    		SystemClock.sleep(VPN_MONITOR_DHCP_WAIT_INTERVAL);
				    	}
				    	
				    	if(dnsSetup) {
				    		Debug3LM.spew(TAG, "DNS setup for VPN");
				    		notifyUser("Exemplar VPN active", "You can now access intranet resources that were provisioned for you.");
				    	} else {
				    		Debug3LM.warn(TAG, "DNS not setup for active VPN");
				    	}
				    }
		    	}
		    }
	    	
	    	if(mIsL2VpnPlusPlatform) {
	    		// Disconnects on a change to disabled while up, an explicit reconnect request, an
	    		// expired tunnel status, or a lost router connection while up.
	    		if(vpnSettingsChanged && !vpnSettingsEnableNew && !mVpnStateDisconnected || mVpnRequestReconnect || TUN_STATUS_VALUE_EXPIRED.equals(SystemProperties.get(TUN_STATUS_PROPERTY)) ||
	    			(!haveRouterConnectivity() && !mVpnStateDisconnected)) {
	    			try {
	    				Debug3LM.spew(TAG, "Disconnecting VPN.");
      				    mState.deviceManager.restoreOriginalDns(vpnSettingsSuffixes);
	    				mState.deviceManager.disconnectFromVpn(true);
	    			} catch(NoSuchMethodException nm) {
	    				Debug3LM.warn(TAG, "Exception on tund control (disconnect): " + nm.toString());
	    			}
			    	if(vpnSettingsChanged) {
			    		vpnSettingsEnable = vpnSettingsEnableNew;
			    		vpnSettingsSubnets = vpnSettingsSubnetsNew;
			    		vpnSettingsSuffixes = vpnSettingsSuffixesNew;
			    		mServerName = vpnSettingsServerNameNew;
			    	}	
		    		mVpnRequestReconnect = false;
	    		}
	    	}
			// In a steady connected state, asks the platform to check the VPN DNS on each pass.
			if(mIsL2VpnPlusPlatform && (!vpnSettingsChanged && vpnSettingsEnable && !mVpnStateDisconnected)) {	    	
		    	try {
		    		mState.deviceManager.checkVpnDns(vpnSettingsSuffixes);
		    	} catch(NoSuchMethodException nm) {
		    		Debug3LM.warn(TAG, "Exception on tund control (check): " + nm.toString());
		    	}
	    	}
	    	
	    	try {
	    		// Waits on the thread object so teardown's notifyAll can cut the 5-second pause
	    		// short.
	    		synchronized(mThreadMonitorState) {
	    			mThreadMonitorState.wait(VPN_MONITOR_WAKEUP_INTERVAL);
	    		}
    		}
    		catch (InterruptedException i) {
    			Debug3LM.warn(TAG, "Monitor got interrupted; continuing");
    			continue;
    		}
    	}
	}
    
    /**
     * Posts an ongoing notification under a fixed id, so a later call replaces it and
     * notifyUserCancel removes it; tapping it opens DeviceStatusActivity.
     */
    private void notifyUser(String text, String details) {
    	int icon = R.drawable.internet_vpn;
    	long when = System.currentTimeMillis();
    	
    	Notification notification = new Notification(icon, text, when);
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	String title = text;
    	Context context = mState.appContext;
    	CharSequence contentTitle = title;
    	CharSequence contentText = details;
    	Intent notificationIntent = new Intent(this.mState.deviceConnectionService, DeviceStatusActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(this.mState.deviceConnectionService, 0, notificationIntent, 0);
    	
    	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    	
    	NotificationManager notificationManager = (NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.notify(NOTIFICATION_ID_VPN_TUND, notification);
    }
    
    private static final int NOTIFICATION_ID_VPN_TUND = 0x03;
    
    private void notifyUserCancel() {
    	NotificationManager notificationManager = (NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE); 
    	notificationManager.cancel(NOTIFICATION_ID_VPN_TUND);
    }

    
    // Housekeeping calls
	@Override
	public void dailyHousekeepingCall() {
	}

	@Override
	public String getURI() {
		return URI;
	}
	
	private DmSettingsUtil mDmSettingsUtil = new DmSettingsUtil();
	
	/**
	 * Merged policy values, guarded by mVpnSettingsMutex; setVpnUserEnable reads the enable key
	 * from here.
	 */
	private HashMap<String, String> mSettings = new HashMap<String, String>();
	
	/**
	 * Merges the incoming settings and marks each incoming one successful, then re-derives every
	 * field from the whole merged map. Keys absent from this call keep their earlier values. The
	 * final step ANDs the policy enable with the user enable.
	 */
	@Override
	public void setPolicies(Map<String, DmSetting> settings) {
		synchronized(mVpnSettingsMutex) {
			mDmSettingsUtil.mergeSettings(mSettings, settings);
			
			// Mark successful.
			for(Map.Entry<String, DmSetting> entry : settings.entrySet()) {
				DmSetting dmSetting = entry.getValue();
				dmSetting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
			}
			
			Debug3LM.spew(TAG, "Processing all VPN settings");
			for(String key : mSettings.keySet()) {
				String value = mSettings.get(key);
				// Prepare configuration values.
		    	if(key.equals(SettingsDirectory.DCS_VPN_USER_CONFIG)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_USER_CONFIG=" + value);
		    		mVpnSettingsUserEnable = value.equals("1");
		    	}
		    	if(key.equals(SettingsDirectory.DCS_VPN_ENABLE)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_ENABLE=" + value);
		    		mVpnSettingsEnable = value.equals("1");
		    	}
		    	if(key.equals(SettingsDirectory.DCS_VPN_SUBNETS)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_SUBNETS=" + value);
		    		mVpnSettingsSubnets = value;
		    	}
		    	if(key.equals(SettingsDirectory.DCS_VPN_SERVER_NAME)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_SERVER_NAME=" + value);
		    		mVpnSettingsServerName = value;
		    	}
		    	if(key.equals(SettingsDirectory.DCS_VPN_DNS_SERVERS)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_DNS_SERVERS=" + value);
		    		mVpnSettingsNameservers = value;
		    	}
		    	if(key.equals(SettingsDirectory.DCS_VPN_DNS_SUFFIXES)) {
		    		Debug3LM.spew(TAG, "DCS_VPN_SUFFIXES=" + value);
		    		mVpnSettingsSuffixes = value;
		    	}
		        if(key.equals(SettingsDirectory.DCS_VPN_STREAMS)) {
		        	Debug3LM.spew(TAG, "DCS_VPN_STREAMS=" + value);
		        	mVpnSettingsStreams = value;
		        }
		        if(key.equals(SettingsDirectory.DCS_VPN_ADDRESS)) {
		        	Debug3LM.spew(TAG, "DCS_VPN_ADDRESS=" + value);
		        	mVpnSettingsAddress = value;
		        }
	    	}
	    	
	    	// Calculate session state.
	    	mVpnSettingsEnable = mVpnSettingsEnable && mVpnSettingsUserEnable;
		}
	}
	
	/**
	 * Only the enable, subnets, server name, suffixes and streams are defaulted; user config, DNS
	 * servers and address keep their field defaults until a policy supplies them.
	 */
	@Override
	public void loadDefaultSettings()
	{
		synchronized(mVpnSettingsMutex) {
			mSettings.put(SettingsDirectory.DCS_VPN_ENABLE, "0");
			mSettings.put(SettingsDirectory.DCS_VPN_SUBNETS, "");
			mSettings.put(SettingsDirectory.DCS_VPN_SERVER_NAME, "0");
			mSettings.put(SettingsDirectory.DCS_VPN_DNS_SUFFIXES, "");
 		    mSettings.put(SettingsDirectory.DCS_VPN_STREAMS, "");
		}
	}
	
	private boolean mStopVpnLoadTest = false;

}
