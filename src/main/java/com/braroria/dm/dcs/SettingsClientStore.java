/*
 * Acts as the sync layer's client store for device settings. It holds the device id and sync mode,
 * which default to a placeholder and Tickle until `setSettings` reads them from the policy map.
 * `fillCheckinRequest` builds outgoing checkins from pending results plus the current global
 * watermark. `handleCheckinResponse` applies server settings only when their watermark is new: it
 * saves them, advances the watermark, notifies `DmSettingsSyncService` and posts a user
 * notification. The package-private `settings_util`, `app_context` and `sync_mode` are read
 * directly by `DmSettingsSyncService`.
 */
package com.braroria.dm.dcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.braroria.adminconsole.sync.SDeviceSyncModeType;
import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.ProvisionDevice;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.messagequeue.address.RoutingAddress;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.CheckinStatusType;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.sync.CheckinException;
import com.braroria.sync.store.IClientStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds checkin requests for the server and stores the settings it sends
 * back to the device.
 */
public class SettingsClientStore implements IClientStore {
	private static final String TAG = "SettingsClientStore";
	private static String URI = SettingsDirectory.URI_SETTINGS_SYNC;

	/**
	 * Reported as the device id until the policy map supplies `DEVICE_JID`.
	 */
	private String mDeviceId = "NO_UNIQUE_IDENTIFIER_PRESENT";

	private PowerManager.WakeLock mWakeLock = null;
	final DmSettingsUtil settings_util = new DmSettingsUtil();
	final Context app_context;
	SDeviceSyncModeType sync_mode;
	private DeviceConnectionService mDeviceConnectionService;
	private DmSettingsSyncService mSync;

	public SettingsClientStore(DeviceConnectionService dcs, DmSettingsSyncService sync) {
		this.app_context = dcs.getApplicationContext();
		// Stays Tickle until a valid `device_sync_mode` policy value arrives.
		this.sync_mode = SDeviceSyncModeType.Tickle; // default to tickle
		mDeviceConnectionService = dcs;
		mSync = sync;
	}
	
	public void setSettings(Map<String, DmSetting> settings) {
		
		if(settings.get(SettingsDirectory.LAST_WATERMARK) != null) {
			// A non-numeric value throws `NumberFormatException` out of this method before the
			// device id and sync mode are read.
			long last_watermark = Long.parseLong(settings.get(SettingsDirectory.LAST_WATERMARK).value);
			SettingsDirectory.setCurrentWatermark(last_watermark);
		}
		if(settings.get(SettingsDirectory.DEVICE_JID) != null) {
			this.mDeviceId = settings.get(SettingsDirectory.DEVICE_JID).value;
		}
		DmSetting syncModeSetting = settings.get("device_sync_mode");
		if (syncModeSetting != null) {
			SDeviceSyncModeType sync;
			try {
				// Needs the exact constant name, such as "SettingsPush". An unknown name or a null
				// value is logged and leaves the current mode unchanged.
				sync = SDeviceSyncModeType.valueOf(syncModeSetting.value);
				if(sync != null) {
					this.sync_mode = sync;
				}	
			} catch (NullPointerException npe) {
				Debug3LM.error(TAG, "Invalid sync mode type specified", npe);
			} catch (IllegalArgumentException iae) {
				Debug3LM.error(TAG, "Invalid sync mode type specified", iae);
			}
		}
	  	
	}

	@Override
	public CheckinMessage fillCheckinRequest(RoutingAddress device)
			throws CheckinException {
		CheckinMessage message = new CheckinMessage();
		message.setDeviceId(mDeviceId);
		message.setStatus(CheckinStatusType.CHECKIN_SUCCESS);
		message.setWatermark(SettingsDirectory.getCurrentWatermark());

		ProvisionDevice
				.getDeviceProperties(mDeviceConnectionService);

		ArrayList<Setting> deviceParams = 
			settings_util.getPendingResults(mDeviceConnectionService, 0L);

		// Report the current watermark along with the pending results
		if(deviceParams == null) {
		   deviceParams = new ArrayList<Setting>();
		}
		// Because a null list is replaced by an empty one, the request always carries at least
		// this `LAST_WATERMARK` status entry.
		deviceParams.add(new Setting(URI, SettingsDirectory.LAST_WATERMARK,  Long.toString(SettingsDirectory.getCurrentWatermark()), SettingType.DEVICE_STATUS));
		
		message.setDeviceSettings(deviceParams);
		return message;
	}

	@Override
	public CheckinMessage handleCheckinResponse(RoutingAddress device,
			CheckinMessage response) throws CheckinException {

		CheckinMessage message = new CheckinMessage();
		message.setDeviceId(mDeviceId);
		message.setStatus(CheckinStatusType.CHECKIN_SUCCESS);
		message.setWatermark(SettingsDirectory.getCurrentWatermark());

		// Extract the set of updated device properties from the response.
		List<Setting> updatedSettings = response.getDeviceSettings();
		long updatedWatermark = response.getWatermark();

		if (updatedSettings == null) {
			Debug3LM.spew(TAG, ">> Received null settings @ %d", updatedWatermark);
		} else {
			Debug3LM.spew(TAG, ">> Received %d settings @ %d", updatedSettings.size(), updatedWatermark);
		}

		// Save the last sync time
		long time = System.currentTimeMillis();
		settings_util
		.update(mDeviceConnectionService, DmSetting
				.status(URI, SettingsDirectory.LAST_SYNC_TIMESTAMP, Long
						.toString(time), 0L));

		if (updatedSettings != null && updatedWatermark != 0
				&& updatedWatermark != SettingsDirectory.getCurrentWatermark()) {
			// 1. Get a wake lock
			PowerManager pm = (PowerManager) app_context
					.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// potential race condition here (can't easily make sure that
				// the old wakelock has expired)
				mWakeLock = pm
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								DeviceConnectionService.DCS_KEEPALIVE_WAKELOCK);
				// 2. acquire a wakelock
				if (mWakeLock != null) {
					// while processing this message, hold the wakelock
					mWakeLock.acquire(15000L);
				}
			}

			Debug3LM.spew(TAG, "Saving settings");
			// Settings are saved before the watermark advances, so if saving throws, the watermark
			// stays and the same version can be applied on a later response.
			settings_util.deDupAndUpdate(this.app_context,
					updatedSettings, updatedWatermark);

			// Set the watermark upon successful sync operation
			Debug3LM.spew(TAG, "Updating watermark to %d", updatedWatermark);
			SettingsDirectory.setCurrentWatermark(updatedWatermark);

			// Stores the new watermark under `LAST_WATERMARK`, the same key `setSettings` reads.
			settings_util
			.update(this.app_context, DmSetting
					.status(SettingsDirectory.URI_SETTINGS_SYNC,
							SettingsDirectory.LAST_WATERMARK, Long
									.toString(SettingsDirectory
											.getCurrentWatermark()),
											SettingsDirectory.getCurrentWatermark()));

			// Inform other services that the device properties have changed
			Debug3LM.spew(TAG, "Notifying components of changed settings");
			mSync.notifyDeviceSettingsReceived(SettingsDirectory.getCurrentWatermark());

			Debug3LM.spew(TAG, "Finished processing server settings push");
			// For ignored responses, the message keeps the unchanged watermark set at the top.
			message.setWatermark(SettingsDirectory
					.getCurrentWatermark());
			updateNotification();
		} else {
			Debug3LM.spew(TAG, "Received none or same push setting watermark -- ignoring");
		}

		// Return the current watermark to the server
		return message;
	}
	
	/**
	 * Posts an auto-cancelling notification that opens `DeviceStatusActivity`. The fixed id 8
	 * makes each update replace the previous one.
	 */
	private void updateNotification() {
	    NotificationManager nm =
	      (NotificationManager) app_context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.logo_notification;
	    final CharSequence txt =
	      app_context.getResources().getString(R.string.settings_updated_notification);
	    Notification n = new Notification(icon, txt, System.currentTimeMillis());
	    Intent intent = new Intent(app_context, DeviceStatusActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    PendingIntent pi =
	      PendingIntent.getActivity(
	        app_context,
	        0,
	        intent,
	        0);
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
	    n.setLatestEventInfo(
	      app_context, txt, null,
	      pi);
	    final int NETWORK_MESSAGE_ID = 8;
	    nm.notify(NETWORK_MESSAGE_ID, n);	  
	}

	/**
	 * Checks the setting @"fetch_tickle_on_device_connect" to determine whether we should check
	 * to see if there are any pending tickles.
	 */
	public boolean shouldFetchTickleOnConnect() {
		DmSetting shouldFetchTickleSetting = this.settings_util.retrieveWithDefault(
				mDeviceConnectionService.getApplicationContext(), SettingsDirectory.URI_SETTINGS_SYNC, 
				"fetch_tickle_on_device_connect", "0");
		
		if (shouldFetchTickleSetting == null || shouldFetchTickleSetting.value == null) { 
			return false;
		}
		
		// The stored default "0" means false, and only the exact value "1" enables fetching.
		return shouldFetchTickleSetting.value.equals("1");
	}
	
	
	public long fetchTickleWindowSizeMillis(long defaultValue) { 
		DmSetting shouldFetchTickleSetting = this.settings_util.retrieveWithDefault(
				mDeviceConnectionService.getApplicationContext(), SettingsDirectory.URI_SETTINGS_SYNC, 
				"fetch_tickle_window_millis", "" + defaultValue);
		
		try { 
			// For example, a stored "600000" returns 600000, while "abc" keeps the caller's
			// default. Catching `Throwable` also covers a null setting or value.
			defaultValue = Long.parseLong(shouldFetchTickleSetting.value);				
		} catch (Throwable thr) { 
			Debug3LM.spew(TAG, "Failed to parse fetch_tickle_window_sec %s", thr.getMessage());
		}
		
		return defaultValue;
	}
}
