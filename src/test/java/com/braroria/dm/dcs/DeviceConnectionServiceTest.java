package com.braroria.dm.dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IDeviceManager3LM;
import android.os.Looper;
import android.provider.Settings;

import com.braroria.dm.DeviceAdminComponent.DeviceAdministrationChangesReceiver;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.EncryptionPolicy;
import com.braroria.dm.KeyManager3LM;
import com.braroria.dm.ProvisionDevice;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.messagequeue.SecureDeviceConnection;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.dm.testing.StandInServers;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.dm.SettingState;
import com.braroria.rpc.dm.Setting;
import com.braroria.standin.EnterpriseStandIn;

import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connection service, settings sync and policy dispatch on a managed device (its OEM service asks for logins) provisioned against the
 * stand-ins: the connection service links to the router, checks in and hands the enterprise
 * server's policy (the data folder's "policy", written by each test) to its components. Each test
 * has stand-ins of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionServiceTest extends ManagedDeviceTest {
    private static final String USER = "alice@example.com";
    private static final String SYNC = SettingsDirectory.URI_SETTINGS_SYNC;
    private static final String CAMERA = SettingsDirectory.URI_BT_CAMERA + " camera_enable ";
    private static final long MINUTE = 60 * 1000;
    private static final long DAY = 24 * 60 * MINUTE;

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StandInServers servers;
    private EnterpriseStandIn enterprise;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceAdministrationChangesReceiver.class);
    private final DmSettingsUtil util = new DmSettingsUtil();
    private int device;
    private long syncTime;
    private DeviceConnectionService dcs;

    /** The user activated the device administrator and was provisioned, as a new user is. */
    @Before
    public void provisionedDevice() throws Exception {
        StandInServers.tlsV1();
        servers = new StandInServers(data.getRoot());
        servers.write("accounts", USER + " otp123 secret");
        enterprise = new EnterpriseStandIn(data.getRoot(), servers.router.port(), servers.provisioning::transportKey,
                Mon.NO_MONITORING_THREAD);
        SettingsDirectory.setCurrentWatermark(0);
        android.security.KeyStore.getInstance().reset();
        android.security.KeyStore.getInstance().password("secret-pw");
        shadowOf(dpm).setActiveAdmin(admin);
        new DeviceAdministrationChangesReceiver().onEnabled(app, new Intent());
        assertEquals(0, new ProvisionDevice(app, USER + "@127.0.0.1:" + servers.provisioning.port(), "otp123")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        SettingsDirectory.getInstance().setProvisionState(app, ProvisionDevice.PROVISION_ENTERPRISE);
        device = ((DeviceAddress) RoutingCertificateUtils.getRoutingAddressFromCertificate(
                KeyManager3LM.getInstance(app).getCertificate("key"))).deviceRoutingId;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncTime = intent.getLongExtra("sync_time", -1);
            }
        }, new IntentFilter("com.braroria.dm.intent.SETTINGS_CHANGED"));
    }

    @After
    public void stopDevice() {
        if (dcs != null) {
            dcs.onDestroy();
        }
    }

    /** The enterprise server's policy is these lines; the connection service starts. */
    private void start(String... policy) throws Exception {
        servers.write("policy", policy);
        dcs = AppHost.bindable(DeviceConnectionService.class);
        dcs.onStartCommand(null, 0, 1);
    }

    /** Hands the connection service what was started for it, as Android does. */
    private void pass() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            dcs.onStartCommand(intent, 0, 2);
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            pass();
        }
    }

    private String stored(String uri, String key) {
        DmSetting setting = util.retrieve(app, uri, key, null);
        return setting == null ? null : setting.value;
    }

    /** How the device found its storage encryption policy met, or null before the policy came. */
    private SettingState encryption() {
        DmSetting setting = util.retrieve(app, SettingsDirectory.URI_ENCRYPTION, "encrypt_flash", null);
        return setting == null ? null : setting.currentState;
    }

    /** The setting as the device last reported it to the enterprise server. */
    private Setting reported(String uri, String key) throws Exception {
        for (Setting setting : enterprise.reported(device)) {
            if (setting.uri.equals(uri) && setting.key.equals(key)) {
                return setting;
            }
        }
        return null;
    }

    /** The connection service's repeating alarm of this period, or null. */
    private ScheduledAlarm alarm(long period) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == period) {
                return alarm;
            }
        }
        return null;
    }

    private void network(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        new DeviceConnectionService.ConnectivityReceiver().onReceive(app,
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        pass();
    }

    /** The platform asks the app to check a login, as the firmware does; returns its answer. */
    private Object login(String request) throws Exception {
        IDeviceManager3LM.STATE.put("authenticationRequest", request);
        new DeviceConnectionService.AuthenticationRequestReceiver().onReceive(app, new Intent());
        pass();
        return IDeviceManager3LM.STATE.get("authenticationResponse " + request);
    }

    @Test(timeout = 30000)
    public void checksInThroughTheRouterAndIsTickledWhenThePolicyChanges() throws Exception {
        start(CAMERA + "0");
        waitFor(() -> dpm.getCameraDisabled(admin));
        // Once every component had the check-in's settings, the broadcast names their watermark.
        waitFor(() -> syncTime == SettingsDirectory.getCurrentWatermark());
        assertEquals(Long.toString(syncTime), stored(SYNC, SettingsDirectory.LAST_WATERMARK));

        servers.write("policy", CAMERA + "1");
        waitFor(() -> !dpm.getCameraDisabled(admin));
        // The check-in that the tickle started told the server how the first policy went.
        assertEquals(SettingState.SUCCESS, reported(SettingsDirectory.URI_BT_CAMERA, "camera_enable").executionState);
    }

    @Test(timeout = 30000)
    public void startCommandsAlarmsAndNetworkChanges() throws Exception {
        start(CAMERA + "0", SettingsDirectory.URI_ENCRYPTION + " encrypt_flash 1",
                SYNC + " fetch_tickle_on_device_connect 1", SYNC + " fetch_tickle_window_millis 0");
        // Applied, the encryption policy is not met yet.
        waitFor(() -> encryption() == SettingState.FAILURE);
        assertEquals("1", login("7 TYPE0 " + USER + " secret"));
        assertEquals("0", login("8 TYPE0 " + USER + " wrong"));

        // The encrypted card is mounted: the component intent reaches the encryption policy.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        Settings.Secure.putInt(app.getContentResolver(), "sd_encryption", 1);
        new EncryptionPolicy.EncryptionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        waitFor(() -> encryption() == SettingState.SUCCESS);

        // The daily housekeeping ends in a check-in; the keepalive alarm moves to the router's period.
        String synced = stored(SYNC, SettingsDirectory.LAST_SYNC_TIMESTAMP);
        alarm(DAY).operation.send();
        waitFor(() -> !synced.equals(stored(SYNC, SettingsDirectory.LAST_SYNC_TIMESTAMP)));
        alarm(5 * MINUTE).operation.send();
        waitFor(() -> alarm(10 * MINUTE) != null);

        // The policy changes while the network is gone; back on it, the device asks for the tickle it missed.
        network(NetworkInfo.State.DISCONNECTED);
        servers.write("policy", CAMERA + "1");
        Thread.sleep(1500);
        assertTrue(dpm.getCameraDisabled(admin));
        network(NetworkInfo.State.CONNECTED);
        waitFor(() -> !dpm.getCameraDisabled(admin));
    }

    @Test(timeout = 30000)
    public void pushModeChecksInThroughTheCheckinCallAndTakesThePushedSettings() throws Exception {
        start("com.example.App color red", SYNC + " device_sync_mode SettingsPush");
        waitFor(() -> "red".equals(stored("com.example.App", "color")) && syncTime != 0);
        // The device is off while the policy changes, so no tickle reaches it; it checks in when it is back.
        dcs.onDestroy();
        servers.write("policy", "com.example.App color blue", SYNC + " device_sync_mode SettingsPush");
        Thread.sleep(1500);
        SettingsDirectory.setCurrentWatermark(0);
        new DeviceConnectionService.BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        dcs = AppHost.bindable(DeviceConnectionService.class);
        waitFor(() -> "blue".equals(stored("com.example.App", "color")));
        // The server keeps what the device reported with the checkin call: the settings it held then.
        assertEquals("red", reported("com.example.App", "color").value);
    }

    @Test(timeout = 30000)
    public void unprovisionedByTheServerTheDeviceChecksInLastAndForgetsItsState() throws Exception {
        start(SettingsDirectory.URI_PWD_WIPE + " unprovision 1");
        waitFor(() -> !app.getDatabasePath("device_settings.db").exists());
        assertEquals("0", reported(SettingsDirectory.URI_DM, SettingsDirectory.IS_DEVICE_SETUP).value);
        assertEquals(SettingState.SUCCESS, reported(SettingsDirectory.URI_PWD_WIPE, "unprovision").executionState);
        assertNull(alarm(5 * MINUTE));
        assertNull(alarm(DAY));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, DeviceConnectionService.ConnectivityReceiver.class)));
        assertNull(KeyManager3LM.getInstance(app).getCertificate("key"));
    }

    /** The router refuses the device's certificate and nothing is stored to reprovision with. */
    @Test(timeout = 30000)
    public void aRefusedLinkWithNothingToReprovisionWithIsRetriedWithBackoff() throws Exception {
        util.delete(app, DmSetting.defaultPolicy(SYNC, SettingsDirectory.USER_ID, ""));
        util.update(app, DmSetting.defaultPolicy(SYNC, SettingsDirectory.QUEUE_BACKOFF_STEP_MILLIS, "1000"));
        KeyManager3LM keys = KeyManager3LM.getInstance(app);
        servers.router.revoked.add(((X509Certificate) keys.getCertificate("key")).getSerialNumber());
        long start = System.currentTimeMillis();
        SecureDeviceConnection link = SecureDeviceConnection.newSecureConnection(app, keys, null);
        // Each attempt to link logs where it connects; the second waits for the first backoff step.
        waitFor(() -> ShadowLog.getLogsForTag("DeviceReconnectionFactory").stream()
                .filter(log -> log.msg.startsWith("Connecting to")).count() >= 2);
        long took = System.currentTimeMillis() - start;
        link.teardown();
        assertTrue(took + " ms", took >= 1000);
    }
}
