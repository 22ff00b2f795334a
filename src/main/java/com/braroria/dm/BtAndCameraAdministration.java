/*
 * Applies administrator policy for Bluetooth and the camera. setPolicies sends the BT_ENABLE and
 * CAMERA_ENABLE keys to changeBT and changeCamera. Each one pushes the new state through the
 * device manager held in the shared static state, posts or clears a status notification, and marks
 * the setting successful or not supported. initialize must run before any other call, because
 * every path reads mState. BtReceiver forwards "adapter turned on" broadcasts to the connection
 * service under this component's name, and processIntent rereads the stored BT setting and
 * switches the adapter off again if policy says disabled.
 */
package com.braroria.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.MotDevicePolicyManager;

import java.util.HashMap;
import java.util.Map;

public class BtAndCameraAdministration implements IDeviceManagerComponent
{
    public static final String COMPONENT_NAME = "BtAndCameraAdministration";

    private static final String TAG = BtAndCameraAdministration.class.getSimpleName();
    /**
     * Static, so the last state passed to initialize is shared by every instance and by the
     * adapter thread. It is null until initialize runs.
     */
    private static DeviceManagerComponentState mState;
    private DmSettingsUtil mDmSettingsUtil = null;
    /**
     * Default values keyed by setting name, filled by loadDefaultSettings.
     */
    private HashMap<String, String> mSettings;
    /**
     * Settings URI for this component: getURI returns it, and processIntent uses it to look up the
     * stored BT value.
     */
    private static final String URI = SettingsDirectory.URI_BT_CAMERA;

    public BtAndCameraAdministration() {
        mDmSettingsUtil = new DmSettingsUtil();
        mSettings = new HashMap<String, String>();
    }

    @Override
    public boolean initialize(DeviceManagerComponentState state)
    {
        // Stored first because setPolicies, processIntent and the notification helpers all
        // dereference mState.
        mState = state;
        return true;
    }

    @Override
    public void postInitialize() {

    }

    @Override
    public String getURI()
    {
        return URI;
    }

    @Override
    public void setPolicies(Map<String, DmSetting> newSettings) {


        // Keys other than the two handled below are ignored, so a map with neither key changes
        // nothing.
        for (String key : newSettings.keySet()) {

            DmSetting value = newSettings.get(key);

            if (key.equals(SettingsDirectory.BT_ENABLE)) {
                // The connection service is passed as the Context, so adapter and notification
                // work runs against that service.
                changeBT(mState.deviceConnectionService,  value);
            }

            if (key.equals(SettingsDirectory.CAMERA_ENABLE)) {
                changeCamera(mState.deviceConnectionService,  value);
            }

        }

    }

    @Override
    public void loadDefaultSettings() {
        // Both features default to enabled, stored as the string "1".
        mSettings.put(SettingsDirectory.BT_ENABLE, DefaultProperties.ENABLED);
        mSettings.put(SettingsDirectory.CAMERA_ENABLE, DefaultProperties.ENABLED);
    }

    @Override
    public void teardown()
    {
    }


    /**
     * Marks the setting successful after either branch. A device manager without
     * setBluetoothEnabled does not prevent that, because the exception is swallowed below.
     */
    private void changeBT(Context context, DmSetting setting) {
        boolean btState;
        // "0" disables BT, anything else enables it
        if (setting.value.equals("0")) {
            Debug3LM.spew(TAG, "BT disabled by IT admin");
            btState = false;

            // Disable the adapter implicitly
            {
                // Posted before the adapter thread starts, so the user is told even when the
                // adapter is already off and the thread returns early.
                notifyUser(SettingsDirectory.BT_ID,
                        mState.deviceConnectionService.getString(R.string.bluetooth_disabled),
                        mState.deviceConnectionService.getString(R.string.bluetooth_disabled));

                disableBtAdapter(context);
            }

        }
        else {
            Debug3LM.spew(TAG, "BT enabled by IT admin");
            btState = true;

            // Enabling cancels any disabled notice left by an earlier disable.
            clearNotification(SettingsDirectory.BT_ID);
        }

        try {
            // Runs right after the adapter thread is started, so this call and the adapter
            // shutdown happen at the same time.
            mState.deviceManager.setBluetoothEnabled(btState);
        }
        catch (NoSuchMethodException e) {}

        setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
    }

    private void disableBtAdapter(Context context) {

        // Runs on its own thread because the check below sleeps for a second. The caller returns
        // immediately.
        new Thread() {
            public void run() {
                // Gives this thread a Looper so Android APIs that expect one can be called here;
                // Looper.loop is not called.
                Looper.prepare();

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                // No adapter on this device, so there is nothing to turn off.
                if (btAdapter == null)
                    return;

                // An adapter that is already off or turning off needs nothing, and no second
                // notification is posted.
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF
                ||  btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
                    return;

                Debug3LM.spew(TAG, "BT is on - turning it off");

                // Disable it
                try {
                    btAdapter.disable();
                }
                catch (SecurityException e) {
                    // Disabling may not be permitted; ignore
                }

                try {
                    // Waits one second for the adapter to leave the on state before checking
                    // whether the disable took effect.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}

                // Notify the user once the adapter is going down
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF
                ||  btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    notifyUser(SettingsDirectory.BT_ID,
                        mState.deviceConnectionService.getString(R.string.bluetooth_disabled),
                        mState.deviceConnectionService.getString(R.string.bluetooth_disabled));
                }

            }

        }.start();

    }

    /**
     * Handles adapter state broadcasts. Only a change to the on state is forwarded to the
     * connection service, tagged with this component's name.
     */
    public static class BtReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to off, so such an intent is ignored.
                int newBtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (BluetoothAdapter.STATE_ON == newBtState) {
                    DeviceConnectionService.launchService(context, COMPONENT_NAME, intent);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void changeCamera(Context context, DmSetting setting) {

        // Only the exact string "1" enables the camera. Unlike changeBT, "0" and any other value
        // disable it.
        boolean newState = setting.value.equals(DefaultProperties.ENABLED) ? true : false;

        Debug3LM.spew(TAG, "Setting camera state: " + newState);

        // Ask the phone if it supports the api
        int version=0;
        // version stays 0 when getVersion is unavailable, which skips the first branch below.
        try {
            version = mState.deviceManager.getVersion();
        } catch (NoSuchMethodException e) {
            Debug3LM.error(TAG,"Unable to connect to DeviceManager3LMService", e);
        }

        // If the Motorola camera policy exists, use it
        if (version > 2000 && Build.VERSION.SDK_INT < 11) {
            MotDevicePolicyManager motdpm =
                MotDevicePolicyManager.create(context,null);
            // If create returns null, or setAllowPolicies is missing, control falls through to
            // markNotSupported.
            if ( motdpm != null )
            {
                ComponentName who = new ComponentName(context,
                        DeviceAdminComponent.DeviceAdministrationChangesReceiver.class);
                try
                {
                    motdpm.setAllowPolicies(who,
                            2,
                            newState);

                    if (newState) clearNotification(SettingsDirectory.CAMERA_ID);
                    else
                    notifyUser(SettingsDirectory.CAMERA_ID,
                            mState.deviceConnectionService.getString(R.string.camera_disabled),
                            mState.deviceConnectionService.getString(R.string.camera_disabled));

                    setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
                    // Returning here keeps the success case from reaching markNotSupported below.
                    return;
                } catch (NoSuchMethodException e) {
                    Debug3LM.error(TAG,e);
                }
            }

            setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService,
                    DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
        }

        else if ( Build.VERSION.SDK_INT < 14 )
        {
            // Revoke or grant the camera permission
            try {
                // Grants or revokes the camera permission with newState. Unlike the other two
                // paths, this one posts or clears no notification.
                mState.deviceManager.setPackagePermission("android.permission.CAMERA", null, newState);
                setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
            } catch (NoSuchMethodException e) {
                Debug3LM.error(TAG,"Unable to connect to DeviceManager3LMService", e);
                setting.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService,
                        DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
            }
        }

        else {
            // Disable the camera through the device policy manager
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            ComponentName who = new ComponentName(context,
                    DeviceAdminComponent.DeviceAdministrationChangesReceiver.class);
            // Passes the inverse of newState. The platform throws SecurityException if this app is
            // not an active device admin.
            dpm.setCameraDisabled(who, !newState);

            if (newState) clearNotification(SettingsDirectory.CAMERA_ID);
            else
            notifyUser(SettingsDirectory.CAMERA_ID,
                    mState.deviceConnectionService.getString(R.string.camera_disabled),
                    mState.deviceConnectionService.getString(R.string.camera_disabled));

            setting.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
        }
    }

    @Override
    public void processIntent(Intent intent) {
        // Falls back to enabled when no BT value is stored, so with nothing stored the adapter is
        // left alone.
        DmSetting setting = mDmSettingsUtil.retrieve(mState.deviceConnectionService,
                URI,
                SettingsDirectory.BT_ENABLE,
                DmSetting.defaultPolicy(URI, SettingsDirectory.BT_ENABLE,
                    DefaultProperties.ENABLED));

        // Compares against "0", the same value changeBT treats as disabled.
        if (setting.value.equals(DefaultProperties.NOT_ENABLED)) {
            Debug3LM.spew(TAG, "BT disabled by IT admin - deactivating");

            // Disable the adapter implicitly
            {
                // Unlike changeBT, nothing is posted before the thread runs; a notice appears only
                // if the thread actually turns the adapter off.
                disableBtAdapter(mState.deviceConnectionService);
            }
        }

    }


    @Override
    public void dailyHousekeepingCall() {

    }

    /**
     * Reusing an id replaces the earlier notice, so each feature shows at most one entry. The body
     * text comes from the stored custom_notification setting, which is empty by default.
     */
    private void notifyUser(int id, String tickerText, String title) {

        // set up notification
        int icon = R.drawable.logo_notification;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // dismiss the notification when it is clicked
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(mState.deviceConnectionService, DeviceStatusActivity.class);
        // Request code 0 and flags 0 make every call share the same PendingIntent for
        // DeviceStatusActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(mState.deviceConnectionService, 0, notificationIntent, 0);


        DmSetting notificationText = mDmSettingsUtil.retrieve(
                mState.deviceConnectionService,
                SettingsDirectory.URI_APK_ADMIN,
                "custom_notification",
                DmSetting.defaultPolicy(SettingsDirectory.URI_APK_ADMIN,
                                        "custom_notification",
                                        ""));

        // Callers pass the same string for ticker and title, so both show the disabled message.
        notification.setLatestEventInfo(mState.appContext, title, notificationText.value, contentIntent);

        ((NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    private void clearNotification(int id)
    {
        NotificationManager mgr = ((NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE));
        // Cancelling an id that has no posted notification has no effect, so enabling can call
        // this unconditionally.
        mgr.cancel(id);
    }
}
