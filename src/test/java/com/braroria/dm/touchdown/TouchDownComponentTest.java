/*
 * Tests the component that hands the mail agent app its setup. The helper installs the agent with
 * a chosen signature and makes its service bindable. It checks in the user's name and then a
 * policy enabling sync with a licence key, letting PolicyRun pass each started intent to the
 * component. Tests then read the agent's received commands and the settings the component stored:
 * a correctly signed agent is marked installed and configured, and an agent signed otherwise gets
 * no command.
 */
package com.braroria.dm.touchdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.braroria.dm.ApkAdministration;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.PolicyRun;
import com.mdm.android.aidl.MDMAgentService;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The mail agent app (stand-in) is registered, configured with the user's e-mail and licence key. */
@RunWith(RobolectricTestRunner.class)
public class TouchDownComponentTest {
    /**
     * The component's own settings, both the policy and the touchdown_installed and
     * touchdown_configured states, live under this URI.
     */
    private static final String URI = SettingsDirectory.URI_3LM_SYNC;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, so a test can change the e-mail before calling the helper.
     */
    private String user = "alice@example.com";

    /** The agent app installed under its package, signed as given, its service bindable; the policy enables it. */
    private PolicyRun agentInstalledAndSyncEnabled(String signature) throws Exception {
        // COMMANDS is static, so it is cleared to hold only this test's commands.
        MDMAgentService.COMMANDS.clear();
        AppHost.bindable(TouchdownClient.class);
        // The component runs under PolicyRun as the connection service would run it.
        PolicyRun run = new PolicyRun(new TouchDownComponent(), TouchDownComponent.COMPONENT_NAME);
        // Provisioning left the user's name.
        run.checkin(SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.USER_ID, user);
        PackageInfo agent = new PackageInfo();
        agent.packageName = MDMAgentService.PACKAGE;
        agent.signatures = new Signature[] {new Signature(signature)};
        // The signature given here is the one the component checks before it talks to the agent.
        shadowOf(app.getPackageManager()).installPackage(agent);
        ComponentName service = new ComponentName(MDMAgentService.PACKAGE, MDMAgentService.class.getName());
        // The app binds the agent with its client name as the action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("BRARORIA").setComponent(service), service,
                Robolectric.buildService(MDMAgentService.class).create().get().onBind(null));
        // The package-added broadcast is what lets the component see the agent; settle then passes
        // on the intents it started.
        new ApkAdministration.PackageReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MDMAgentService.PACKAGE)));
        run.settle();
        // Sync is enabled only after the agent is installed and its service is bindable.
        run.checkin(URI, "enable_braroria_sync", "1", "touchdown_license_key", "LIC-42");
        return run;
    }

    @Test(timeout = 20000)
    public void agentIsRegisteredAndConfigured() throws Exception {
        PolicyRun run = agentInstalledAndSyncEnabled(TouchdownClient.SIGNATURE_NITRODESK_TOUCHDOWN_3x);
        assertEquals("1", run.setting(URI, "touchdown_installed").value);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SettingsDirectory.TOUCHDOWN_ID));
        // The first command carries the e-mail, the second the licence key.
        assertTrue(MDMAgentService.COMMANDS.get(0).contains("email='alice@example.com'"));
        assertTrue(MDMAgentService.COMMANDS.get(1).contains("<Policy name='LicenseKey' value='LIC-42'/>"));
        assertEquals("1", run.setting(URI, "touchdown_configured").value);
    }

    @Test(timeout = 20000)
    public void anApostropheInTheEmailReachesTheAgentIntact() throws Exception {
        user = "o'brien@example.com";
        agentInstalledAndSyncEnabled(TouchdownClient.SIGNATURE_NITRODESK_TOUCHDOWN_3x);
        // The command is parsed as XML, so the apostrophe must come back out of the email
        // attribute exactly as written.
        Element configure = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(MDMAgentService.COMMANDS.get(0))))
                .getElementsByTagName("Configure").item(0);
        assertEquals(user, configure.getAttribute("email"));
    }

    @Test(timeout = 20000)
    public void agentSignedByAnotherKeyIsRefused() throws Exception {
        // The test expects this signature string not to match the accepted one, so no command is
        // sent and touchdown_configured is never stored.
        PolicyRun run = agentInstalledAndSyncEnabled("30820261");
        assertTrue(MDMAgentService.COMMANDS.isEmpty());
        assertNull(run.setting(URI, "touchdown_configured"));
    }
}
