/*
 * Applies device-management policies that arrive as a map keyed by setting name. Each key goes to
 * a private handler that acts only when the policy is not yet executed, then records the outcome
 * through the DmSetting mark methods. Platform calls go through DevicePolicyManager, always naming
 * DeviceAdministrationChangesReceiver as the admin component, plus optional extension singletons
 * from getInstance that may be null or throw NoSuchMethodException. Password compliance is tracked
 * by storing the last-change time and marking the stored expiration setting's state, while a
 * sticky notification prompts for a new password. Nested receivers handle admin enable and
 * disable, password events, wiping after too many failed attempts, and package upgrades.
 */
package com.braroria.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.KeyStore;
import com.braroria.dm.platform.MotDevicePolicyManager;
import com.braroria.dm.platform.MountService;
import com.braroria.dm.platform.OemExtendedApi3LM;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Most instance methods read mState, mDpm or mNotificationManager, so initialize has to run before
 * anything but the constructor or getURI is called.
 */
public class DeviceAdminComponent implements IDeviceManagerComponent {
    private static final String TAG = DeviceAdminComponent.class.getSimpleName();
    /**
     * Name passed with the password-changed intent to DeviceConnectionService.launchService in
     * onPasswordChanged.
     */
    public static final String COMPONENT_NAME = "PwdAndWipeAdministration";
    /**
     * Returned by getURI and also used as the namespace for every DmSetting this class builds or
     * retrieves, such as PASSWORD_EXPIRATION, LAST_PWD_CHANGE and MAX_FAILED_PW, so the static
     * receivers can read the same settings without an instance.
     */
    private static final String URI = SettingsDirectory.URI_PWD_WIPE;
    public static final String DM_ENABLE = "ENABLE";
    public static final String DM_DISABLE = "DISABLE";
    public static final String CHECK_PASSWORD = "CHECK_PASSWORD";
    
    private static long INITIAL_PERIOD = 10;
    private static long NAG_PERIOD = 300000;

    /**
     * Obtained from the service context in initialize; its admin calls throw SecurityException
     * when the receiver is not an active admin, which setPolicies catches.
     */
    private DevicePolicyManager mDpm;
    private DeviceManagerComponentState mState;
    /**
     * Shared by every retrieve and mark call in the instance methods; onPasswordFailed makes its
     * own because it runs without an instance.
     */
    private DmSettingsUtil mDmSettingsUtil = null;
    protected NotificationManager mNotificationManager;
    /**
     * Static so the static setDisabled, reached from receivers, can use it. It is filled by
     * mConnection only after the asynchronous bind completes, so it is null until then and after a
     * disconnect or teardown.
     */
    private static DeviceConnectionService mConnectionService;

    public DeviceAdminComponent() {
        mDmSettingsUtil = new DmSettingsUtil();
    }

    /**
     * Casts the binder to DeviceConnectionService.serviceBinder to reach the service object; this
     * works only because the bound service is in this process and returns that binder type.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mConnectionService = ((DeviceConnectionService.serviceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnectionService = null;
        }
    };

    /**
     * Stores the shared state, fetches the policy and notification services and starts binding;
     * the result is true in every case, since a failed bind is not checked.
     */
    @Override
    public boolean initialize(DeviceManagerComponentState state) {
        mState = state;
        mDpm = (DevicePolicyManager) mState.deviceConnectionService.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mNotificationManager = (NotificationManager) mState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cleared before binding so a reference left by an earlier instance is not used before
        // onServiceConnected runs for this bind.
        mConnectionService = null;
        // BIND_AUTO_CREATE creates the service if it is not running; the call returns before the
        // connection exists.
        mState.appContext.bindService(new Intent(mState.appContext, DeviceConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Runs a sufficiency check once after setup, which posts the password notification if the
     * current password falls short of policy.
     */
    @Override
    public void postInitialize() {
        checkPwdSufficient();
    }

    @Override
    public String getURI() {
        return URI;
    }

    /**
     * Keys are handled in the map's iteration order and unknown keys are ignored. A
     * SecurityException from any handler ends the loop, so keys not yet reached in this call are
     * left unhandled.
     */
    @Override
    public void setPolicies(Map<String, DmSetting> polices) {
        Set<String> keys = polices.keySet();
        try {
            for (String i : keys) {
                DmSetting policy = polices.get(i);
                if (i.equals(SettingsDirectory.WIPE_ALL_DATA)) {
                    wipeAllData(policy);
                } else if (i.equals(SettingsDirectory.WIPE_SELECTIVE_DATA)) {
                    selectiveWipeData(policy);
                } else if (i.equals(SettingsDirectory.LOCKOUT_USER)) {
                    lockoutUser(policy);
                } else if (i.equals(SettingsDirectory.MAX_FAILED_PW)) {
                    setMaxFailedPwd(policy);
                } else if (i.equals(SettingsDirectory.MAX_IDLE_TIME)) {
                    setMaxIdleTime(policy);
                } else if (i.equals(SettingsDirectory.PASSWORD_QUALITY)) {
                    setPwdQuality(policy);
                } else if (i.equals(SettingsDirectory.PASSWORD_LENGTH)) {
                    setPwdLength(policy);
                } else if (i.equals(SettingsDirectory.PASSWORD_EXPIRATION)) {
                    checkPwdExpiration(policy);
                } else if (i.equals(SettingsDirectory.UNPROVISION)) {
                    unprovision(policy);
                } else if (i.equals(SettingsDirectory.TIME_BOMB)) {
                    timeBomb(policy);
                } else if (i.equals(SettingsDirectory.GET_DEVICE_STATUS)) {
                    getDeviceStatus(policy);
                } else if (i.equals(SettingsDirectory.OTA_DELAY)) {
                    setOtaDelay(policy);
                } else if (i.equals(SettingsDirectory.ADMIN_LOCKED)) {
                    lockAdmin(policy);
                }
            }
        } catch (SecurityException e) {
          Debug3LM.error(TAG, "3LM not active admin", e);
        }
    }

    private void timeBomb(DmSetting policy) {
        //TODO: implement it
    }

    @Override
    public void loadDefaultSettings() {
        //TODO: implement it
    }

    /**
     * Unbinds the connection made in initialize; unbinding a connection that was never bound
     * throws IllegalArgumentException, so this relies on initialize having run.
     */
    @Override
    public void teardown() {
        mState.appContext.unbindService(mConnection);
        mConnectionService = null;
    }

    /**
     * Takes no value from the policy: any pending request forces a checkin and is then marked
     * executed.
     */
    private void getDeviceStatus(DmSetting policy) {
        if (policy.isExecuted() == false) {
            Debug3LM.spew(TAG, "Get device status -- forcing checkin:" + policy);
            DeviceConnectionService.forceCheckin(mState.deviceConnectionService);
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Only a numeric value of 1 unprovisions; any other valid value, or an invalid one, just marks
     * the policy executed. The success mark is recorded before the checkin is forced and before
     * setDisabled tears down the provisioning state.
     */
    private void unprovision(DmSetting policy) {
        if (policy.isExecuted() == false) {
            Debug3LM.spew(TAG, "Unprovisioning the device:" + policy);
            if (policy.isValidValue()) {
                int value = Integer.parseInt(policy.value);
                if (value == 1) {
                    policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
                    DeviceConnectionService.forceCheckin(mState.deviceConnectionService);
                    // Passing true also resets the lock timeout and removes this app as active
                    // admin, which onDisabled skips.
                    setDisabled(mState.appContext, true);
                }
            }
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Tears down provisioning: clears the extension APIs, lets the bound service disable itself,
     * sets the provision state to 0, optionally removes the admin, then unprovisions the service.
     * The doWipe flag only selects the lock-timeout reset and admin removal; no data is wiped
     * here.
     */
    private static void setDisabled(Context context, boolean doWipe) {
        DeviceManager3LM api = DeviceManager3LM.getInstance();
        if (null != api) {
            try {
                // The boot lock is released before clear so the device is not left locked after
                // the managed state is removed.
                api.setBootLock(false);
                api.clear();
            } catch (NoSuchMethodException e) {
              Debug3LM.error(TAG, e);
            }
        }

        OemExtendedApi3LM api2 = OemExtendedApi3LM.getInstance();
        if (null != api2) {
            api2.clear();
        }

        // When the bind has not completed, or this runs in a receiver with no bound component, the
        // service-side disable is skipped and only the remaining steps run.
        if (null != mConnectionService) {
            //Clear data here but let the service do rest of the work.
            mConnectionService.disable();
        } 
        SettingsDirectory.getInstance().setProvisionState(context, 0);

        if (doWipe) {
            DevicePolicyManager lDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A maximum time to lock of 0 removes the idle-lock limit this admin set through
            // setMaxIdleTime.
            lDpm.setMaximumTimeToLock(new ComponentName(context, DeviceAdministrationChangesReceiver.class), 0);
            if (null != api) {
                try {
                    api.getVersion();
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG, e);
                }
            }

            MotDevicePolicyManager motDpm = MotDevicePolicyManager.create(context, null);
            // On SDK 11 to 13, or when the Mot manager cannot be created, the admin is removed
            // through the platform DevicePolicyManager; other SDK levels use the Mot manager's
            // removeActiveAdmin.
            if (null != motDpm && (Build.VERSION.SDK_INT < 11 || Build.VERSION.SDK_INT >= 14)) {
                try {
                    motDpm.removeActiveAdmin(new ComponentName(context, DeviceAdministrationChangesReceiver.class));
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG, e);
                }
            }else{
                lDpm.removeActiveAdmin(new ComponentName(context, DeviceAdministrationChangesReceiver.class));
            }
         }
        // Runs whether or not doWipe is set, after the provision state has been cleared.
        DeviceConnectionService.unprovisionService(context);
        Debug3LM.spew(TAG, "Completed unprovisioning phase 1 of the device");
    }

    /**
     * Shows a toast and switches on the eight receivers the managed state depends on.
     * DONT_KILL_APP keeps the running process alive while component states change, which matters
     * because this runs inside a receiver callback.
     */
    private static void setEnabled(Context context) {
        showToast(context, context.getString(R.string.admin_enabled_toast));
        Debug3LM.spew(TAG, "Enabling network connectivity trigger for DM");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, DeviceConnectionService.AuthenticationRequestReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, DeviceConnectionService.ConnectivityReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, ApkAdministration.PackageReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, DeviceConnectionService.CredStoreUnlockedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, CredentialsUnlockActivity.UserPresentReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, BtAndCameraAdministration.BtReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, DeviceConnectionService.BootCompletedReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context,UpgradeReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Debug3LM.spew(TAG, "Finished DM setup");
    }

    /**
     * Minimum password length comes from the value; a missing or non-numeric value gives 0, for
     * example "6" becomes 6 and "abc" becomes 0. Compliance is rechecked right after so the user
     * is prompted at once if the current password is now too short.
     */
    private void setPwdLength(DmSetting policy) {
        if (!policy.isExecuted()) {
            int pwdLength = 0;
            if (policy.value != null && policy.value.length() > 0) {
                try {
                    pwdLength = Integer.parseInt(policy.value);
                } catch (NumberFormatException e) {
                    Debug3LM.spew(TAG, "Error parsing max idle time using default: 0");
                }
            }

            mDpm.setPasswordMinimumLength(new ComponentName(mState.deviceConnectionService, DeviceAdministrationChangesReceiver.class), pwdLength);
            Debug3LM.spew(TAG, "Set min pwd length to: " + pwdLength);
            ensurePwdMeetsPolicy();
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Maps the value to a platform quality constant. An invalid value, "0" or "NONE" gives
     * UNSPECIFIED. The four known names map directly, and the match is case-sensitive, so any
     * other valid string such as "numeric" or "PIN" keeps the ALPHANUMERIC default.
     */
    private void setPwdQuality(DmSetting policy) {

        if (!policy.isExecuted()) {
            int pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC; //Default value is alphanumeric
            if (policy.isValidValue() && (!"0".equals(policy.value)) && (!"NONE".equals(policy.value))) {
                if ("NUMERIC".equals(policy.value)) {
                    pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                } else if ("ALPHABETIC".equals(policy.value)) {
                    pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                } else if ("ALPHANUMERIC".equals(policy.value)) {
                    pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                } else if ("SOMETHING".equals(policy.value)) {
                    pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                }
            } else {
                pwdQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }
            mDpm.setPasswordQuality(new ComponentName(mState.deviceConnectionService,DeviceAdministrationChangesReceiver.class), pwdQuality);
            Debug3LM.spew(TAG, "Set password quality to: " + pwdQuality);
            // Raising the quality can make the current password insufficient, so compliance is
            // re-evaluated before the policy is marked.
            ensurePwdMeetsPolicy();
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Called after a password requirement changes. An insufficient password marks the expiration
     * setting non-compliant and posts the prompt; a sufficient one records the current time as the
     * last change, which restarts the expiry period from when the policy was applied.
     */
    private void ensurePwdMeetsPolicy() {
        if (mDpm.isActivePasswordSufficient() == false) {
            Debug3LM.spew(TAG, "Password does not match IT policy");
            markPwdCompliance(false);

            //Notify the user about password requirement changes
            changePwd();

        } else {
            setLastPwdChangedTime();
        }
    }

    /**
     * Returns false and posts the prompt only when the active password is insufficient. A
     * SecurityException, thrown when this app is not an active admin, is logged and treated as
     * sufficient, so the result is then true.
     */
    private boolean checkPwdSufficient() {
        try {
            if (mDpm.isActivePasswordSufficient() == false) {
                changePwd();
                return false;
            }
        } catch (SecurityException e) {
            Debug3LM.error(TAG, e);
        }

        return true;
    }

    private void changePwd() {
        // Both nag paths share one notification id, so a newer prompt replaces the previous one
        // rather than stacking.
        notifyPasswordChange(R.string.password_change_title, R.string.password_policy_text);
    }

    /**
     * The title string serves as both ticker and title. Tapping opens the platform's
     * set-new-password screen with this admin named in the extra, so the screen applies this
     * admin's requirements.
     */
    private void notifyPasswordChange(int titleID, int textID) {
        Resources res = mState.appContext.getResources();
        String title = res.getString(titleID);
        String text = res.getString(textID);

        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(mState.appContext, DeviceAdministrationChangesReceiver.class));
        notify(SettingsDirectory.PASSWORD_NOTIFICATION_ID, title, title, text, intent);
    }

    /**
     * Stores epoch milliseconds as a string under LAST_PWD_CHANGE; checkIfPasswordExpired later
     * parses it with Long.parseLong as the start of the expiry period, and the expiration setting
     * is then marked compliant.
     */
    private void setLastPwdChangedTime() {
        long ts = System.currentTimeMillis();
        String tsStr = Long.toString(ts);
        Debug3LM.spew(TAG, "Password matches IT policy. Pwd changed at: " + tsStr);

        DmSetting policy = DmSetting.status(URI, SettingsDirectory.LAST_PWD_CHANGE, tsStr, SettingsDirectory.getCurrentWatermark());
        policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);

        markPwdCompliance(true);
    }

    /**
     * No platform call is made here; the limit is enforced in onPasswordFailed, which reads the
     * MAX_FAILED_PW setting through DmSettingsUtil.
     */
    private void setMaxFailedPwd(DmSetting policy) {
        if (!policy.isExecuted()) {
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * The value is in seconds and is converted to the milliseconds setMaximumTimeToLock expects,
     * for example "300" becomes 300000. A missing or non-numeric value gives 0, which means no
     * idle-lock limit.
     */
    private void setMaxIdleTime(DmSetting policy) {
        if (!policy.isExecuted()) {
            long max_idle_time = 0;
            if (policy.value != null && policy.value.length() > 0) {
                try {
                    max_idle_time = Long.parseLong(policy.value) * 1000;
                } catch (NumberFormatException e) {
                    Debug3LM.spew(TAG, "Error parsing max idle time using default: 0");
                }
            }
            mDpm.setMaximumTimeToLock(new ComponentName(mState.deviceConnectionService, DeviceAdministrationChangesReceiver.class), max_idle_time);
            Debug3LM.spew(TAG, "\nSet max idle time before device lock:" + max_idle_time);
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * A missing value gives a delay of 0, while a non-numeric value marks the policy failed with
     * BAD_SERVER_COMMAND. When no extension API instance exists the policy is marked successful
     * without anything being applied.
     */
    private void setOtaDelay(DmSetting policy) {
        if (!policy.isExecuted()) {
            int delay = 0;
            if (policy.value != null && policy.value.length() > 0) {
                try {
                    delay = Integer.parseInt(policy.value);
                } catch (NumberFormatException e) {
                    Debug3LM.spew(TAG, "Error parsing OTA delay; failed to set.");
                    policy.markFailed(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.BAD_SERVER_COMMAND);
                    return;
                }
            }
            DeviceManager3LM api = DeviceManager3LM.getInstance();
            if (null != api) {
                try {
                    api.setOtaDelay(delay);

                    //Reading the delay back tells whether the feature is supported
                    try {
                        // The delay is read back only to see if the getter exists: a
                        // NoSuchMethodException here reports HARDWARE_NA even though the setter
                        // call returned, whereas a missing setter reports SOFTWARE_NA below.
                        api.getOtaDelay();
                    } catch (NoSuchMethodException e) {
                        Debug3LM.spew(TAG, "OTA delay feature not supported.");
                        policy.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.HARDWARE_NA);
                        return;
                    }

                    Debug3LM.spew(TAG, "Set OTA delay to: " + delay);
                } catch (NoSuchMethodException e) {
                    Debug3LM.spew(TAG, "OTA delay API not supported.");
                    policy.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
                    return;
                }
            }

            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Only the exact value "1" locks the admin; any other value, including null, unlocks it. When
     * no extension API instance exists the policy is still marked successful.
     */
    private void lockAdmin(DmSetting policy) {
        if (!policy.isExecuted()) {
            boolean lock = false;
            if ((policy.value != null) && ("1".equals(policy.value))) {
                lock = true;
            }

            DeviceManager3LM api = DeviceManager3LM.getInstance();
            if (null != api) {
                try {
                    api.lockAdmin(lock);
                    Debug3LM.spew(TAG,(lock ? "Locked" : "Unlocked") + " device admin.");
                } catch (NoSuchMethodException e) {
                    Debug3LM.spew(TAG, "Admin lock API not supported.");
                    policy.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService, DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
                    return;
                }
            }

            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * The policy value becomes the new lock-screen password, set with reset flags 0. On success
     * the keystore password is set to the same value so stored credentials stay unlockable, then
     * the screen locks at once. Whether or not the reset succeeded, or the value was valid, the
     * policy is marked executed and a checkin is forced.
     */
    private void lockoutUser(DmSetting policy) {
        if (!policy.isExecuted()) {
            if (policy.isValidValue()) {

                //Change the credentials first.
                if (true == mDpm.resetPassword(policy.value, 0)) {

                    // Here sync java keystore, if any
                    KeyStore ks = KeyStore.getInstance();
                    if (null != ks) {
                        try {
                            ks.password(policy.value);
                        } catch (NoSuchMethodException ex) {
                            Debug3LM.error(TAG, ex);
                        }
                    }
                    Debug3LM.spew(TAG, "\nLock screen password changed on IT admin's request. Locking screen now...");
                    mDpm.lockNow();
                } else {
                    Debug3LM.error(TAG, "Error changing user's lock screen password!", null);
                }
            }

            //Mark this as executed
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);

            //Also do a checkin so that the server gets the new state.
            DeviceConnectionService.forceCheckin(mState.deviceConnectionService);
        }
    }

    /**
     * Runs without the isExecuted guard, so every delivery re-evaluates compliance.
     * checkIfPasswordExpired reads the expiration back through DmSettingsUtil rather than using
     * this policy object.
     */
    private void checkPwdExpiration(DmSetting policy) {
        policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);

        //Also update our internal compliance state.
        checkIfPasswordExpired();
    }
    
    /**
     * Compliance is reported on the stored PASSWORD_EXPIRATION setting, or on a default with value
     * "0" when none is stored, by marking its current state succeeded or failed.
     */
    private void markPwdCompliance(boolean yes){
        DmSetting defaultDm = DmSetting.defaultPolicy(URI, SettingsDirectory.PASSWORD_EXPIRATION, "0");//User didn't attempt to set pwd
        DmSetting expirationPolicy = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, SettingsDirectory.PASSWORD_EXPIRATION, defaultDm);

        if(yes){
            expirationPolicy.markCurrentStateSuccess(mDmSettingsUtil, mState.deviceConnectionService);
        }else{
            expirationPolicy.markCurrentStateFailed(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }
    
    /**
     * The expiration value is in days. An empty value or "0" means no expiry, so only sufficiency
     * decides compliance. Otherwise expiry is the last change time plus days times 86400000 ms;
     * for example "30" days with last change 1000000000000 gives 1002592000000. Fractional days
     * parse through Double, so "0.5" adds 43200000 ms.
     */
    private void checkIfPasswordExpired() {

        long expirationTime = 0;
        DmSetting defaultDm = DmSetting.defaultPolicy(URI, SettingsDirectory.PASSWORD_EXPIRATION, "0");//User didn't attempt to set pwd
        DmSetting expirationPolicy = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, SettingsDirectory.PASSWORD_EXPIRATION, defaultDm);
        //First make sure that our policy is fine
        if (expirationPolicy.value.trim().length() == 0 || expirationPolicy.value.equals("0")) {
            //No expiration time set, if users pwd is fine, we can leave it be else we need to enforce the change.
            Debug3LM.spew(TAG, "No expiry policy, checking sufficiency");

            //Force an expiry because pwd is not sufficient and the corresponding settings will bring up the change pwds dialog.
            if (checkPwdSufficient() == false) {
                Debug3LM.spew(TAG, "Password needs change");
                markPwdCompliance(false);
            } else {
                markPwdCompliance(true);
            }
            return;
        }

        //Now check if pwd has changed for more than expiration period
        defaultDm = DmSetting.status(URI, SettingsDirectory.LAST_PWD_CHANGE, "0", 0);
        DmSetting lastPwdChange = mDmSettingsUtil.retrieve(mState.deviceConnectionService, URI, SettingsDirectory.LAST_PWD_CHANGE, defaultDm);

        try {
            //Parse the time from setting, if it has a issue.
            double expirationPeriod = Double.parseDouble(expirationPolicy.value) * 24 * 60 * 60 * 1000;

            long initialTime = Long.parseLong(lastPwdChange.value);
            expirationTime = initialTime + ((long) expirationPeriod);
        } catch (NumberFormatException e) {
            // A value that does not parse leaves the compliance state as it was and posts no
            // notification.
            Debug3LM.error(TAG, "Error parsing:" + expirationPolicy.value + " or " + lastPwdChange.value, e);
            return;
        }

        if (System.currentTimeMillis() >= expirationTime) {
            //Pwd has expired, change it
            //Notify the user about password requirement changes
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(mState.appContext, DeviceAdministrationChangesReceiver.class));
            // Uses the expired text instead of the policy text, under the same notification id so
            // it replaces any earlier prompt.
            notifyPasswordChange(R.string.password_change_title, R.string.password_expired_text);

            markPwdCompliance(false);
        } else {
            //Pwd has not expired, but if the pwd is not sufficient, then we need to ask the user to change
            if (checkPwdSufficient() == false) {
                markPwdCompliance(false);
            }else{
                markPwdCompliance(true);
            }
            return;
        }
    }

    /**
     * Only the value "1" wipes. The success mark and checkin come before doWipeData because the
     * wipe resets the device, so later steps in this method may not run.
     */
    private void wipeAllData(DmSetting policy) {
        if (!policy.isExecuted()) {
            if (policy.isValidValue() && policy.value.equals("1")) {
                //Mark the policy executed before the wipe starts.
                policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
                DeviceConnectionService.forceCheckin(mState.deviceConnectionService);
                Debug3LM.spew(TAG, "\nInitiating device wipe on IT admin request");
                doWipeData(mState.appContext);
            }

            //Mark this as executed
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * Tries the Mot manager wipe first and returns if it was called. Otherwise the sd_encryption
     * secure setting is reset to 0, then external storage handling depends on the SDK level before
     * the platform wipe.
     */
    private static void doWipeData(final Context context) {

        MotDevicePolicyManager motDpm = MotDevicePolicyManager.create(context, null);
        if (null != motDpm) {
            try {
                motDpm.wipeData(true, false, true);
                return;
            } catch (NoSuchMethodException e) {
                /*Ignore it */
            }

        }

        DeviceManager3LM api = DeviceManager3LM.getInstance();
        if (null != api) {

            // Reset the sd external encryption setting before the wipe.
            try {
                api.putSettingsSecureInt("sd_encryption", 0);
            } catch (NoSuchMethodException e) {
                Debug3LM.error(TAG, e);
            }
        }


        DevicePolicyManager lDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int deleteSdCard = 0;
        int sdkVersion = Build.VERSION.SDK_INT;
        // SDK 8 handles the card through the MountService extension: unmounted storage is
        // formatted before the wipe, while mounted storage must first be unmounted, so the wipe is
        // deferred to FormatReceiver. Any other storage state falls through to a plain wipe.
        if (sdkVersion == 8) {

            // Unmount (and format) the SDCARD before wipeData().

            MountService ms = MountService.getInstance();
            if (null == ms) {
                lDpm.wipeData(deleteSdCard);
                return;
            }

            String extMountPath = Environment.getExternalStorageDirectory().toString();
            String extMountState = Environment.getExternalStorageState();
            if (Environment.MEDIA_UNMOUNTED.equals(extMountState)) {
                try {
                    ms.formatVolume(extMountPath);
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG, e);
                }
            } else if (Environment.MEDIA_MOUNTED.equals(extMountState)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
                filter.addDataScheme("file");

                BroadcastReceiver receiver = new FormatReceiver();
                // Registered before the unmount call so the ACTION_MEDIA_UNMOUNTED broadcast for
                // this volume cannot be missed; the filter needs the file scheme because media
                // broadcasts carry a file URI.
                context.registerReceiver(receiver, filter);

                try {
                    ms.unmountVolume(extMountPath, true);
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG, e);
                }
                // Returning here leaves the format and wipe to FormatReceiver once the unmount
                // broadcast arrives.
                return;
            }
        } else if (sdkVersion >= 9) {
            String extMountState = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(extMountState)) {

                // External storage is wiped through the flag only when mounted and on SDK below 11
                // or 14 and up; on 11 to 13, or when unmounted, deleteSdCard stays 0.
                if ((sdkVersion < 11) || (sdkVersion >= 14)) {
                    deleteSdCard = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
                }

                // Below SDK 11 a deleteSdCard(String) method is also looked up and invoked by
                // reflection with a null argument; every reflection failure is ignored so the wipe
                // below still runs.
                if (sdkVersion < 11) {

                    try {
                        @SuppressWarnings("rawtypes")
                        Class c = Class.forName("android.app.admin.DevicePolicyManager");
                        Object arglist[] = new Object[1];
                        Method deleteSdCard1 = c.getMethod("deleteSdCard", String.class);

                        if (deleteSdCard1 != null) {
                            arglist[0] = null;
                            deleteSdCard1.invoke(lDpm, arglist);
                        }

                    } catch (SecurityException e) {

                    } catch (ClassNotFoundException e) {

                    } catch (NoSuchMethodException e) {

                    } catch (IllegalArgumentException e) {

                    } catch (IllegalAccessException e) {

                    } catch (InvocationTargetException e) {

                    }
                }
            }
        }

        // Proceed with the call to wipeData()

        lDpm.wipeData(deleteSdCard);
    }

    /**
     * The value is a comma-separated package list, split without trimming, so "com.a, com.b"
     * yields " com.b". Each package has its user data cleared and its keystore entry deleted. The
     * result starts from the existing policy result and adds packages whose keystore delete
     * returned true; for result "x" and a delete succeeding only for com.a, the stored result is
     * "x,com.a".
     */
    private void selectiveWipeData(DmSetting policy) {
        if (!policy.isExecuted()) {
            if (policy.isValidValue()) {
                String packageNames[] = policy.value.split(",");
                List<String> processedPackages = new ArrayList<String>();
                processedPackages.add(policy.result);
                KeyStore ks;
                for (String i : packageNames) {
                    DeviceManager3LM api = DeviceManager3LM.getInstance();
                    if (null != api) {
                        try {
                            api.clearApplicationUserData(i);
                        } catch (NoSuchMethodException e) {
                            Debug3LM.error(TAG, e);
                        }
                    }

                    ks = KeyStore.getInstance();
                    if (null != ks) {
                        try {
                            if (ks.delete(i)) {
                                processedPackages.add(i);
                            }
                        } catch (NoSuchMethodException ex) {
                            Debug3LM.error(TAG, ex);
                        }
                    }
                }

                policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService, StringUtils.join(processedPackages, ','));

                DeviceConnectionService.forceCheckin(mState.deviceConnectionService);
            }

            //Mark this as executed
            policy.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
     * context. FLAG_NO_CLEAR keeps the prompt until code cancels it by id, as onPasswordChanged
     * and onDisabled do.
     */
    private void notify(int id, String tickerText, String title, String text, Intent intent) {

        final int icon = R.drawable.logo_notification;

        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mState.appContext, 0, intent, 0);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(mState.appContext, title, text, pendingIntent);
        mNotificationManager.notify(id, notification);
        Debug3LM.spew(TAG, "Notifying user of pwd change requirement");

    }

    /**
     * Static so the receivers can show toasts without a component instance.
     */
    private static void showToast(Context context, CharSequence msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Only ACTION_PASSWORD_CHANGED is acted on; it records the change time that
     * checkIfPasswordExpired uses as the start of the expiry period. onPasswordChanged sends that
     * intent to DeviceConnectionService.launchService with COMPONENT_NAME.
     */
    @Override
    public void processIntent(Intent intent) {
        Debug3LM.spew(TAG, "Received intent to process:" + intent);
        if (intent.getAction().equals(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED)) {
            setLastPwdChangedTime();
        }
    }

    /**
     * One-shot receiver for the SDK 8 wipe path. It unregisters first so a later unmount broadcast
     * cannot repeat the wipe, formats the external volume, then wipes with flags 0 because the
     * card has already been formatted. With no MountService instance, only the unregister happens.
     */
    private static class FormatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);

            // Format the volume
            MountService ms = MountService.getInstance();
            if (null != ms) {

                try {
                    ms.formatVolume(Environment.getExternalStorageDirectory().toString());
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG, e);
                }
                DevicePolicyManager lDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                int deleteSdCard = 0;
                lDpm.wipeData(deleteSdCard);
            }
        }
    }

    /**
     * Re-checks expiry each day so a password that expires with no password event is still caught,
     * then refreshes device properties.
     */
    @Override
    public void dailyHousekeepingCall() {
        checkIfPasswordExpired();
        ProvisionDevice.getDeviceProperties(mState.deviceConnectionService);
    }

    /**
     * The admin component named in every DevicePolicyManager call of this class; the system
     * invokes these callbacks with a receiver context, so they call the static helpers rather than
     * a component instance.
     */
    public static class DeviceAdministrationChangesReceiver extends DeviceAdminReceiver {

        //Called when the app becomes an active device admin.
        @Override
        public void onEnabled(Context context, Intent intent) {
          DeviceAdminComponent.setEnabled(context);
        }

        /**
         * The returned text is shown to the user as a warning before the admin is disabled.
         */
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            return context.getString(R.string.admin_disabled_txt);
        }

        /**
         * Uses setDisabled with false because the system is already removing this admin, so only
         * the provisioning teardown runs and removeActiveAdmin is not called.
         */
        @Override
        public void onDisabled(Context context, Intent intent) {
            DeviceAdminComponent.showToast(context, context.getString(R.string.admin_disabled_toast));

            //Clear the password notification
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(SettingsDirectory.PASSWORD_NOTIFICATION_ID);

            //Mark the device as not provisioned.
            DeviceAdminComponent.setDisabled(context, false);

        }

        /**
         * The intent is forwarded so the component records the change time, and the now-outdated
         * password prompt is removed.
         */
        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            DeviceConnectionService.launchService(context, DeviceAdminComponent.COMPONENT_NAME, intent);

            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //Since user has set a new password, we need to clear the notification
            mNotificationManager.cancel(SettingsDirectory.PASSWORD_NOTIFICATION_ID);
        }

        /**
         * Reads the MAX_FAILED_PW setting, where the default "0" means unlimited. When the current
         * failed count reaches the limit the device is wiped; for a limit of 5 the fifth failure
         * gives 5 >= 5 and wipes. A non-numeric value is logged and no wipe occurs.
         */
        @Override
        public void onPasswordFailed(Context context, Intent intent) {
            DevicePolicyManager lDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            DmSetting maxIllegalAttempt;
            DmSettingsUtil dmUtil = new DmSettingsUtil();
            maxIllegalAttempt = DmSetting.status(URI, SettingsDirectory.MAX_FAILED_PW, "0", 0);//Unlimited by default
            maxIllegalAttempt = dmUtil.retrieve(context, URI, SettingsDirectory.MAX_FAILED_PW, maxIllegalAttempt);
            try {
                int maxIllAttemps = Integer.parseInt(maxIllegalAttempt.value);

                if (maxIllAttemps > 0) {
                    if (lDpm.getCurrentFailedPasswordAttempts() >= maxIllAttemps) {
                        // The application context is passed because the SDK 8 path registers
                        // FormatReceiver, and a receiver's own context cannot register receivers.
                        doWipeData(context.getApplicationContext());
                    }
                }
            } catch (NumberFormatException e) {
              Debug3LM.error(TAG, e);
            }
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
            // do nothing
        }
    }

    /**
     * After this package is replaced, the managed receivers are switched on again only if the app
     * is still a valid, active device admin. The package check is a substring match on the intent
     * data string.
     */
    public static class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After an upgrade of this package, re-enable the DM components if we are still a device admin.
            if (intent.getDataString().contains("com.braroria.dm")) {

                ComponentName adminName = new ComponentName(context, DeviceAdministrationChangesReceiver.class);
                DeviceAdminInfo adminInfo = findAdmin(context, adminName);
                DevicePolicyManager lDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                // A null admin info, from failed resolution or parsing, is treated the same as an
                // inactive admin.
                if (null == adminInfo || !lDpm.isAdminActive(adminName)) {
                    //I am not an admin
                    Debug3LM.spew(TAG, "Received upgrade intent but we are not an admin");
                } else {
                    Debug3LM.spew(TAG, "Received upgrade intent and we are an admin");
                    DeviceAdminComponent.setEnabled(context);
                }
            }
        }

        //Returns admin info only if the component resolves to a device admin receiver
        public DeviceAdminInfo findAdmin(Context ctx, ComponentName componentName) {
            // The first resolved receiver is parsed into DeviceAdminInfo; XML or IO errors are
            // printed and give null, as does resolving no receivers.
            DeviceAdminInfo info = null;
            final Intent intent2 = new Intent();
            intent2.setComponent(componentName);
            final List<ResolveInfo> infos = ctx.getPackageManager().queryBroadcastReceivers(intent2, PackageManager.GET_META_DATA);

            if ((infos != null) && (infos.size() > 0)) {
                try {
                    info = new DeviceAdminInfo(ctx, infos.get(0));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }
    }
}
