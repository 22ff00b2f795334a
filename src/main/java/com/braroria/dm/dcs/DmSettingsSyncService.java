/*
 * Keeps device settings in step with the enterprise server over a message-queue connection, in
 * both directions. `initialize` picks a secure or unsecure device-manager address, registers the
 * connection with the router and starts a Thrift `DeviceSettingsServer` processor so the server
 * can push settings. It then starts a `SyncClient` aimed at the enterprise server. Checkins build
 * a request through `SettingsClientStore`, then either queue it on the `SyncClient` (Tickle mode)
 * or send it over a fresh connection through `BackendCheckinServer`. Pushed settings go through
 * the store's `handleCheckinResponse`, which saves them and calls back
 * `notifyDeviceSettingsReceived`. `initialize` must run first, since later calls use `mStore` and
 * `mState`.
 */
package com.braroria.dm.dcs;

import android.content.Intent;

import com.braroria.adminconsole.sync.SDeviceSyncModeType;
import com.braroria.dm.DmSetting;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.messagequeue.MessageQueueConnection;
import com.braroria.dm.messagequeue.MessageQueueSettings;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.DefaultAddressIds;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.BackendCheckinServer;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.DeviceSettingsServer;
import com.braroria.rpc.dm.Setting;
import com.braroria.sync.CheckinException;
import com.braroria.sync.SyncClient;
import com.braroria.transport.thrift.MessageSocketTransport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

public class DmSettingsSyncService implements IDeviceManagerComponent, DeviceSettingsServer.Iface {
	
	private static final String TAG = DmSettingsSyncService.class.getSimpleName();
	/**
	 * The same port value is used to start the local push service, to compute the server address
	 * and to connect for push checkins and authentication.
	 */
	private static final short SETTINGS_SYNC_SERVER_PORT = 0;
	
	/**
	 * Used only as a lock object; guards `mConnection` in `teardown` and `connectToSyncServer`.
	 */
	private String mConnectionMutex = "DM_SETTINGS_SYNC_SVC_CONNECTION_MUTEX";
	/**
	 * Read and written only under this instance's monitor, so at most one background checkin runs
	 * at a time.
	 */
	private boolean mCheckinInProgress = false;
	
	/**
	 * Used only as a lock object; guards `mSyncClient` in `teardown`, Tickle checkins and the
	 * connect runnable.
	 */
	private String mSyncClientMutex  = "DM_SETTINGS_SYNC_SVC_SYNC_CLIENT_MUTEX";
	private SyncClient mSyncClient;
	
	private SettingsClientStore mStore;
	private MessageQueueConnection mConnection;
	private DeviceManagerComponentState mState;
	
	private TProcessor mProcessor;
	
	/**
	 * Wall-clock millis of the last tickle fetch started by the connect runnable. Zero makes the
	 * first connect after `initialize` always exceed the window.
	 */
	private long mLastServerCheck = 0;
	
	
	@Override
	public boolean initialize(DeviceManagerComponentState ds) {
		mLastServerCheck = 0;
		mState = ds;
		
		boolean success = false;
		
		mStore = new SettingsClientStore(ds.deviceConnectionService, this);

		RoutingAddress.AddressClass addr_class = null;
		try {
			addr_class = MessageQueueSettings.enterpriseServerType(mStore.settings_util, mStore.app_context);
		} catch (RoutingException e) {
			Debug3LM.error(TAG, "Unable to detect address class of the enterprise server. " + e.getMessage(), e);
			return success;
		}

		final SettingsDirectory sd = SettingsDirectory.getInstance();
		
		MessageQueueConnection tmp_connection;  
		// Uses the secure application id only when the regular key store test passes and the
		// provision state is not 1. Otherwise it uses the unsecure id.
		if(mState.keyManager.testRegularKeyStore() && sd.getProvisionState(ds.appContext) != 1) {
			tmp_connection = new MessageQueueConnection(addr_class, DefaultAddressIds.APPLICATION_DEVICE_MANAGER);
		} else {
			tmp_connection = new MessageQueueConnection(addr_class, DefaultAddressIds.APPLICATION_UNSECURE_DEVICE_MANAGER);
		}

		// If registration fails, no push service is started and `mConnection` stays null. The sync
		// client is still built on `tmp_connection`, but `connectToSyncServer` will then return
		// null.
		if(ds.routerConnection.registerApplicationServiceManager( tmp_connection )) {
			try {
				mProcessor = new DeviceSettingsServer.Processor(this);
				tmp_connection.startService(SETTINGS_SYNC_SERVER_PORT, mProcessor);
				mConnection = tmp_connection;
				mState = ds;
				Debug3LM.spew(TAG, "Server listener for setting receive service thread started.");
			} catch (TTransportException e1) {
				Debug3LM.error(TAG, "Failed to start settings receive service. " + e1.getMessage(), e1);
				// `mConnection` has not been assigned yet, so the temporary connection is torn
				// down here directly.
				tmp_connection.teardown(false);
				return success;
			}

		}
		RoutingAddress server_addr;
		try {
			server_addr = tmp_connection.serverAddress(DefaultAddressIds.ENTERPRISE_SERVER_SERVICE, SETTINGS_SYNC_SERVER_PORT);
		} catch (TTransportException e) {
			Debug3LM.error(TAG, "Failed to compute server address", e);
			return success;
		}
		
		// A client from an earlier `initialize` is stopped before it is replaced.
		if (mSyncClient != null) {
			mSyncClient.stop();
		}
		mSyncClient = new SyncClient(server_addr, mStore, tmp_connection);
		try {
			Debug3LM.spew(TAG, "Starting sync client");
			mSyncClient.start();
			success = true;
		} catch (TTransportException e1) {
			Debug3LM.error(TAG, "Failed to start sync client", e1);
		} catch (RoutingException e1) {
			Debug3LM.error(TAG, "Failed to start sync client", e1);
		}
		
		return success;
	}
	
	public void loadDefaultSettings() {}
	
	public void setPolicies(Map<String, DmSetting> policies) {
		// The store is updated first, so the watermark, device id and sync mode are current before
		// the unlock is tried. A failed unlock is only logged.
		mStore.setSettings(policies);
		if(!unlockBootlock()) {
			Debug3LM.spew(TAG, "Failed to unlock boot lock. Will try again on the next policy load");
		}
	}
	
	public String getURI() {
		return SettingsDirectory.URI_SETTINGS_SYNC;
	}
	
	public void processIntent(Intent i) {}
	
	public void dailyHousekeepingCall() {}
	
	public void postInitialize() {
		// Starts a background checkin once initialization is done.
		checkin(true);
	}
	
	public void teardown() {
		
		// The sync client is stopped before the connection it was built on is torn down.
		synchronized(mSyncClientMutex) {
		   if (mSyncClient != null) {
		      mSyncClient.stop();
		      mSyncClient = null;
		   }
		}
		synchronized (mConnectionMutex) {
			if (mConnection != null) {
				mConnection.teardown(false);
				mConnection = null;
			}
		}
	}
	
	private boolean unlockBootlock() {
		boolean okay = true; 
		
		try {
			mState.deviceManager.unlock();
		} catch(Throwable e) {
			Debug3LM.error(TAG, "Failed to connect to device manager 3lm service. Not unlocking bootlock.", e);
			okay = false;
		}
		return okay;
	}
	
	protected TProtocol connectToSyncServer() {
		// Returns null when there is no connection or the connect fails. Otherwise the caller owns
		// the protocol and must close its transport. The timeout is 2*60*1000 = 120000 ms, and the
		// mutex is held for that long, so a concurrent `teardown` can wait up to two minutes.
		synchronized (mConnectionMutex) {
			TProtocol protocol = null;
			try {
				if(mConnection == null) {
					return protocol;
				}
				protocol = mConnection.connect(
						DefaultAddressIds.ENTERPRISE_SERVER_SERVICE, 
						DefaultAddressIds.ANY_SERVER, SETTINGS_SYNC_SERVER_PORT, 
						2*60*1000L
				);
				MessageSocketTransport mst = (MessageSocketTransport) protocol.getTransport();
			} catch (TTransportException e) {
				Debug3LM.error(TAG, "Failed to connect to enterprise server. "+ e.getMessage(), e);
			}
			return protocol;
		}
	}
	
	@Override
	public List<Setting> getDeviceHealthInfo() throws TException {
		throw new TException("Not implemented");
	}

	@Override
	public long pushSettings(long version, List<Setting> settings)
			throws TException {
		
		if (settings == null) {
			Debug3LM.spew(TAG, ">> Received null settings @ %d", version);
		} else {
			Debug3LM.spew(TAG, ">> Received %d settings @ %d", settings.size(), version);
		}
		
		CheckinMessage result = new CheckinMessage();
		result.setWatermark(version);
		result.setDeviceSettings(settings);		

		try {
			mStore.handleCheckinResponse(null, result);
		} catch (CheckinException e) {
			Debug3LM.error(TAG, "Failed to store settings pushed from server", e);
		}
		
		return SettingsDirectory.getCurrentWatermark();
	}
	
	
	
	/**
	 * Opens a new connection for each call and closes its transport in `finally`. The watermark
	 * the server returns is only logged.
	 */
	private void checkinPushBased(CheckinMessage result) {
		Debug3LM.spew(TAG, "Starting push based checkin with sync server");
		TProtocol protocol = connectToSyncServer(); 
		if (protocol == null) {
			Debug3LM.error(TAG, "Failed to connect to checkin service.", null);
			return;
		}

		try {
			BackendCheckinServer.Client client = new BackendCheckinServer.Client(protocol);  
			long checkin_watermark = client.checkin(result.getDeviceId(), result.getWatermark(), result.getDeviceSettings());
			Debug3LM.spew(TAG, ">> Checkin result:" + checkin_watermark);
		} catch (TTransportException e1) {
			Debug3LM.error(TAG, "Push based checkin failed. Transport exception (code %d)", e1, e1.getType());
		} catch (TException e1) {
			Debug3LM.error(TAG, "Push based checkin failed.", e1);
		} finally {
			if (protocol != null) {
				protocol.getTransport().close();
			}					
		}
	}
	
	/**
	 * Called by the store after new settings are saved, with the watermark they were saved at.
	 */
	protected void notifyDeviceSettingsReceived(long new_sync) {
		mState.deviceConnectionService.componentManager.update(new_sync);
	}
	
	/**
	 * Returns the server's answer, or false if the connection or the call fails.
	 */
	public boolean authenticateOnServer(String username, String password) {
		Debug3LM.spew(TAG, "Starting auth connection");
		TProtocol protocol = connectToSyncServer(); 
		if (protocol == null) {
			Debug3LM.error(TAG, "Failed to connect to server.", null);
			return false;
		}
		
		try {
			BackendCheckinServer.Client client = new BackendCheckinServer.Client(protocol);  
			return client.authenticateUser(username, password);
		} catch (TTransportException e1) {
			Debug3LM.error(TAG, "Authentication failed. Transport exception (code %d)", e1, e1.getType());
		} catch (TException e1) {
			Debug3LM.error(TAG, "Authentication failed.", e1);
		} finally {
			if (protocol != null) {
				protocol.getTransport().close();
			}
		}
		
		return false;
	}

	
	public void checkin(boolean kickoff_immediate) {
		Debug3LM.spew(TAG, "Starting checkin thread");
		
		// Each call starts a new thread so the caller never blocks on the network. Overlapping
		// threads return early through `mCheckinInProgress`.
		new Thread() {
			public void run() {
				if (mStore == null) {
					Debug3LM.bug(TAG, "Not checking in. Device Connection service not started", new NullPointerException("Settings client missing"));
					return;
				}
				
				checkinBackwardsCompatible();
			}
		}.start();
		
	}
	
	/**
	 * Checks in on the calling thread and waits up to 30 s for the check-in to reach the server,
	 * so that a teardown that follows cannot drop it.
	 */
	public void lastCheckin() {
		try {
			CheckinMessage request = mStore.fillCheckinRequest(null);
			if (mStore.sync_mode == SDeviceSyncModeType.Tickle) {
				// In Tickle mode, waits on the queued request's future for up to 30 s. A timeout
				// or failure lands in the catch below.
				mSyncClient.enqueueCheckinRequest(request).get(30, TimeUnit.SECONDS);
			} else {
				// The push path is already synchronous on this thread.
				checkinPushBased(request);
			}
		} catch (Exception e) {
			Debug3LM.error(TAG, "Last checkin failed", e);
		}
	}
	
	public MessageQueueConnection getConnection() {
		return mConnection;
	}
	
	/**
	 * Backwards compatible checkin method
	 */
	private void checkinBackwardsCompatible() {
		// Test-and-set under the instance monitor: a second caller skips instead of waiting. The
		// flag is cleared in `finally`, even when building the request fails.
		synchronized (DmSettingsSyncService.this) {
			if (mCheckinInProgress) {
				Debug3LM.spew(TAG, "Checkin already in progress. Skipping.");
				return;
			} else {
				mCheckinInProgress = true;
			}
		}
		
		CheckinMessage result = null;
		
		try {
			Debug3LM.spew(TAG, "Building checkin request");

			result = mStore.fillCheckinRequest(null);
			// `deviceSettings` is never null here, because `fillCheckinRequest` always adds the
			// watermark entry.
			Debug3LM.spew(TAG, ">> Checkin device settings size %d", result.deviceSettings.size());

			switch(mStore.sync_mode) {
			case Tickle:
				// Only queues the request. If `teardown` has already cleared the client, the
				// request is dropped.
				synchronized(mSyncClientMutex) {
					if (mSyncClient != null) {
						mSyncClient.enqueueCheckinRequest(result);
						Debug3LM.spew(TAG, ">> Checkin request queued");
					}
				}
				break;
			case SettingsPush:
				checkinPushBased(result);
				Debug3LM.spew(TAG, ">> Completed checkin with server");
				break;
			// Any other mode falls back to the push-based path.
			default:
				Debug3LM.spew(TAG, "Unknown checkin type: %s, defaulting to SettingsPush", mStore.sync_mode);
				checkinPushBased(result);
			}
			
		} catch (CheckinException e1) {
			Debug3LM.error(TAG, "Failed to create checkin request", e1);
		} finally {
			synchronized (DmSettingsSyncService.this) {
				mCheckinInProgress = false;
			}
		}
	}
	
	public Runnable newCheckinOnConnectRunnable() {
		// Reads the client under its mutex, then works outside the lock. A fetch happens only when
		// the time since the last one exceeds the window (setting value, default 3600000 ms). For
		// example, with the last fetch at 1000, a connect at 3000000 gives a diff of 2999000, so
		// it is skipped, while a connect at 3601001 gives 3600001, so it fetches.
		// `mLastServerCheck` is set before the fetch, so a failed fetch still starts a new window.
		return new Runnable() {
			public void run() {
				final SyncClient client;
				synchronized(mSyncClientMutex) {
					client = mSyncClient;
				}
				if(client != null && mStore.shouldFetchTickleOnConnect()) {
					long now = System.currentTimeMillis();
					long diff = now - mLastServerCheck;
					
					long windowMs = mStore.fetchTickleWindowSizeMillis(1 * 60 * 60 * 1000L);
					
					if (diff > windowMs) {
						mLastServerCheck = now;
						client.fetchTickleAndCheckinIfNeeded();
					} else {
						Debug3LM.spew(TAG, "Not checking for device status inside window of " + windowMs);
					}
				}
			}
		};
	}
	
}
