package com.braroria.dm.messagequeue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.net.InetAddresses;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.messagequeue.IContainerFactory;
import com.braroria.messagequeue.IMessageQueueStream;
import com.braroria.messagequeue.IMessageStreamFactory;
import com.braroria.messagequeue.PacketAddress;
import com.braroria.messagequeue.RoutingConfig;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.client.SSLProtocolStreamFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Factory to return a connection to the router service when we have valid network connectivity.
 * This class is responsible for waiting until valid network connectivity can be reached.
 */
public class DeviceReconnectionFactory implements IMessageStreamFactory, IContainerFactory {
	private static final String TAG = DeviceReconnectionFactory.class.getSimpleName();
	private IMessageStreamFactory mBaseFactory;
	private ConnectivityManager mConnectivityManager;
    private MessageQueueSettings mSettings;
    private Context mContext;
    private DeviceAddress mRoutingAddress;

    /**
     * New String objects rather than literals, so these locks are never shared with an interned
     * string used elsewhere.
     */
    private String mBaseFactoryMutex = new String("BASE_FACTORY_MUTEX");
    private String mNetworkMutex = new String("NETWORK_MUTEX");
	/**
	 * Exponent of the backoff wait. It is cleared on a successful connect or a CONNECTED event and
	 * capped at 20.
	 */
	private int mBackoff;
	private IMessageQueueStream mLastStream;
	
	/**
	 * ms at each backoff to wait. Resets at each network change.
	 */
	public long timeoutStepMillis;
	/**
	 * backoff step to continue from after losing an open connection.
	 */
	public int backoffSoftReset;
	public long cutoffMillis;
	
	public DeviceReconnectionFactory(Context context, MessageQueueSettings netSettings,
			IMessageStreamFactory baseFactory) {
	    setBaseFactory(baseFactory);
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mBackoff = 0;
        mSettings = netSettings;
        mContext = context;
	}
	
    /**
     * Read under mBaseFactoryMutex so it matches the base factory set by the latest
     * setBaseFactory.
     */
    public PacketAddress address() {
        synchronized (mBaseFactoryMutex) {
            return mRoutingAddress.toAddress();
        }
	}
	
    /**
     * Interrupt any existing request sleeping in backoff
     */
    public void interruptBackoff() {
        synchronized (mNetworkMutex) {
            // Wakes threads sleeping in waitForConnectivity early. The backoff exponent is left as
            // is, so the next wait is still longer.
            mNetworkMutex.notifyAll();
        }
    }
    
    @Override
    public IMessageQueueStream newMessageStream(RoutingConfig rc) {
		// Loops until a stream is created. Returns null only when interrupted while waiting, and
		// restores the interrupt flag before returning.
		while(true) {
			IMessageQueueStream lastStream = null;
			try {
				if (isNetworkConnected()) {
					lastStream = newBaseStream();
				}
				// Covers both no connected network and a base factory that returned no stream.
				// Either way the thread waits, and the next wait doubles.
				if (lastStream == null) {
					waitForConnectivity();
					continue;
				}
				// mLastStream is set under mNetworkMutex so handleNetworkChange can close this
				// stream on a later network change.
				synchronized (mNetworkMutex) {
					// Connected! reset backoff, and return the connected stream.
					resetWaitStats();
					mLastStream = lastStream;
					Debug3LM.spew(TAG, "Created new connection to the message router");
					return mLastStream;
				}
			} catch (InterruptedException e) {
				Debug3LM.warn(TAG, "Interrupted in backoff loop. Exiting.");
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
	
	/**
	 * True only when there is an active network in state CONNECTED.
	 */
	private boolean isNetworkConnected() {
	    boolean isConnected = false;
	    NetworkInfo currentNetwork = mConnectivityManager.getActiveNetworkInfo();
	    if (currentNetwork == null) {
	        NetworkInfo[] networks = mConnectivityManager.getAllNetworkInfo();
	        if (networks == null) {
	            Debug3LM.spew(TAG, "No networks found on device.");
            } else {
                Debug3LM.spew(TAG,
                        "No active networks found. Checking for connecting networks");
                // Routes found here are only logged; the device still counts as not connected.
                for (NetworkInfo network : networks) {
                    InetAddress addr;
                    try {
                        // The host is resolved once per listed network. An unresolvable host skips
                        // that network.
                        addr = InetAddress.getByName(mSettings.host);
                        if (addr == null) {
                            continue;
                        }
                        boolean routable = mConnectivityManager.requestRouteToHost(
                                network.getType(),
                                InetAddresses.coerceToInteger(addr));
                        if (routable) {
                            Debug3LM.spew(
                                    TAG,
                                    "Found a route to the message router! %s: %s, %s: %s",
                                    "Connection type", network.getTypeName(),
                                    "Connection status", network.getDetailedState());
                        }
                    } catch (UnknownHostException e) {
                        // This one...isn't connectable. Move on to the next.
                    }
                }
            }
        } else {
            isConnected = (currentNetwork != null && currentNetwork.getState() == NetworkInfo.State.CONNECTED);
        }
	    return isConnected;
	}
	
    private void resetWaitStats() {
        mBackoff = 0;
    }
	
	/**
	 * Waits for a network change notification, incrementing the backoff at the next poll interval. 
	 * This is designed to be called as part of a loop- a certain time after this notifyAll() odds
	 * are you need to call it more than once...if you are having a really really bad network day.
	 * @throws InterruptedException
	 */
	private void waitForConnectivity() throws InterruptedException {
		synchronized(mNetworkMutex) {
			// We will raise 2 to the exponent # of times we've tried now.
			// If we just tried 3 times (full backoff) and failed, we should sleep for
			// 8x the timeout before we can try again.
			// Backoff will be reset when the network changes. If we haven't changed since, 
			// it doesn't make a difference at this layer.
			long backoffWait = (1 << mBackoff)*timeoutStepMillis;
			// Now, make sure we don't sleep any longer than the ceiling set in the settings
			long ms = Math.min(cutoffMillis, backoffWait);
			// The cap keeps 1 << mBackoff within int range (1 << 20 = 1048576). Java takes the
			// shift distance mod 32, so a larger shift would wrap.
			if (mBackoff < 20) { // Cap the exponent
				mBackoff++;
			}
			// Returns on notifyAll, on timeout or spuriously, and the caller loops either way. If
			// ms is 0, the wait has no timeout and lasts until notified.
			mNetworkMutex.wait(ms);
			// Tests the unclipped wait, so this can log even when cutoffMillis made the actual
			// sleep shorter.
			if (backoffWait > 60000) { // More than 1 minute.
				Debug3LM.spew(TAG, "Woke up from backoff sleep.");
			}
		}
	}
	
    /**
     * Maps the active network to a DeviceNetworkStateConfig key. No active network, or any type
     * besides mobile and wifi, gives "default".
     */
    private String getKeyForCurrentNetwork() {
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        String key = "default";
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                key = "3g";
            } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                key = "wifi";
            }
        }
        return key;
    }

    private IMessageQueueStream newBaseStream() {
        synchronized (mBaseFactoryMutex) {
            // Reloaded on every attempt so changed settings apply to the next connect. If reload
            // fails, the previously loaded values stay in use.
            mSettings.reload(mContext);
            String key = getKeyForCurrentNetwork();
            com.braroria.dm.messagequeue.DeviceNetworkStateConfig.RoutingConfig rc = mSettings.networkConfig
                    .getRoutingConfig(key);
            Debug3LM.spew(TAG, "Connecting to %s", rc.toString());
            return mBaseFactory.newMessageStream(rc);
        }
	}

    /**
     * Returns poll_sec of the current network's config in ms. For example, 600 s gives 600000. The
     * 1000L keeps the multiply in long.
     */
    public long getKeepaliveTimeout() {
        mSettings.reload(mContext);
        String key = getKeyForCurrentNetwork();
        com.braroria.dm.messagequeue.DeviceNetworkStateConfig.RoutingConfig rc =
                mSettings.networkConfig.getRoutingConfig(key);
        Debug3LM.spew(TAG, "Keepalive timeout: %d sec", rc.poll_sec);
        return (rc.poll_sec * 1000L);
    }
    
    @Override
    public void setContainerFactory(IContainerFactory container) {
        // Ignore ourselves (can't be nested anyway).
    }

    @Override
    public void setBaseFactory(IMessageStreamFactory baseFactory) {
        synchronized (mBaseFactoryMutex) {
            mBaseFactory = baseFactory;
            // baseFactory must be an SSLProtocolStreamFactory whose address() is a DeviceAddress,
            // or these casts throw ClassCastException.
            SSLProtocolStreamFactory base = (SSLProtocolStreamFactory)mBaseFactory;
            mRoutingAddress = (DeviceAddress)base.address();
        }
        // Done outside the lock. It makes this factory the container of the new base factory.
        baseFactory.setContainerFactory(this);
    }

    /**
     * Cases are checked in order. VPN connectivity closes the stream, clears backoff and wakes
     * waiters. No connectivity only closes the stream. A CONNECTED network clears backoff and
     * wakes waiters. Any other state closes an open stream and resumes backoff at
     * backoffSoftReset.
     */
    public void handleNetworkChange(Intent ni) {
        if (ni == null) {
            Debug3LM.spew(TAG, "Ignoring null network reconnection event.");
            return;
        }
		synchronized(mNetworkMutex) {
			if (ni.getBooleanExtra(DeviceConnectionService.ACTION_VPN_CONNECTIVITY, false)) {
				if (mLastStream != null) {
					mLastStream.close();
				}
				mBackoff = 0;
				mNetworkMutex.notifyAll();
				Debug3LM.spew(TAG, "Notified connectivity (VPN).");
			} else if (ni.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				// Network stack told us to disconnect. Let's play nice.
				Debug3LM.spew(TAG, "Network stack signalled no connectivity. Disconnecting from router");
				if (mLastStream != null) {
					mLastStream.close();
				}
			} else {
				NetworkInfo networkInfo = ni.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo == null) {
					Debug3LM.spew(TAG, "Ignoring connectivity event with no extra network info.");
				} else {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						mBackoff = 0;
						mNetworkMutex.notifyAll();
						Debug3LM.spew(TAG, "Notified all waiting threads of connectivity.");
					} else {
						if (mLastStream != null) {
							mBackoff = backoffSoftReset;
							Debug3LM.spew(TAG, "Closed existing connection and started soft backoff.");
							mLastStream.close();
						} else {
							Debug3LM.spew(TAG, "Ignoring connectivity event on unopened stream factory.");
						}
					}
				}
			}
		}
    }

}
