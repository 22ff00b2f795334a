/*
 * Runs the device-management core as a sticky Android service. onCreate builds one shared
 * DeviceManagerComponentState, a ComponentManager and a fixed set of components. onStartCommand
 * then dispatches each start intent by its extras to authentication, shutdown, unprovisioning, or
 * initialization and component updates. The static launch helpers and nested receivers turn
 * alarms, boot, connectivity changes, credential unlock and authentication requests into start
 * intents, so most work passes through onStartCommand. initFromScratch and tearDownCompletely are
 * guarded by mServiceIsUp, and the keystore upgrade depends on calling them in that order around a
 * key reload.
 */
package com.braroria.dm.dcs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.braroria.api.ITransportService;
import com.braroria.dm.ApkAdministration;
import com.braroria.dm.BtAndCameraAdministration;
import com.braroria.dm.CredentialsUnlockActivity;
import com.braroria.dm.DeviceAdminComponent;
import com.braroria.dm.EncryptionPolicy;
import com.braroria.dm.KeyManager3LM;
import com.braroria.dm.LocationAdministration;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.ComponentManager;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.HardwareComponent;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.SystemProperties;
import com.braroria.dm.touchdown.TouchDownComponent;
import com.braroria.dm.vpn.VpnProxyService;
import com.braroria.transport.DebugState;

public class DeviceConnectionService
extends Service
{

    public final static String TAG = DeviceConnectionService.class.getSimpleName();

    /**
     * Keepalive period: 5 * 60 * 1000 = 300,000 ms, also the lower bound when the router
     * connection asks for a different timeout.
     */
    private final static long ALARM_TIME_PERIOD = 5 * 60 * 1000;
    /**
     * Housekeeping period: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static long HOURS_24_MS = 24 * 60 * 60 * 1000;

    /**
     * Extra keys carried on start intents; onStartCommand checks for their presence, not their
     * values, except where a request or credentials are read back.
     */
    public static String COMPONENT_INTENT = "android.dcs.3LM_COMPONENT_INTENT";
    public static String COMPONENT_NAME = "android.dcs.3LM_COMPONENT_NAME";
    public static String DCS_SHUTDOWN = "android.dcs.3LM_SHUTDOWN";
    public static String DCS_UNPROVISION = "android.dcs.3LM_UNPROVISION";
    public static String DCS_KEEPALIVE = "android.dcs.3LM_KEEPALIVE";
    public static String DCS_KEEPALIVE_WAKELOCK = "android.dcs.3LM_KEEPALIVE_WAKELOCK";
    public static String FORCE_CHECKIN = "android.dcs.3LM_FORCE_CHECKIN";
    public static String DCS_AUTHREQUEST = "android.dcs.3LM_AUTHREQUEST";
    public static String DCS_USERNAME = "android.dcs.3LM_USERNAME";
    public static String DCS_PASSWORD = "android.dcs.3LM_PASSWORD";
    public static String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";

    /**
     * Platform singleton shared by the service and the static receivers; many of its calls declare
     * NoSuchMethodException when the platform lacks the API.
     */
    private static DeviceManager3LM sService = DeviceManager3LM.getInstance();

    /**
     * Handed to any binder whose action is not the ITransportService name, giving in-process
     * callers the service instance through getService.
     */
    private final IBinder mBinder = new serviceBinder();
    /**
     * True between initFromScratch and tearDownCompletely; both check it, so repeated calls do
     * nothing.
     */
    private boolean mServiceIsUp = false;
    /**
     * Broadcast alarm aimed at SettingsChangedReceiver; created in setAlarmTrigger and reused when
     * the keepalive alarm is rescheduled.
     */
    private PendingIntent mPendingIntent = null;
    /**
     * Also marks that both alarms are scheduled, so setAlarmTrigger only sets them once per
     * service instance.
     */
    private PendingIntent mHouseKeepingPendingIntent = null;
    private AlarmManager mAlarmManager;
    private ApplicationTransportService mTransportService;
    /**
     * Volatile so other threads see the instance stored by initFromScratch without locking.
     */
    volatile public DmSettingsSyncService syncService;
    volatile public VpnProxyService vpnProxy;
    volatile ComponentManager componentManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        Debug3LM.spew(TAG, "Bound DeviceConnectionService", intent);
        // Third-party applications bind with the ITransportService action and get a
        // per-application binder; every other bind gets mBinder.
        if (ITransportService.class.getName().equals(intent.getAction())) {
            // Same monitor as the synchronized init and teardown methods, so a bind never sees
            // mTransportService while they are running.
            synchronized (this) {
                if (mTransportService == null) {
                    Debug3LM.error(TAG, "Denying connection to application since the DM isn't started yet", null);
                    // Starts the service so a later bind can succeed; this bind is refused by
                    // returning null.
                    launchService(this);
                    return null;
                } else {
                    Debug3LM.spew(TAG, "Registering 3rd party application", intent);
                    return mTransportService.registerApplication(mState, intent);
                }
            }
        }
        return mBinder;
    }

    public DmSettingsSyncService getSettingSync() {
        return syncService;
    }

    public VpnProxyService getVpnProxy() {
        return vpnProxy;
    }

    public class serviceBinder extends Binder {
        public DeviceConnectionService getService()
        {
            return DeviceConnectionService.this;
        }
    }

    /**
     * Replaced on every initFromScratch and torn down, but not cleared, by tearDownCompletely; the
     * unprovision path still reads it after teardown.
     */
    private DeviceManagerComponentState mState;

    /**
     * Builds the state first, then the ComponentManager on that state, then registers components;
     * syncService and vpnProxy are also kept in fields so other code can reach them directly.
     */
    private synchronized void initFromScratch() {
        if (!mServiceIsUp) {
            try {
                // Probe call whose NoSuchMethodException is swallowed, so a platform without it
                // still initializes.
                sService.getVersion();
            } catch (NoSuchMethodException nsme) {
                // Expected.
            }
            // Set before the first spew so logging has a context.
            Debug3LM.setContext(this);
            Debug3LM.spew(TAG, "Creating DeviceConnectionService");
            mState = new DeviceManagerComponentState(this);
            componentManager = new ComponentManager(mState);
            mTransportService = new ApplicationTransportService();

            Debug3LM.spew(TAG, "Creating settings component");
            syncService = new DmSettingsSyncService();
            Debug3LM.spew(TAG, "Creating vpn component");
            vpnProxy = new VpnProxyService();
            componentManager.addComponent(syncService, null);
            componentManager.addComponent(vpnProxy, null);

            componentManager.addComponent(new ApkAdministration(), "ApkAdministration");
            componentManager.addComponent(new DeviceAdminComponent(), "PwdAndWipeAdministration");
            componentManager.addComponent(new LocationAdministration(), "LocationAdministration");
            componentManager.addComponent(new BtAndCameraAdministration(), "BtAndCameraAdministration");
            // The only component given the application context at construction.
            componentManager.addComponent(new EncryptionPolicy(getApplicationContext()), "EncryptionPolicy");
            componentManager.addComponent(new TouchDownComponent(), "TouchDownComponent");
            componentManager.addComponent(new HardwareComponent(), null);

            mServiceIsUp = true;
        }
    }

    /**
     * Components are stopped before the shared state they use is torn down.
     */
    private synchronized void tearDownCompletely() {
        if (mServiceIsUp) {
            Debug3LM.spew(TAG, "Tearing down DeviceConnectionService");
            componentManager.stop();

            if (mState != null) {
                mState.teardown();
            }
            mServiceIsUp = false;
        }
    }

    @Override
    public void onCreate() {
        // Fetched before initFromScratch because setAlarmTrigger and the keepalive branch both
        // need it on the first start.
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        initFromScratch();
    }

    @Override
    public void onDestroy() {
        tearDownCompletely();
    }

    @Override
    public int onStartCommand(Intent recvIntent, int flags, int startId) {
        Context context;

        // Same probe as in initFromScratch, run on every start command.
        try {
            sService.getVersion();
        } catch (NoSuchMethodException nsme) {
            // Expected.
        }

        Debug3LM.spew(TAG, "Starting DeviceConnectionService", recvIntent);

        // Periodic alarms are only scheduled once the device has left the
        // unprovisioned state.
        SettingsDirectory sd = SettingsDirectory.getInstance();
        if (sd.getProvisionState(getApplicationContext()) != 0) {
            // Safe to call on every start: it returns early once the housekeeping alarm exists.
            setAlarmTrigger();
        }

        // Check for explicit enabling of packet debugging.
        maybeEnablePacketDebugging();

        if (mServiceIsUp) {
            if (mState != null) {
                if (mState.keyManager != null) {
                    // The upgrade runs only when the key manager is not yet secure, the regular
                    // keystore test passes and the provision state is 2; otherwise the running
                    // components are left as they are.
                    if (!mState.keyManager.isSecureAlready() &&
                            mState.keyManager.testRegularKeyStore()) {
                        if (sd.getProvisionState(getApplicationContext()) == 2) {
                            // Upgrade the keystore: tear everything down,
                            // reload the key stores, then re-initialize.
                            tearDownCompletely();
                            KeyManager3LM.reloadKeyStores();
                            initFromScratch();
                        }
                    }
                }
            }
        }

        // NOTE: this may happen... The incoming intent may be null.
        // there may also be no content associated with the intent.
        // to protect from corruption and to be able to call this
        // at boot up without content create an intent and carry on.
        if (recvIntent == null) {
            // A sticky service restarted by the system after being killed receives a null intent,
            // and this substitute carries no extras, so it falls through to the initialize branch.
            context = getApplicationContext();
            recvIntent = new Intent(context, DeviceConnectionService.class);
        }

        // At this point we should send this to components. The
        // components may decide to do things or ignore things.
        // Before we send it out we should handle the keep alive
        // intent.

        if (recvIntent.getStringExtra(DCS_AUTHREQUEST) != null) {
            String request = recvIntent.getStringExtra(DCS_AUTHREQUEST);
            String user = recvIntent.getStringExtra(DCS_USERNAME);
            String password = recvIntent.getStringExtra(DCS_PASSWORD);
            // A missing syncService counts as a failed login, so the platform still gets a "0"
            // answer.
            if (syncService != null && syncService.authenticateOnServer(user, password)) {
                Debug3LM.spew(TAG, "Successful authentication.");
                try {
                    // The answer is tied to the request by passing back the full request string
                    // received from AuthenticationRequestReceiver.
                    sService.setAuthenticationResponse(request, "1");
                } catch (NoSuchMethodException nsme) {
                    Debug3LM.spew(TAG, "No authentication API support.");
                }
            } else {
                Debug3LM.spew(TAG, "Failed to authenticate user.");
                try {
                    sService.setAuthenticationResponse(request, "0");
                } catch (NoSuchMethodException nsme) {
                    Debug3LM.spew(TAG, "No authentication API support.");
                }
            }
        } else if(recvIntent.getStringExtra(DCS_SHUTDOWN) != null) {
            // Tears down before stopSelf so components stop even if the system delays destroying
            // the service.
            tearDownCompletely();
            stopSelf();
        } else if (recvIntent.getStringExtra(DCS_UNPROVISION) != null) {
            // Check in once more, then remove the alarms, the running state,
            // the database, the keystore and the receivers.
            syncService.lastCheckin();
            unsetAlarmTrigger();
            tearDownCompletely();
            stopSelf();
            if (!mState.deviceConnectionService.deleteDatabase("device_settings.db") ) {
                Debug3LM.warn(TAG, "Unable to delete database: device_settings.db");
            } else {
                Debug3LM.spew(TAG, "Deleted database");
            }
            KeyManager3LM.getInstance(mState.appContext).nuke();
            Debug3LM.spew(TAG, "Deleted keystore");
            PackageManager pm = mState.deviceConnectionService.getPackageManager();
            // Each receiver goes back to its manifest default state; DONT_KILL_APP keeps the
            // process alive while the rest of this sequence runs.
            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    DeviceConnectionService.AuthenticationRequestReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    DeviceConnectionService.ConnectivityReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    ApkAdministration.PackageReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    CredStoreUnlockedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    CredentialsUnlockActivity.UserPresentReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    BtAndCameraAdministration.BtReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );

            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    DeviceAdminComponent.UpgradeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
            );


            // Reset last and with flags 0, which lets the platform kill the app on this change;
            // any step placed after it might not run.
            pm.setComponentEnabledSetting(new ComponentName(mState.deviceConnectionService,
                    DeviceConnectionService.BootCompletedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    0
            );
            Debug3LM.spew(TAG, "Self destructing...");
        } else if (mState.initialize(recvIntent)) {
            if (recvIntent.getStringExtra(FORCE_CHECKIN) != null) {
                // Force settings sync
                syncService.checkin(false);
            }

            // Called on every accepted start intent, not just the first.
            componentManager.start();
            if (recvIntent.hasExtra(DCS_KEEPALIVE)) {
                // Period is the larger of 300,000 ms and the router's keepalive timeout; a 600,000
                // ms timeout gives a 10-minute alarm, a 60,000 ms timeout keeps 5 minutes.
                long latestAlarmPeriod = ALARM_TIME_PERIOD;

                if (mState != null && mState.routerConnection != null)
                    latestAlarmPeriod = Math.max(latestAlarmPeriod,
                                                 mState.routerConnection.keepaliveTimeout());

                // Uses the same PendingIntent as setAlarmTrigger, so AlarmManager replaces the
                // earlier repeating alarm rather than adding a second one.
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + latestAlarmPeriod, latestAlarmPeriod,
                        mPendingIntent);

                Debug3LM.spew(TAG, "Updated wake up alarm %d", latestAlarmPeriod);
            }
            // Only intents naming a component are forwarded; the daily housekeeping alarm names
            // "*".
            if (recvIntent.getStringExtra(COMPONENT_NAME) != null) {
                Debug3LM.spew(TAG, "Going to send intent to component manager: " + recvIntent);
                componentManager.update(recvIntent);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    /**
     * Schedules two repeating RTC_WAKEUP alarms: a 5-minute broadcast that leads back here as a
     * keepalive start, and a daily service start carrying COMPONENT_NAME "*". Both use request
     * code 0, but one is a broadcast and one a service PendingIntent, so they stay distinct.
     */
    private void setAlarmTrigger() {
        if (mHouseKeepingPendingIntent == null) {
            Intent intent = new Intent(this, SettingsChangedReceiver.class);
            mPendingIntent = PendingIntent.getBroadcast(this, 0,
                    intent, 0
            );

            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + ALARM_TIME_PERIOD,
                    ALARM_TIME_PERIOD,
                    mPendingIntent);

            Debug3LM.spew(TAG, "Setting wake up alarm %d", ALARM_TIME_PERIOD);

            Intent houseKeepingIntent = new Intent(this, DeviceConnectionService.class);
            houseKeepingIntent.putExtra(COMPONENT_NAME, "*");
            mHouseKeepingPendingIntent = PendingIntent.getService(this, 0, houseKeepingIntent, 0);

            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + HOURS_24_MS,
                    HOURS_24_MS,
                    mHouseKeepingPendingIntent);

            Debug3LM.spew(TAG, "Setting housekeeping alarm %d", HOURS_24_MS);

        }

    }

    /**
     * Cancels both alarms by their stored PendingIntents; used during unprovisioning before
     * teardown.
     */
    private void unsetAlarmTrigger() {
        Debug3LM.spew(TAG, "Removing alarms");
        mAlarmManager.cancel(mPendingIntent);
        mAlarmManager.cancel(mHouseKeepingPendingIntent);

    }

    static public void launchService(Context context) {
        context.startService(new Intent(context, DeviceConnectionService.class));
    }

    /**
     * Starts the service with a caller-built intent, so the extras the caller set pick the
     * onStartCommand branch.
     */
    static public void launchService(Context context, Intent intent) {
        context.startService(intent);
    }

    /**
     * Sends the same plain start as launchService(context); the plain intent falls through to
     * initialization.
     */
    static public void relaunchService(Context context) {
        context.startService(new Intent(context, DeviceConnectionService.class));
    }

    /**
     * Wraps the component's own intent under COMPONENT_INTENT, so the component manager gets both
     * the name and the intent through a single start command.
     */
    static public void launchService(Context context, String componentName, Intent intent) {
        Intent launchIntent = new Intent(context, DeviceConnectionService.class);
        launchIntent.putExtra(COMPONENT_NAME, componentName);
        launchIntent.putExtra(COMPONENT_INTENT, intent);
        Debug3LM.spew(TAG, "Launching DCS. Component Name %s intent %s", componentName, intent);
        context.startService(launchIntent);
    }

    /**
     * Shutdown, unprovision and forced check-in each send an extra with value "1"; only its
     * presence is tested.
     */
    static public void shutdownService(Context context) {
        Intent launchIntent = new Intent(context, DeviceConnectionService.class);
        launchIntent.putExtra(DCS_SHUTDOWN, "1");
        Debug3LM.spew(TAG, "Signalling DCS to shutdown...");
        context.startService(launchIntent);
    }

    static public void unprovisionService(Context context) {
        Intent launchIntent = new Intent(context, DeviceConnectionService.class);
        launchIntent.putExtra(DCS_UNPROVISION, "1");
        Debug3LM.spew(TAG, "Signalling DCS to unprovision...");
        context.startService(launchIntent);
    }

    static public void forceCheckin(Context context) {
        Intent launchIntent = new Intent(context, DeviceConnectionService.class);
        launchIntent.putExtra(FORCE_CHECKIN, "1");
        Debug3LM.spew(TAG, "Signalling DCS to force checkin...");
        context.startService(launchIntent);
    }

    /**
     * Delegates to the component manager without touching alarms or mServiceIsUp.
     */
    public void disable() {
        componentManager.disable();
    }

    /**
     * Target of the 5-minute broadcast alarm: restarts the service as a keepalive and holds the
     * CPU briefly so the start can begin before the device sleeps again.
     */
    static public class SettingsChangedReceiver extends BroadcastReceiver {
        private static PowerManager.WakeLock mWakeLock = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Debug3LM.spew(TAG, "Received wake up alarm");

            Intent alarmIntent = new Intent(context, DeviceConnectionService.class);
            // The value 0 does not matter; onStartCommand only calls hasExtra for DCS_KEEPALIVE.
            alarmIntent.putExtra(DCS_KEEPALIVE, 0);
            DeviceConnectionService.launchService(context, alarmIntent);

            // We wil acquire the wake lock for 2 seconds so we can do our work.
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                // A timed acquire releases itself after 2000 ms, so no explicit release is needed;
                // the static field just holds the latest lock.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DCS_KEEPALIVE_WAKELOCK);
                if(mWakeLock != null)
                    mWakeLock.acquire(2000);
            }

        }
    }

    /**
     * Credential storage unlock triggers a plain start, which re-runs initialization.
     */
    static public class CredStoreUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceConnectionService.launchService(context);
        }
    }

    // A BroadcastReceiver that receives changes to network interfaces (e.g., when
    // data comes over cellular or hw devices change.)

    static public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Intent launchIntent = new Intent(context, DeviceConnectionService.class);
                launchIntent.putExtra(ConnectivityManager.CONNECTIVITY_ACTION, intent);
                context.startService(launchIntent);
            } else if ( sService.getDmType() ==  DeviceManager3LM.DmType.KDDI_3LM &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {


                if (intent.getAction().equals(ACTION_VPN_CONNECTIVITY)) {
                    Intent intentVpn = new Intent();
                    intentVpn.putExtra(ACTION_VPN_CONNECTIVITY, true);
                    Intent launchIntent = new Intent(context, DeviceConnectionService.class);
                    launchIntent.putExtra(ConnectivityManager.CONNECTIVITY_ACTION, intentVpn);
                    context.startService(launchIntent);
                }
            }
        }
    }

    static public class BootCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug3LM.spew(TAG, "Received boot intent alarm");
            DeviceConnectionService.launchService(context);
        }
    }

    /**
     * Reads the pending request from the platform and passes it to the service, which verifies it
     * with the server and writes back the answer.
     */
    static public class AuthenticationRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager3LM dm3LM = DeviceManager3LM.getInstance();
            try {
                String request = dm3LM.getAuthenticationRequest();
                if (request != null) {
                    // Authentication request looks like: ID TYPE0 username password
                    String tokens[] = request.split(" ", 4);
                    if (tokens.length >= 4 && "TYPE0".equals(tokens[1])) {
                        // The password is never logged; only the id and username are.
                        Debug3LM.spew(TAG, "Received authentication request #" + tokens[0] + " for "
                                + tokens[2] + ":*");
                        Intent authIntent = new Intent(context, DeviceConnectionService.class);
                        authIntent.putExtra(DCS_AUTHREQUEST, request);
                        authIntent.putExtra(DCS_USERNAME, tokens[2]);
                        authIntent.putExtra(DCS_PASSWORD, tokens[3]);
                        DeviceConnectionService.launchService(context, authIntent);
                    } else {
                        Debug3LM.spew(TAG, "Invalid authentication request.");
                    }
                } else {
                    Debug3LM.spew(TAG, "Ignoring null auth request.");
                }
            } catch (NoSuchMethodException nsme) {
                Debug3LM.spew(TAG, "Recevived broadcast without auth API!");
            }
        }
    }

    /**
     * Reads the property on each call: 1 enables packet debugging; any other value, including the
     * default 0 when unset, disables it.
     */
    public static void maybeEnablePacketDebugging() {
        int getMode = SystemProperties.getInt("3lm.debug.packet", 0);
        boolean enabled = getMode == 1;

        if(enabled) {
            Debug3LM.spew(TAG, "Enabling packet debugging");
            DebugState.enable();
        } else {
            DebugState.disable();
        }
    }
}
