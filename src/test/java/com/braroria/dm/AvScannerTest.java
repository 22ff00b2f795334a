package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.dm.testing.PolicyRun;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.standin.AvStandIn;
import com.braroria.standin.ProvisioningStandIn;

/**
 * Anti-virus scans on a managed device (whose OEM service shows the name rules): the anti-virus server that
 * av_settings names scans the packages added and gives the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class AvScannerTest extends ManagedDeviceTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AvStandIn av;
    private PolicyRun run;

    @Before
    public void start() throws Exception {
        // The blacklist each test starts with; the last test empties it first and refills it
        // later.
        Files.write(new File(data.getRoot(), "bad_packages").toPath(), "com.evil.app\n".getBytes());
        av = new AvStandIn(data.getRoot(), 0);
        run = new PolicyRun(new ApkAdministration(), ApkAdministration.COMPONENT_NAME);
    }

    @After
    public void stop() {
        av.stop();
    }

    private void configure() throws InterruptedException {
        run.checkin(SettingsDirectory.URI_APK_ADMIN, "av_settings", "{\"nq\":{\"url\":\"" + av.url() + "\"}}");
    }

    @Test(timeout = 30000)
    public void firstConfigurationPingsAndMergesTheBlacklistIntoTheNameRules() throws Exception {
        ProvisioningStandIn provisioning = new ProvisioningStandIn(data.getRoot(), 0, 0);
        AppHost.resetPingThrottle();
        // Where provisioning left the provisioning server's address.
        DmSettingsUtil util = new DmSettingsUtil();
        util.update(app, DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.PROVISIONING_SERVER_ADDR, "127.0.0.1"));
        util.update(app, DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.PROVISIONING_SERVER_PORT,
                Integer.toString(provisioning.port())));
        configure();
        List<String> none = Collections.emptyList();
        // Polls until the check turns false for com.evil.app, with empty lists as the other two
        // arguments.
        while (DeviceManager3LM.getInstance().checkAppInstallPolicies("com.evil.app", none, none)) {
            run.settle();
            Thread.sleep(50);
        }
        while (provisioning.pings.isEmpty()) {
            Thread.sleep(50);
        }
        // Exactly one ping is expected, of type NQ_ACTIVATION.
        assertEquals(Arrays.asList(ActivationType.NQ_ACTIVATION), provisioning.pings);
    }

    private void added(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The package carries the app's own release certificate, read from its raw resources.
        info.signatures = new Signature[] {new Signature(IOUtils.toByteArray(app.getResources().openRawResource(R.raw.release_cert)))};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The receiver is called directly with the ACTION_PACKAGE_ADDED intent for the package
        // URI.
        new ApkAdministration.PackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        run.settle();
    }

    @Test(timeout = 30000)
    public void aBadPackageAddedIsOfferedForRemoval() throws Exception {
        // A later configuration: the first one sent the activation ping.
        SettingsDirectory.getInstance().setActivationPingSent(app, ActivationType.NQ_ACTIVATION);
        configure();
        added("com.example.good");
        added("com.evil.app");
        // The scans run in order, so a good package offered for removal would come first.
        List<Notification> notifications;
        while ((notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()).isEmpty()) {
            Thread.sleep(50);
        }
        assertEquals("Please uninstall com.evil.app", shadowOf(notifications.get(0)).getContentTitle());
        Intent delete = shadowOf(app).getNextStartedActivity();
        // Removal is only requested, through an ACTION_DELETE activity for the package URI.
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.evil.app", delete.getDataString());
    }

    @Test(timeout = 30000)
    public void anEmptyBlacklistLeavesLaterScansRunning() throws Exception {
        // The first answer is an empty blacklist; the loop below waits until av_blacklist is
        // stored, so that answer is in before the file changes.
        Files.write(new File(data.getRoot(), "bad_packages").toPath(), new byte[0]);
        SettingsDirectory.getInstance().setActivationPingSent(app, ActivationType.NQ_ACTIVATION);
        configure();
        while (run.setting(SettingsDirectory.URI_APK_ADMIN, "av_blacklist") == null) {
            Thread.sleep(50);
        }
        // Only now is com.evil.app listed, so the delete request below shows that a later scan
        // still asked the server after the empty answer.
        Files.write(new File(data.getRoot(), "bad_packages").toPath(), "com.evil.app\n".getBytes());
        added("com.evil.app");
        Intent delete;
        while ((delete = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(50);
        }
        assertEquals("package:com.evil.app", delete.getDataString());
    }
}
