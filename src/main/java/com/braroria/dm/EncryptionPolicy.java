/*
 * Applies device-storage and SD-card encryption policies and reports whether the device complies
 * with them. setPolicies routes each setting to encryptSdCard or encryptData, which pick one
 * platform path by API level and DeviceManager3LM version and record the outcome on the DmSetting.
 * updateEncryptionStatus then reads the real encryption state and marks each stored policy
 * compliant or not; initialize, processIntent and dailyHousekeepingCall repeat that check. On API
 * 11 and above both policies share one user notification, so the two last-requested flags decide
 * when it may be cancelled. On the oldest path, EncryptionReceiver is enabled until a later
 * broadcast hands work to DeviceConnectionService.
 */
package com.braroria.dm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.braroria.dm.DeviceAdminComponent.DeviceAdministrationChangesReceiver;
import com.braroria.dm.DmSetting.ExecutionErrorCodes;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.MotDevicePolicyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class EncryptionPolicy implements IDeviceManagerComponent {

	private static final String LAST_SYNC = "last_sync";
	public static final String COMPONENT_NAME = "EncryptionPolicy";
	/**
	 * Key that encryptCompleted resets to "0" in mSettings and deletes from the stored status.
	 */
	public static final String USER_CONFIRMED = "user_confirmed";
	private static final String DATA_ENCRYPTION = "data_encryption";
	private static final String SD_ENCRYPTION = "sd_encryption";
	private static final String URI = SettingsDirectory.URI_ENCRYPTION;
	private static final String TAG = "EncryptionPolicy";
	/**
	 * Static so the static receiver and getNotificationManager can share it; the constructor
	 * overwrites it for each new instance without taking the class lock.
	 */
	private static NotificationManager mNotificationManager;
	private HashMap<String, String> mSettings;
	private final Context mContext;
	/**
	 * Set only by initialize; updateEncryptionStatus dereferences it, so initialize must run
	 * before any other call that checks status.
	 */
	private DeviceManagerComponentState mState;
	private DmSettingsUtil mDmSettingsUtil = null;
    private DeviceManager3LM mDeviceManager3LM; // access to the proprietary APIs

	
	public EncryptionPolicy (Context context) {
		mContext = context;
		mSettings = new HashMap<String, String>();
		mDmSettingsUtil = new DmSettingsUtil();
		mDeviceManager3LM = DeviceManager3LM.getInstance();

		
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Enabled by encryptSdCard only on the legacy 3LM path while the SD card is unencrypted. A
	 * zero SD_ENCRYPTION setting returns before the disable step, leaving the receiver enabled for
	 * the next broadcast; a missing setting is logged and still reaches it.
	 */
	public static class EncryptionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
    			if (Settings.Secure.getInt(context.getContentResolver(), SD_ENCRYPTION) == 0)
    				return;

				DeviceConnectionService.launchService(context, COMPONENT_NAME, intent);	
    			getNotificationManager(context).cancel(SettingsDirectory.SD_ENCRYPTION_NOTIFICATION_ID);						
			} catch (SettingNotFoundException e) {
				Debug3LM.error(TAG, "Error SD_ENCRYPTION setting not found", e);
			}
    			
			// Disable this receiver again
    		PackageManager pm = context.getPackageManager();
    		ComponentName me = new ComponentName(context, EncryptionReceiver.class);
    		pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);    			
		}
	}

    /**
     * A policy whose value is "1" is marked failed when the matching storage is unencrypted, and
     * any other non-null value is marked successful. A missing policy or a null value is left
     * untouched.
     */
    private void updateEncryptionStatus() {
    	// Retrieve current encryption status
    	boolean data_encrypted = false;
        boolean sd_encrypted = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    DevicePolicyManager dpm = 
		            (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            data_encrypted = dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
            // The platform reports a single storage status, so the SD card is treated as encrypted
            // exactly when data is.
            sd_encrypted = data_encrypted;
        } else {
            try {
                // If isDataEncrypted throws, neither assignment completes and both flags stay
                // false; if only isSdEncrypted throws, data is reset to false as well.
                data_encrypted = mDeviceManager3LM.isDataEncrypted();
                sd_encrypted = mDeviceManager3LM.isSdEncrypted();
            } catch (NoSuchMethodException e) {
                // Not supported
                data_encrypted = false;
            }
        }
             
    	// If encrypt_sd is enabled in policy and SD is not encrypted - policy not compliant
    	DmSetting sdPolicy = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, SettingsDirectory.ENCRYPT_SD, null);
    	if (sdPolicy != null && sdPolicy.value != null) {   		
    		// Example: value "0" with an unencrypted card goes to markCurrentStateSuccess, because
    		// only "1" demands encryption.
    		if (!sd_encrypted && "1".equals(sdPolicy.value)) {
				Debug3LM.spew(TAG, "SD encryption is not in compliance");
				sdPolicy.markCurrentStateFailed(mDmSettingsUtil, mState.deviceConnectionService);
			} else {
				sdPolicy.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
			}
		}
    	
    	DmSetting dataPolicy = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, SettingsDirectory.ENCRYPT_FLASH, null);
    	if (dataPolicy != null && dataPolicy.value != null) {   		
    		if (!data_encrypted && "1".equals(dataPolicy.value)) {
				Debug3LM.spew(TAG, "Data encryption is not in compliance");
				dataPolicy.markCurrentStateFailed(mDmSettingsUtil, mState.deviceConnectionService);
			} else {
				dataPolicy.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
			}
		}
		
    }
    /**
     * Last requested state of each policy, possibly from an earlier setPolicies call. On API 11+
     * both share DATA_ENCRYPTION_NOTIFICATION_ID, so one policy checks the other's flag before
     * cancelling it.
     */
    private boolean mEncryptSd = false;
    private boolean mEncryptData = false;
	/**
	 * Sets whether the SD card must be encrypted and records the result on setting. The first path
	 * that succeeds marks it and, on the API 14+ route, returns.
	 */
	@SuppressLint("NewApi")
	private void encryptSdCard(boolean enable, DmSetting setting) {

        int api = android.os.Build.VERSION.SDK_INT;
        mEncryptSd = enable;
        MotDevicePolicyManager motdpm = MotDevicePolicyManager.create(mContext, null);
        // On NoSuchMethodException the setting is marked failed and execution continues into the
        // branches below, which record their own outcome on the same setting.
        if (motdpm != null && api >= 14) {
            try {
                ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
                motdpm.setStorageCardEncryptionRequired(who, enable);
                setting.markSuccessful(mDmSettingsUtil, mContext);
                return;
            } catch (NoSuchMethodException e) {
                setting
                        .markFailed(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
            }
        }

		// Turning SD off on API 11+ leaves the shared notification alone while data encryption is
		// still requested; below API 11 the SD notification is cancelled.
		if (!enable) {
			if(api >= 11)
			{
				if(!mEncryptData)
				{
				    getNotificationManager(mContext).cancel(SettingsDirectory.DATA_ENCRYPTION_NOTIFICATION_ID);
				}
			}else {
				getNotificationManager(mContext).cancel(SettingsDirectory.SD_ENCRYPTION_NOTIFICATION_ID);				
			}
		}

		try {

			if (api >= 11) {
			    DevicePolicyManager dpm = 
			            (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
	            ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
	            int status = dpm.getStorageEncryptionStatus();
	            int ret = dpm.setStorageEncryption(who, enable);
	            // Prompts the user only when the call reports active and the status read just
	            // before was inactive. The notification cannot be cleared and opens the system
	            // encryption screen.
	            if (enable == true && ret == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && status
	                    == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
	                Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
	                notifyUser(SettingsDirectory.DATA_ENCRYPTION_NOTIFICATION_ID,
	                        mContext.getString(R.string.data_encryption_required_title),
	                        mContext.getString(R.string.encryption_required_text),
	                        intent,
	                        Notification.FLAG_NO_CLEAR);
	            }
				setting.markSuccessful(mDmSettingsUtil, mContext);
			}else if (mDeviceManager3LM.getVersion() > 2000) {
                ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
                motdpm.setStorageCardEncryptionRequired(who, enable);
                setting.markSuccessful(mDmSettingsUtil, mContext);
			} else if (mDeviceManager3LM.getVersion() > 1000) {
                DevicePolicyManager dpm =
                        (DevicePolicyManager) mContext.getSystemService(Context
                                .DEVICE_POLICY_SERVICE);
			    ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
				try {
                    // Calls the method reflectively because the SDK class does not declare it. A
                    // missing method throws NoSuchMethodException, which skips the inner catch and
                    // reaches the outer one, marking the setting unsupported.
                    Method method = Class.forName("android.app.admin.DevicePolicyManager")
                            .getMethod("setStorageCardEncryptionRequired", ComponentName.class,
                                    boolean.class);
                    method.invoke(dpm, who, enable);
                    setting.markSuccessful(mDmSettingsUtil, mContext);
                } catch (ClassNotFoundException
                        | IllegalArgumentException | IllegalAccessException |
                        InvocationTargetException e) {
                    setting.markFailed(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
                }
			} else {
                mDeviceManager3LM.setSdEncryptionRequired(enable);
				
				// Enables EncryptionReceiver so that a later broadcast can take the process on
				// through DeviceConnectionService.
				if (!mDeviceManager3LM.isSdEncrypted()) {
					PackageManager pm = mContext.getPackageManager();
					ComponentName me = new ComponentName(mContext, EncryptionReceiver.class);
					pm.setComponentEnabledSetting(me, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				}
				setting.markSuccessful(mDmSettingsUtil, mContext);
			}
		} catch (NoSuchMethodException e) {
			setting.markNotSupported(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
		}
	}
	
	/**
	 * Same path selection as encryptSdCard, for internal data. Only an enable value of 1 turns
	 * encryption on; any other value, such as 2, requests it off.
	 */
	@SuppressLint("NewApi")
	private void encryptData(int enable, DmSetting setting) {

        int api = android.os.Build.VERSION.SDK_INT;
        mEncryptData = (enable == 1);
        MotDevicePolicyManager motdpm = MotDevicePolicyManager.create(mContext, null);
        if (motdpm != null && api >= 14) {
            try {
                ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
                motdpm.setDeviceEncryptionRequired(who, enable == 1);
                setting.markSuccessful(mDmSettingsUtil, mContext);
                return;
            } catch (NoSuchMethodException e) {
                setting.markFailed(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
            }
        }


		// The shared notification is kept if data encryption is being enabled, or on API 11+ while
		// SD encryption is still requested; otherwise it is cancelled.
		if (enable == 1 || ((mEncryptSd == true) & (api >= 11))) {
			//do not remove notification.
		} else {
			getNotificationManager(mContext).cancel(SettingsDirectory.DATA_ENCRYPTION_NOTIFICATION_ID);
		}

		try {
            if (api >= 11) {
                DevicePolicyManager dpm =
                        (DevicePolicyManager) mContext.getSystemService(Context
                                .DEVICE_POLICY_SERVICE);
                ComponentName who = new ComponentName(mContext,
                        DeviceAdministrationChangesReceiver.class);
                int status = dpm.getStorageEncryptionStatus();
                int ret = dpm.setStorageEncryption(who, (enable == 1 ? true : false));
                if (enable == 1 && ret == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && status
                        == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                    notifyUser(SettingsDirectory.DATA_ENCRYPTION_NOTIFICATION_ID,
                            mContext.getString(R.string.data_encryption_required_title),
                            mContext.getString(R.string.encryption_required_text),
                            intent,
                            Notification.FLAG_NO_CLEAR);
                }
                setting.markSuccessful(mDmSettingsUtil, mContext);
            } else if (mDeviceManager3LM.getVersion() > 2000) {
                ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
                // This vendor route applies the policy only while the admin component is active,
                // and fails the setting otherwise.
                if (motdpm.isAdminActive(who)) {
                    motdpm.setDeviceEncryptionRequired(who, enable == 1);
                    setting.markSuccessful(mDmSettingsUtil, mContext);
                } else {
                    setting.markFailed(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
                }
			} else if (mDeviceManager3LM.getVersion() > 1000)
			{
                DevicePolicyManager dpm =
                        (DevicePolicyManager) mContext.getSystemService(Context
                                .DEVICE_POLICY_SERVICE);
			    ComponentName who = new ComponentName(mContext, DeviceAdministrationChangesReceiver.class);
                // An inactive admin or a reflective call that throws reaches markFailed below;
                // only a successful invoke returns early.
                if (dpm.isAdminActive(who)) {
					try {
                        Method method = Class.forName("android.app.admin.DevicePolicyManager")
                                .getMethod("setDeviceEncryptionRequired", ComponentName.class,
                                        boolean.class);
                        method.invoke(dpm, who, enable == 1);
                        setting.markSuccessful(mDmSettingsUtil, mContext);
                        return;
                    } catch (ClassNotFoundException
                        | IllegalArgumentException | IllegalAccessException |
                        InvocationTargetException e) {
                        // reported as failed below
                    }
                }
				setting.markFailed(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);	
			} else {
				// On the oldest route the user is told before requirement is set, and only while
				// data is still unencrypted; the notification clears itself when tapped.
				if (enable == 1) {
					if (!mDeviceManager3LM.isDataEncrypted())
					{
						Intent intent = new Intent("android.credentials.UNLOCK");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notifyUser(SettingsDirectory.DATA_ENCRYPTION_NOTIFICATION_ID, "Internal data storage encryption enabled", "Encryption required by Admin", intent, Notification.FLAG_AUTO_CANCEL);
					}
				}
                mDeviceManager3LM.setDataEncryptionRequired(enable == 1);
				setting.markSuccessful(mDmSettingsUtil, mContext);
			}
		} catch (NoSuchMethodException e) {
			Debug3LM.spew(TAG, "RemoteException connection to DeviceManger3LMService");
			setting.markNotSupported(mDmSettingsUtil, mContext, ExecutionErrorCodes.SOFTWARE_NA);
		}
	}
	
	/**
	 * Posts a lock-icon notification that opens intent when tapped, OR-ing the extra flags into
	 * the notification's own flags. It uses the shared static manager set by the constructor.
	 */
	private void notifyUser(int id, String tickerText, String detailsText, Intent intent, int flags)
	{
		int icon = R.drawable.lock;
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		// Request code 0 and flags 0 are used for every notification built here.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		notification.flags |= flags;
		notification.setLatestEventInfo(mContext.getApplicationContext(), tickerText, detailsText, contentIntent);
		mNotificationManager.notify(id, notification);
	
	}

	/**
	 * Lazily fetches the manager for callers with no instance, such as EncryptionReceiver;
	 * synchronized so that concurrent static callers see one assignment.
	 */
	public static synchronized NotificationManager getNotificationManager(Context context) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		return mNotificationManager;
	}

	/**
	 * Clears the user-confirmed marker both in the in-memory map and in stored status, using the
	 * current watermark to identify the record.
	 */
	private void encryptCompleted() {
		mSettings.put(USER_CONFIRMED, "0");
		
		mDmSettingsUtil.delete(mContext, DmSetting.status(URI, USER_CONFIRMED, "", SettingsDirectory.getCurrentWatermark()));		
		
		
	}

	/**
	 * Keys other than ENCRYPT_SD and ENCRYPT_FLASH are ignored. Each value must parse as an
	 * integer; a non-numeric or null value throws NumberFormatException, stopping the loop before
	 * the compliance check runs.
	 */
	@SuppressLint("NewApi")
	@Override
	public void setPolicies(Map<String, DmSetting> policies) {
		String enable = "";

		for (String key : policies.keySet()) {
			enable = policies.get(key).value;
			DmSetting setting = policies.get(key);
			
			if (key.equals(SettingsDirectory.ENCRYPT_SD)) {
				// Example: "1" enables SD encryption, while "0" or "2" both disable it.
				encryptSdCard(Integer.parseInt(enable) == 1, setting);				
			} else if (key.equals(SettingsDirectory.ENCRYPT_FLASH)) {
				encryptData(Integer.parseInt(enable), setting);
			}
		}
		// Runs once after every policy has been applied, so the compliance marks reflect the
		// combined result.
		updateEncryptionStatus();
	}

	@Override
	public void processIntent(Intent intent) {
	    // Every incoming intent, whatever its action, only triggers a fresh compliance check.
	    updateEncryptionStatus();
	}

	@Override
	public String getURI() {
		return URI;
	}

	@Override
	public boolean initialize(DeviceManagerComponentState deviceManagerComponent) {
		// mState must be stored before the status check, which reads its deviceConnectionService;
		// always reports success.
		mState = deviceManagerComponent;
		updateEncryptionStatus();
		return true;
	}

	@Override
	public void postInitialize() {
		
	}

	@Override
	public void loadDefaultSettings() {
		
	}

	@Override
	public void teardown() {
		
	}
	
	/**
	 * Re-checks compliance once a day, so a change in encryption state made outside these calls is
	 * still recorded.
	 */
	@Override
	public void dailyHousekeepingCall()
	{
		updateEncryptionStatus();
	}

}
