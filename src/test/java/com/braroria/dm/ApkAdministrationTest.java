package com.braroria.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.AppHost;
import com.braroria.monitoring.Mon;
import com.braroria.rpc.dm.SettingState;
import com.braroria.standin.EnterpriseStandIn;
import com.braroria.standin.ProvisioningStandIn;
import com.braroria.standin.RouterStandIn;

/**
 * App administration on a stock device: install_apps, carried by a check-in through the stand-ins, is
 * downloaded from the enterprise server, checked and handed to the package installer. The router
 * link forces TLSv1, which Robolectric's Conscrypt refuses, hence the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ApkAdministrationTest {
    private static final String USER = "alice@example.com";
    private static final byte[] APK = "the app".getBytes();
    private static final String APP = "com.example.app-1.0-";

    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static ProvisioningStandIn provisioning;
    private static String md5;
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceConnectionService dcs;

    /** Started by the first test, once Robolectric has set up its TLS providers (Conscrypt off). */
    private static void startStandIns() throws Exception {
        md5 = EncryptionUtils.toHex(MessageDigest.getInstance("MD5").digest(APK));
        write("accounts", USER + " otp123 secret");
        data.newFolder("apks");
        write("apks/com.example.plain", "plain");
        // The second entry has no version, so no hash either.
        write("policy", SettingsDirectory.URI_APK_ADMIN + " install_apps " + APP + md5 + ",com.example.plain");
        RouterStandIn router = new RouterStandIn(0);
        provisioning = new ProvisioningStandIn(data.getRoot(), 0, router.port());
        new EnterpriseStandIn(data.getRoot(), router.port(), provisioning::transportKey, Mon.NO_MONITORING_THREAD);
    }

    private static void write(String file, String text) throws Exception {
        Files.write(new File(data.getRoot(), file).toPath(), text.getBytes());
    }

    /** Provisions the device and starts its connection service, which links to the router and checks in. */
    @Before
    public void startDevice() throws Exception {
        if (provisioning == null) {
            startStandIns();
        }
        // A new device: the app's statics outlive each test's application under Robolectric.
        SettingsDirectory.setCurrentWatermark(0);
        android.security.KeyStore.getInstance().password("secret-pw");
        assertEquals(0, new ProvisionDevice(app, USER + "@127.0.0.1:" + provisioning.port(), "otp123")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        SettingsDirectory.getInstance().setProvisionState(app, ProvisionDevice.PROVISION_ENTERPRISE);
        // The user allows apps from outside the market, as the app asks on a stock device.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        dcs = AppHost.bindable(DeviceConnectionService.class);
        dcs.onStartCommand(null, 0, 1);
    }

    @After
    public void stopDevice() {
        dcs.onDestroy();
    }

    private Intent nextInstall() throws InterruptedException {
        Intent intent;
        do {
            while ((intent = shadowOf(app).getNextStartedActivity()) == null) {
                Thread.sleep(100);
            }
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return intent;
    }

    /** The installer installed the package: Android tells the receiver, which has the service deliver it. */
    private void added(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        new ApkAdministration.PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).hasExtra(DeviceConnectionService.COMPONENT_NAME));
        dcs.onStartCommand(started, 0, 2);
    }

    @Test(timeout = 60000)
    public void installsThroughTheInstallerAndReportsTheInstalledApps() throws Exception {
        write("apks/com.example.app-1.0", new String(APK));
        // ApkProvider serves the checked download to the installer.
        assertArrayEquals(APK, IOUtils.toByteArray(app.getContentResolver().openInputStream(nextInstall().getData())));
        assertEquals("apk_download_com.example.plain", nextInstall().getData().getLastPathSegment());
        added("com.example.app");
        added("com.example.plain");

        DmSettingsUtil util = new DmSettingsUtil();
        DmSetting installApps;
        while ((installApps = util.retrieve(app, SettingsDirectory.URI_APK_ADMIN, "install_apps", null)).executionStateNew
                != SettingState.SUCCESS) {
            Thread.sleep(100);
        }
        assertEquals(new HashSet<String>(Arrays.asList(APP + md5, "com.example.plain")),
                new HashSet<String>(Arrays.asList(installApps.result.split(","))));
        assertEquals(SettingState.SUCCESS, installApps.currentState);
        List<String> titles = new ArrayList<String>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(shadowOf(n).getContentTitle().toString());
        }
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Installed com.example.app", "Installed com.example.plain")));
    }

    @Test(timeout = 60000)
    public void aDownloadWithAnotherMd5IsNotInstalled() throws Exception {
        write("apks/com.example.app-1.0", "tampered");
        // The app is fetched first, then the plain one, which is the first offered to the installer.
        assertEquals("apk_download_com.example.plain", nextInstall().getData().getLastPathSegment());
        assertFalse(new File(app.getFilesDir(), "apk_download_com.example.app-1.0").exists());
    }

    @Test(timeout = 60000)
    public void anAppWhoseNameBeginsAListedOneLeavesTheInstallsReported() throws Exception {
        write("apks/com.example.app-1.0", new String(APK));
        nextInstall();
        nextInstall();
        added("com.example");
        added("com.example.app");
        added("com.example.plain");
        while (new DmSettingsUtil().retrieve(app, SettingsDirectory.URI_APK_ADMIN, "install_apps", null).executionStateNew
                != SettingState.SUCCESS) {
            Thread.sleep(100);
        }
    }
}
