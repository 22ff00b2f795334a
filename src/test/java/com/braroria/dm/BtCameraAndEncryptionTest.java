/*
 * Runs BtAndCameraAdministration and EncryptionPolicy through PolicyRun check-ins on a stock
 * device, with the app's admin receiver active in the device policy manager. It checks the effects
 * on Robolectric's policy manager, notification manager and Bluetooth adapter, and the setting
 * states stored for the encryption URI. The encryption test then restarts the connection service
 * with component "*" and expects the states to turn to success once the device reports encryption
 * as active.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.braroria.dm.DeviceAdminComponent.DeviceAdministrationChangesReceiver;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.PolicyRun;
import com.braroria.rpc.dm.SettingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth, camera and storage encryption on a stock device, through the device policy manager and the Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class BtCameraAndEncryptionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdministrationChangesReceiver.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    @Before
    public void activate() {
        // Makes the admin active before each test, as the user's activation would.
        shadowOf(dpm).setActiveAdmin(admin);
    }

    @Test(timeout = 20000)
    public void bluetoothAndCameraAreSwitchedOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled first, so that the loop at the end can see the adapter turned off.
        adapter.enable();
        PolicyRun run = new PolicyRun(new BtAndCameraAdministration(), BtAndCameraAdministration.COMPONENT_NAME);
        // The settings are given as name and value pairs, and both are switched off with "0".
        run.checkin(SettingsDirectory.URI_BT_CAMERA, "bluetooth_enable", "0", "camera_enable", "0");
        assertTrue(dpm.getCameraDisabled(admin));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One notification for each feature switched off, under the ids SettingsDirectory gives.
        assertNotNull(shadowOf(notifications).getNotification(SettingsDirectory.CAMERA_ID));
        assertNotNull(shadowOf(notifications).getNotification(SettingsDirectory.BT_ID));
        // The adapter is switched off on a thread of its own.
        while (adapter.isEnabled())
            Thread.sleep(20);
    }

    @Test(timeout = 20000)
    public void encryptionIsRequiredAndComplianceReported() throws Exception {
        String uri = SettingsDirectory.URI_ENCRYPTION;
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        PolicyRun run = new PolicyRun(new EncryptionPolicy(app), null);
        run.checkin(uri, "encrypt_sd", "1", "encrypt_flash", "1");
        assertTrue(dpm.getStorageEncryption(admin));
        // Both settings fail while the status is inactive, even though encryption is now required.
        assertEquals(SettingState.FAILURE, run.setting(uri, "encrypt_flash").currentState);
        assertEquals(SettingState.FAILURE, run.setting(uri, "encrypt_sd").currentState);

        // The user encrypts the device; the daily housekeeping finds it compliant.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        // Starts the service with "*" as its component; settle waits for that run before the
        // states are read again.
        app.startService(new Intent(app, DeviceConnectionService.class).putExtra(DeviceConnectionService.COMPONENT_NAME, "*"));
        run.settle();
        assertEquals(SettingState.SUCCESS, run.setting(uri, "encrypt_flash").currentState);
        assertEquals(SettingState.SUCCESS, run.setting(uri, "encrypt_sd").currentState);
    }
}
