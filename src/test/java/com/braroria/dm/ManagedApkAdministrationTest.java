/*
 * Installs a system package and a user package in the shadow package manager, checks in
 * app-administration settings through PolicyRun, and reads the outcome from DeviceManager3LM and
 * from the calls IDeviceManager3LM records in its static STATE map. Install checks take effect at
 * once, while disabling and uninstalling happen later on a timer, so the test polls for them
 * before a second check-in re-enables the disabled app.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IDeviceManager3LM;

import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.dm.testing.PolicyRun;

/** App administration on a managed device: the name rules, and the apps to disable, remove or enable, reach the OEM service. */
@RunWith(RobolectricTestRunner.class)
public class ManagedApkAdministrationTest extends ManagedDeviceTest {
    private static final String URI = SettingsDirectory.URI_APK_ADMIN;

    /**
     * Registers pkg in the shadow package manager with the given ApplicationInfo flags, such as
     * FLAG_SYSTEM.
     */
    private static void installed(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test(timeout = 30000)
    public void nameRulesAndAppsToDisableRefuseInstallsAndAppsAreRemovedOrEnabled() throws Exception {
        installed("com.example.sys", ApplicationInfo.FLAG_SYSTEM);
        installed("com.example.user", 0);
        PolicyRun run = new PolicyRun(new ApkAdministration(), ApkAdministration.COMPONENT_NAME);
        // After Java unescaping the rule is the regex com\.blocked\..* followed by :false, which
        // marks matching names as refused.
        run.checkin(URI, "name_rules", "com\\.blocked\\..*:false", "disable_apps", "com.example.sys",
                "uninstall_apps", "com.example.user");
        DeviceManager3LM oem = DeviceManager3LM.getInstance();
        List<String> none = Collections.emptyList();
        // com.blocked.game is refused by the rule, com.example.sys by disable_apps, and
        // com.example.game matches neither and is allowed.
        assertFalse(oem.checkAppInstallPolicies("com.blocked.game", none, none));
        assertFalse(oem.checkAppInstallPolicies("com.example.sys", none, none));
        assertTrue(oem.checkAppInstallPolicies("com.example.game", none, none));
        // Removal runs on a timer: a system app is disabled, another uninstalled.
        while (!oem.isPackageDisabled("com.example.sys") || !IDeviceManager3LM.STATE.containsKey("deletePackage")) {
            Thread.sleep(50);
        }
        // STATE keeps deletePackage's arguments as a list: the package name and true.
        assertEquals(Arrays.asList("com.example.user", true), IDeviceManager3LM.STATE.get("deletePackage"));

        run.checkin(URI, "enable_apps", "com.example.sys");
        assertFalse(oem.isPackageDisabled("com.example.sys"));
    }
}
