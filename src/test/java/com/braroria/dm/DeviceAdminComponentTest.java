/*
 * Checks DeviceAdminComponent and its DeviceAdministrationChangesReceiver against Robolectric's
 * device policy manager, keyguard and Android KeyStore on a stock device. Check-ins through
 * PolicyRun set password rules, lock the device with a new password, remove selected credentials
 * and wipe, each storing a per-setting state. Broadcasts sent to the receiver by hand enable the
 * package receiver, clear an expired-password state, wipe after too many failures and unprovision.
 * Each test starts with the admin active and ends by resetting the KeyStore that getInstance hands
 * out.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.braroria.dm.DeviceAdminComponent.DeviceAdministrationChangesReceiver;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.PolicyRun;
import com.braroria.rpc.dm.SettingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** On a stock device: the password, lock and wipe policies reach the device policy manager; its receiver. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminComponentTest {
    private static final String URI = SettingsDirectory.URI_PWD_WIPE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdministrationChangesReceiver.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    /**
     * Shared by the last two tests, which send it the admin broadcasts directly.
     */
    private final DeviceAdministrationChangesReceiver receiver = new DeviceAdministrationChangesReceiver();

    @Before
    public void activate() {
        // What the user's activation in the launcher leaves behind.
        shadowOf(dpm).setActiveAdmin(admin);
    }

    @After
    public void newCredentialStore() {
        android.security.KeyStore.getInstance().reset();
    }

    @Test(timeout = 20000)
    public void policiesReachThePolicyManagerAndReportTheirStates() throws Exception {
        android.security.KeyStore keys = android.security.KeyStore.getInstance();
        // The store is unlocked with "old" and holds a mail credential, so the lockout can be seen
        // to change its password and the selective wipe to remove the entry.
        keys.password("old");
        keys.put("com.example.mail", new byte[1]);
        PolicyRun run = new PolicyRun(new DeviceAdminComponent(), DeviceAdminComponent.COMPONENT_NAME);
        // The settings are name and value pairs; lockout carries the new password, and
        // pwd_max_idle_time is in seconds.
        run.checkin(URI, "pwd_quality", "NUMERIC", "pwd_length", "6", "pwd_max_idle_time", "300",
                "pwd_max_failed", "5", "lockout", "123456", "force_checkin", "1",
                "wipe_selective_packages", "com.example.mail,com.example.maps", "ota_delay", "3",
                "admin_locked", "1");
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        // 300 seconds times 1000 gives the policy manager's milliseconds.
        assertEquals(300000, dpm.getMaximumTimeToLock(admin));
        assertEquals("123456", shadowOf(dpm).getLastSetPassword());
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        // The lockout password now also unlocks the credential store.
        assertTrue(keys.unlock("123456"));
        assertNull(keys.get("com.example.mail"));
        // The result lists the package whose credential was removed, after a leading comma;
        // com.example.maps held none and is absent.
        assertEquals(",com.example.mail", run.setting(URI, "wipe_selective_packages").result);
        // force_checkin "1" shows up as a FORCE_CHECKIN start of the connection service.
        assertTrue(run.started(DeviceConnectionService.FORCE_CHECKIN));
        assertEquals(SettingState.SUCCESS, run.setting(URI, "pwd_max_failed").executionStateNew);
        // No OEM service on a stock device.
        assertEquals(SettingState.NOT_SUPPORTED, run.setting(URI, "ota_delay").executionStateNew);
        assertEquals(SettingState.NOT_SUPPORTED, run.setting(URI, "admin_locked").executionStateNew);

        // A later check-in carrying only wipe_all_data leads to exactly one wipe call.
        run.checkin(URI, "wipe_all_data", "1");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test(timeout = 20000)
    public void expiredPasswordIsReportedUntilTheUserChangesIt() throws Exception {
        PolicyRun run = new PolicyRun(new DeviceAdminComponent(), DeviceAdminComponent.COMPONENT_NAME);
        // No change recorded yet, so a 30-day expiry has passed.
        run.checkin(URI, "pwd_expiration", "30");
        assertEquals(SettingState.FAILURE, run.setting(URI, "pwd_expiration").currentState);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(SettingsDirectory.PASSWORD_NOTIFICATION_ID));

        // Stands for the user's password change; settle lets the resulting work run before the
        // state and last_pwd_change are read.
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        run.settle();
        assertEquals(SettingState.SUCCESS, run.setting(URI, "pwd_expiration").currentState);
        assertNotNull(run.setting(URI, "last_pwd_change"));
        assertNull(shadowOf(notifications).getNotification(SettingsDirectory.PASSWORD_NOTIFICATION_ID));
    }

    @Test(timeout = 20000)
    @Config(shadows = FailedAttempts.class)
    public void receiverEnablesDisablesAndWipesAfterTooManyFailures() throws Exception {
        PackageManager pm = app.getPackageManager();
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, ApkAdministration.PackageReceiver.class)));

        // A limit of 3 is stored: two failures leave the device alone, and the third wipes it.
        new DmSettingsUtil().update(app, DmSetting.defaultPolicy(URI, "pwd_max_failed", "3"));
        FailedAttempts.count = 2;
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        FailedAttempts.count = 3;
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        // Provisioned as state 2; disabling the admin resets this to 0 and starts the service with
        // DCS_UNPROVISION.
        SettingsDirectory.getInstance().setProvisionState(app, 2);
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals(0, SettingsDirectory.getInstance().getProvisionState(app));
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(DeviceConnectionService.DCS_UNPROVISION));
    }

    /** The lock screen's count of failed attempts, which Robolectric's policy manager does not keep. */
    @Implements(DevicePolicyManager.class)
    public static class FailedAttempts extends ShadowDevicePolicyManager {
        /**
         * Static, so that the test can set it before each broadcast without holding the shadow
         * instance.
         */
        static int count;

        @Implementation
        protected int getCurrentFailedPasswordAttempts() {
            return count;
        }
    }
}
