/*
 * Drives the device-admin, Bluetooth and camera, hardware and location components through
 * PolicyRun on a device with the OEM services. Each test checks the calls recorded in the static
 * STATE maps of IDeviceManager3LM and IOemExtendedApi3LM together with the platform shadows. Each
 * test builds its own run and prepares only the platform state its policies act on, such as an
 * active admin, a saved Wi-Fi network or a default alarm tone. Delayed effects are awaited by
 * sleeping or by run.settle().
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IDeviceManager3LM;
import android.os.IOemExtendedApi3LM;

import com.braroria.dm.DeviceAdminComponent.DeviceAdministrationChangesReceiver;
import com.braroria.dm.components.HardwareComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.dm.testing.PolicyRun;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Password, lock and wipe, Bluetooth and camera, hardware and location on a managed device: the policies reach the OEM services. */
@RunWith(RobolectricTestRunner.class)
public class ManagedDeviceComponentsTest extends ManagedDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test(timeout = 20000)
    public void passwordAndWipeReachTheOemServiceAndUnprovision() throws Exception {
        String uri = SettingsDirectory.URI_PWD_WIPE;
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdministrationChangesReceiver.class);
        // An active admin and provision state 2 give unprovision something to undo.
        shadowOf(dpm).setActiveAdmin(admin);
        SettingsDirectory.getInstance().setProvisionState(app, 2);
        PolicyRun run = new PolicyRun(new DeviceAdminComponent(), DeviceAdminComponent.COMPONENT_NAME);
        run.checkin(uri, "ota_delay", "3", "admin_locked", "1", "wipe_selective_packages", "com.example.mail");
        assertEquals(3, IDeviceManager3LM.STATE.get("otaDelay"));
        assertEquals(true, IDeviceManager3LM.STATE.get("adminLocked"));
        assertEquals("com.example.mail", IDeviceManager3LM.STATE.get("clearApplicationUserData"));

        // The empty STATE map afterwards shows that every OEM value set by the previous check-in
        // was cleared.
        run.checkin(uri, "unprovision", "1");
        assertFalse(dpm.isAdminActive(admin));
        assertTrue(IDeviceManager3LM.STATE.isEmpty());
        assertEquals(0, SettingsDirectory.getInstance().getProvisionState(app));
        assertTrue(run.started(DeviceConnectionService.DCS_UNPROVISION));
    }

    @Test(timeout = 20000)
    public void bluetoothIsSwitchedOffThroughTheOemService() throws Exception {
        PolicyRun run = new PolicyRun(new BtAndCameraAdministration(), BtAndCameraAdministration.COMPONENT_NAME);
        run.checkin(SettingsDirectory.URI_BT_CAMERA, "bluetooth_enable", "0");
        // bluetooth_enable 0 is recorded as bluetoothEnabled false.
        assertEquals(false, IDeviceManager3LM.STATE.get("bluetoothEnabled"));
    }

    @Test(timeout = 20000)
    public void hardwarePoliciesAndEmergencyLockReachTheOemServices() throws Exception {
        String uri = SettingsDirectory.URI_APK_HW_ADMIN;
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // A saved network outside the allowed list; Wi-Fi configurations hold SSIDs in double
        // quotes, hence the escaped quotes.
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"other\"";
        wifi.addNetwork(other);
        PolicyRun run = new PolicyRun(new HardwareComponent(), null);
        // felica, ir and oneseg go to IOemExtendedApi3LM and the rest to IDeviceManager3LM;
        // lock_wifi allows only corp, so the network added above is removed.
        run.checkin(uri, "usb_enable", "0", "adb_enable", "0", "nfc_enable", "0", "felica_enable", "0",
                "ir_enable", "0", "oneseg_enable", "0", "lock_wifi", "{\"ssids\":[\"corp\"]}");
        assertEquals(true, IDeviceManager3LM.STATE.get("usbBlocked"));
        assertEquals(true, IDeviceManager3LM.STATE.get("adbBlocked"));
        assertEquals(0, IDeviceManager3LM.STATE.get("nfcState"));
        assertEquals(Arrays.asList("corp"), IDeviceManager3LM.STATE.get("ssidFilter"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        for (String state : new String[] {"felicaState", "infraredState", "oneSegState"})
            assertEquals(0, IOemExtendedApi3LM.STATE.get(state));

        ComponentName receiver = new ComponentName(app, HardwareComponent.EmergencyLockReceiver.class);
        // The text becomes the owner info and the device locks; EmergencyLockReceiver is enabled
        // here, and the unlock below returns it to its default state.
        run.checkin(uri, "emergency_lock", "{\"enable\":true,\"text\":\"Found? Call 555\",\"password\":\"4711\",\"alarm\":false}");
        assertEquals("Found? Call 555", IDeviceManager3LM.STATE.get("ownerInfo"));
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        run.checkin(uri, "emergency_unlock", "1");
        // The extended API keeps the arguments of the last setEmergencyLock call as a list.
        assertEquals(Arrays.asList(true, "", false), IOemExtendedApi3LM.STATE.get("setEmergencyLock"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test(timeout = 30000)
    public void findPhoneSoundEndingLeavesTheEmergencyAlarmSounding() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The create listener writes every new player into the same slot, so player[0] ends up
        // holding the last player created.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        PolicyRun run = new PolicyRun(new HardwareComponent(), null);
        run.checkin(SettingsDirectory.URI_APK_HW_ADMIN, "alarm_sound", "1");
        run.checkin(SettingsDirectory.URI_APK_HW_ADMIN, "emergency_lock",
                "{\"enable\":true,\"text\":\"\",\"password\":\"4711\",\"alarm\":true}");
        // The find-phone sound's five seconds run out.
        Thread.sleep(6000);
        // Still playing after six seconds shows that the end of the find-phone sound did not stop
        // this player.
        assertTrue(player[0].isPlaying());
    }

    @Test(timeout = 20000)
    public void locationIsReportedWhileAsked() throws Exception {
        String uri = SettingsDirectory.URI_LOCATION;
        PolicyRun run = new PolicyRun(new LocationAdministration(), "LocationAdministration");
        // A reporting frequency enables the GPS provider through the OEM service, recorded under a
        // key that names the provider.
        run.checkin(uri, "location_frequency", "60");
        assertEquals(true, IDeviceManager3LM.STATE.get("setLocationProviderEnabled gps"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        fix.setTime(1000);
        // The fix is handled only after run.settle() lets pending work run; the stored value then
        // begins with latitude and longitude separated by commas, and a forced check-in is
        // started.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        run.settle();
        assertTrue(run.setting(uri, "current_location").value.startsWith("35.5,139.25,"));
        assertTrue(run.started(DeviceConnectionService.FORCE_CHECKIN));
    }
}
