package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemProperties;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.StandInServers;
import com.braroria.monitoring.Mon;
import com.braroria.standin.EnterpriseStandIn;
import com.braroria.transport.DebugState;

/**
 * The status screens of a device provisioned by the provisioning stand-in (status, device
 * info, credential unlock), each through its own activity; where the screen needs it the device
 * links to the router stand-in and checks in with the enterprise stand-in, whose policy it stores.
 * The router link forces TLSv1, which Robolectric's Conscrypt refuses, hence the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest {
    private static final String USER = "alice@example.com";
    private static final String PASSWORD = "secret-pw";

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static StandInServers servers;
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceConnectionService dcs;

    /** A phone with its device admin active and its credential store set up, provisioned; stand-ins started by the first test. */
    @Before
    public void provision() throws Exception {
        if (servers == null) {
            servers = new StandInServers(data.getRoot());
            servers.write("accounts", USER + " otp123 secret");
            servers.write("policy", SettingsDirectory.URI_BT_CAMERA + " bluetooth_enable 0",
                    SettingsDirectory.URI_BT_CAMERA + " camera_enable 1", SettingsDirectory.URI_ENCRYPTION + " encrypt_flash 1",
                    SettingsDirectory.URI_PWD_WIPE + " pwd_quality NUMERIC", SettingsDirectory.URI_PWD_WIPE + " pwd_length 6");
            new EnterpriseStandIn(data.getRoot(), servers.router.port(), servers.provisioning::transportKey, Mon.NO_MONITORING_THREAD);
        }
        SettingsDirectory.setCurrentWatermark(0);
        android.security.KeyStore.getInstance().password(PASSWORD);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15555550123");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                new ComponentName(app, DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
        assertEquals(0, new ProvisionDevice(app, USER + "@127.0.0.1:" + servers.provisioning.port(), "otp123")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        SettingsDirectory.getInstance().setProvisionState(app, ProvisionDevice.PROVISION_ENTERPRISE);
        dcs = AppHost.bindable(DeviceConnectionService.class);
    }

    @After
    public void stopDevice() {
        dcs.onDestroy();
    }

    private String stored(String key) {
        DmSetting setting = new DmSettingsUtil().retrieve(app, SettingsDirectory.URI_SETTINGS_SYNC, key, null);
        return setting == null ? null : setting.value;
    }

    /** Waits for a check-in answered after the given time, and returns the time of its answer. */
    private long checkedInAfter(long time) throws InterruptedException {
        while (stored(SettingsDirectory.LAST_SYNC_TIMESTAMP) == null
                || Long.parseLong(stored(SettingsDirectory.LAST_SYNC_TIMESTAMP)) <= time) {
            Thread.sleep(100);
        }
        return Long.parseLong(stored(SettingsDirectory.LAST_SYNC_TIMESTAMP));
    }

    /** A list's rows, "|" between them; in a row its texts and the names of its images. */
    private String rows(int list, Activity screen) {
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View view = row.getChildAt(j);
                out.append(j == 0 ? (i == 0 ? "" : "|") : " ").append(view instanceof TextView
                        ? ((TextView) view).getText()
                        : app.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
            }
        }
        return out.toString();
    }

    private static void click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static String time(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(millis));
    }

    @Test(timeout = 60000)
    public void statusScreenShowsTheReceivedSettingsAndItsButtonsWork() throws Exception {
        dcs.onStartCommand(null, 0, 1);
        while (stored(SettingsDirectory.LAST_WATERMARK) == null) {
            Thread.sleep(100);
        }
        long checkin = checkedInAfter(0);
        DeviceStatusActivity status = Robolectric.buildActivity(DeviceStatusActivity.class).setup().get();
        String settings = "VPN|switch_on VPN not configured|Hardware|disabled Bluetooth|enabled Camera"
                + "|disabled SD card encryption|enabled Data encryption|notcompliant Password quality : NUMERIC"
                + "|notcompliant Minimum password length : 6|Fix password|Status|Settings version : "
                + stored(SettingsDirectory.LAST_WATERMARK) + "|Last check-in : ";
        assertEquals(settings + time(checkin), rows(R.id.device_status, status));

        shadowOf(app).clearNextStartedActivities();
        click(status.getWindow().getDecorView(), "Fix password");
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(status).getNextStartedActivity().getAction());
        shadowOf(status).clickMenuItem(R.id.menu_device_manager_settings);
        assertEquals(DeviceStatusMenuActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());

        // The hidden debug buttons; a check-in reaches the enterprise server, and the next refresh shows it.
        for (int tap = 0; tap < 3; tap++) {
            status.findViewById(R.id.title).performClick();
        }
        assertEquals(View.VISIBLE, status.findViewById(R.id.debug_buttons).getVisibility());
        while (System.currentTimeMillis() / 1000 == checkin / 1000) {
            Thread.sleep(50);
        }
        click(status.getWindow().getDecorView(), "Check in");
        long debugCheckin = checkedInAfter(checkin);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(settings + time(debugCheckin), rows(R.id.device_status, status));
        // The VPN asks for the user's permission first, as VpnService does on a device that has not granted it.
        click(status.getWindow().getDecorView(), "Reconnect VPN");
        assertEquals(101, shadowOf(status).getNextStartedActivityForResult().requestCode);
        boolean debug = DebugState.DEBUG.get();
        click(status.getWindow().getDecorView(), "Toggle debugging");
        assertEquals(!debug, DebugState.DEBUG.get());
        DebugState.DEBUG.set(debug);
        click(status.getWindow().getDecorView(), "Exit");
        assertTrue(status.isFinishing());

        // The carrier variant adds its hardware rows and has no debug buttons; the menu quits.
        ShadowSystemProperties.override("ro.3LM.extended", "1");
        DeviceStatusActivity carrier = Robolectric.buildActivity(DeviceStatusActivity.class).setup().get();
        assertTrue(rows(R.id.device_status, carrier), rows(R.id.device_status, carrier).contains("|Fix password"
                + "|enabled Wi-Fi|enabled NFC|enabled One-Seg TV|enabled Infrared|enabled FeliCa|Status|"));
        for (int tap = 0; tap < 3; tap++) {
            carrier.findViewById(R.id.title).performClick();
        }
        assertEquals(View.GONE, carrier.findViewById(R.id.debug_buttons).getVisibility());
        shadowOf(carrier).clickMenuItem(R.id.menu_quit_device_manager);
        assertTrue(carrier.isFinishing());
    }

    @Test
    public void deviceInfoScreenShowsTheValuesStoredAtProvisioning() {
        String table = rows(R.id.table, Robolectric.buildActivity(DeviceStatusMenuActivity.class).setup().get());
        assertTrue(table, table.matches("Message router 127.0.0.1\\|Setup server 127.0.0.1\\|Domain example.com"
                + "\\|Device ID device\\d+\\|IMEI 356938035643809\\|MAC address 02:00:00:00:00:00"
                + "\\|Phone number \\+15555550123\\|Version 1\\|Platform version Not available"));
    }

    /** Whether the screen asked for the platform's credential storage screen (drains the started activities). */
    private boolean asksForPlatformUnlock() {
        boolean asked = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            asked |= "com.android.credentials.UNLOCK".equals(intent.getAction());
        }
        return asked;
    }

    /**
     * On this SDK the unlock and set-password dialogs, with their errors, are the platform's credential
     * storage screen (the app's own run below SDK 14): the app asks for it, and asks again on its return
     * while the store is still locked, as after a wrong password.
     */
    @Test(timeout = 60000)
    public void lockedStoreAsksForTheUnlockUntilItIsUnlockedAndAnUnlockedStoreStartsTheLink() throws Exception {
        // The device restarts with its credential store locked; the status screen asks for the unlock first.
        android.security.KeyStore.getInstance().lock();
        KeyManager3LM.reloadKeyStores();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(DeviceStatusActivity.class).setup();
        assertEquals(CredentialsUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The user gets past the lock screen, and gives the platform's screen a wrong password, then the right one.
        new CredentialsUnlockActivity.UserPresentReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(CredentialsUnlockActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<CredentialsUnlockActivity> unlock = Robolectric.buildActivity(CredentialsUnlockActivity.class, launch).setup();
        assertTrue(asksForPlatformUnlock());
        assertFalse(android.security.KeyStore.getInstance().unlock("wrong-pw"));
        unlock.pause().resume();
        assertTrue(asksForPlatformUnlock());
        android.security.KeyStore.getInstance().unlock(PASSWORD);
        unlock.pause().resume();
        assertFalse(asksForPlatformUnlock());

        // The device restarts with its store usable: the connection service is told, starts its link and checks in.
        KeyManager3LM.reloadKeyStores();
        new CredentialsUnlockActivity.UserPresentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent unlocked = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(DeviceManager.DEVICE_CRED_STORE_UNLOCKED_INTENT, unlocked.getAction());
        assertEquals(DeviceConnectionService.CredStoreUnlockedReceiver.class.getName(), unlocked.getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        dcs.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        checkedInAfter(0);
    }
}
