/*
 * Drives provisioning of a new managed device against servers started once and shared by every
 * test. The paths covered are the intro activity with its terms and device-admin steps, the login
 * activity, and direct calls to ProvisionDevice, SecureDeviceConnection and ActivationPing. A zone
 * server is listed for example.com while example.org has none, so logins reach both the zone path
 * and the direct path. newDevice resets process-wide flags, the key store and the device id before
 * each test. Helpers click through dialogs and idle the main looper until background work has
 * posted its outcome.
 */
package com.braroria.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.IDeviceManager3LM;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.messagequeue.SecureDeviceConnection;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.dm.testing.StandInServers;
import com.braroria.messagequeue.address.DeviceAddress;
import com.braroria.messagequeue.address.RoutingCertificateUtils;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.standin.ProvisioningStandIn;

/** First run and provisioning on a new managed device against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends ManagedDeviceTest {
    /**
     * Every stored provisioning value read by stored(), and the IMEI setting sent with pings,
     * lives under this settings URI.
     */
    private static final String URI = SettingsDirectory.URI_SETTINGS_SYNC;
    /**
     * Set as the device id before each test and expected back among the activation ping's
     * settings.
     */
    private static final String IMEI = "356938035643809";

    /**
     * A class rule, because the static servers keep serving from this folder until the last test
     * has run.
     */
    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    /**
     * Created by the first test and reused afterwards, so accounts and zones are written only
     * once.
     */
    private static StandInServers servers;
    /** The provisioning server that the zone lookup names for example.com. */
    private static ProvisioningStandIn zone;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A new device: the app's process just started; the user has set up credential storage. */
    @Before
    public void newDevice() throws Exception {
        // The stand-ins take TLS from the sandbox's provider too, so they start after the switch.
        StandInServers.tlsV1();
        if (servers == null) {
            servers = new StandInServers(data.getRoot());
            // Given the router's port, which the enterprise login later expects as the stored
            // queue port.
            zone = new ProvisioningStandIn(data.getRoot(), 0, servers.router.port());
            // Each line holds a user, the one-time password the tests sign in with, and a third
            // field; the last user is built from the line number the consumer test sets.
            servers.write("accounts", "alice@example.com otp123 secret", "bob@example.org otp456 secret",
                    "5550100@tenant.example 5550100 secret");
            // Only example.com gets a zone, so example.org logins stay with the server named in
            // the login.
            servers.write("zones", "example.com localhost:" + zone.port());
        }
        // Clearing the accepted-terms flag makes each intro show the terms dialog that accept()
        // clicks.
        fresh(DeviceManager.class, "mTosAcceptedAlready", false);
        // Resets throttling shared across tests, so pings in this test are not held back by
        // earlier ones.
        AppHost.resetPingThrottle();
        // Dropping earlier tests' keys means the key assertions see only this test's provisioning;
        // the password is then set again for credential storage.
        android.security.KeyStore.getInstance().reset();
        android.security.KeyStore.getInstance().password("screen-lock-pw");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @Test(timeout = 30000)
    public void firstRunLeadsToTheLoginThatProvisionsOnTheTypedServer() throws Exception {
        ActivityController<DeviceManager> controller = Robolectric.buildActivity(DeviceManager.class).setup();
        DeviceManager intro = controller.get();
        // After three clicks on the title, the container's last child is used as the server field
        // and given the provisioning server's address.
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.title).performClick();
        }
        LinearLayout container = (LinearLayout) intro.findViewById(R.id.container);
        ((TextView) container.getChildAt(container.getChildCount() - 1)).setText("127.0.0.1:" + servers.provisioning.port());
        intro.findViewById(R.id.Button01).performClick();
        accept();

        Intent admin = shadowOf(intro).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        // The user activates the administrator; the app comes back with the result.
        controller.pause().stop();
        shadowOf(intro).receiveResult(admin, Activity.RESULT_OK, null);
        controller.restart().resume();

        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        // The user name has no server part, so the server typed on the intro screen is used.
        signIn(Robolectric.buildActivity(UserLoginActivity.class, next).setup().get(), "alice@example.com", "otp123");
        assertEquals(2, SettingsDirectory.getInstance().getProvisionState(context));
        // The typed server's zone lookup named the server that provisioned the device.
        assertEquals("localhost", stored(SettingsDirectory.PROVISIONING_SERVER_ADDR));
        assertEquals(Integer.toString(zone.port()), stored(SettingsDirectory.PROVISIONING_SERVER_PORT));
    }

    @Test(timeout = 30000)
    public void enterpriseLoginProvisionsKeysAndSettingsAndOpensTheStatusScreen() throws Exception {
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // Text after the second @ names the server to log in to; example.com's zone then names the
        // zone server, whose transport key is compared below.
        signIn(login, "alice@example.com@127.0.0.1:" + servers.provisioning.port(), "otp123");
        assertTrue(login.isFinishing());
        assertEquals(2, SettingsDirectory.getInstance().getProvisionState(context));

        KeyManager3LM keys = KeyManager3LM.getInstance(context);
        assertNotNull(keys.getKey("key"));
        // The key has a two-certificate chain, stored both for normal use and for boot.
        assertEquals(2, keys.getCertificateChain("key").length);
        assertEquals(2, keys.getCertificateChainForBoot("key").length);
        // The routing id is read from the device certificate and used to ask the zone server for
        // the transport key it holds for this device.
        DeviceAddress device = (DeviceAddress) RoutingCertificateUtils.getRoutingAddressFromCertificate(keys.getCertificate("key"));
        byte[] transportKey = zone.transportKey(device.deviceRoutingId).getEncoded();
        assertArrayEquals(transportKey, keys.getSecretKey("keytrans").getEncoded());
        assertArrayEquals(transportKey, keys.getSecretKeyForBoot("keytrans").getEncoded());
        // The router's port was passed to the zone server when it was created, which is how it
        // reaches the stored settings.
        assertEquals(Integer.toString(servers.router.port()), stored(SettingsDirectory.QUEUE_PORT));
        assertEquals("alice@example.com", stored(SettingsDirectory.USER_ID));
        assertEquals(true, IDeviceManager3LM.STATE.get("setBootLock"));

        assertEquals(DeviceConnectionService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        // Back in the app, the status screen opens.
        Activity app = Robolectric.buildActivity(DeviceManager.class).setup().get();
        assertEquals(DeviceStatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(timeout = 30000)
    public void wrongPasswordIsReportedAndRecalledOnTheNextLogin() throws Exception {
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        signIn(login, "bob@example.org@127.0.0.1:" + servers.provisioning.port(), "wrong");
        String error = "Unknown user or wrong one-time password";
        // The alert joins the prefix and the server's error with a space; the toast checked below
        // joins its text with none.
        assertEquals(login.getString(R.string.login_error_prefix) + " " + error,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, SettingsDirectory.getInstance().getProvisionState(context));

        // A new login activity recalls the stored error in a toast.
        Robolectric.buildActivity(UserLoginActivity.class).setup();
        assertEquals(login.getString(R.string.provisioning_failed_previously) + error, ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 30000)
    public void consumerActionProvisionsWithTheDevicesOwnIdentity() throws Exception {
        // The carrier's extended device offers the consumer track; a stock device closes the screen.
        ShadowSystemProperties.override("ro.3LM.extended", "1");
        // The line number matches the account that is expected below as the stored user id.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
        Activity intro = Robolectric.buildActivity(DeviceManager.class,
                new Intent("com.braroria.action.PROVISION_CONSUMER")).setup().get();
        assertFalse(intro.isFinishing());
        accept();
        Intent admin = shadowOf(intro).getNextStartedActivity();
        // The device's own provisioning server (ro.3LM.address on a device).
        DefaultProperties.PROVISIONING_SERVER_ADDR = "127.0.0.1";
        DefaultProperties.PROVISIONING_SERVER_PORT = Integer.toString(servers.provisioning.port());
        shadowOf(intro).receiveResult(admin, Activity.RESULT_OK, null);
        // Provisioning runs in the background, so the status screen appears only after the main
        // looper has been idled.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);

        assertEquals(DeviceStatusActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Consumer provisioning stores state 1, where the enterprise logins store 2.
        assertEquals(1, SettingsDirectory.getInstance().getProvisionState(context));
        assertEquals("5550100@tenant.example", stored(SettingsDirectory.USER_ID));
        assertNotNull(KeyManager3LM.getInstance(context).getKeyForBoot("key"));
    }

    @Test(timeout = 30000)
    public void refusedIdentityIsReprovisionedAndTheLinkComesUp() throws Exception {
        // Provisions the example.org account directly; response code 0 is the expected successful
        // outcome.
        assertEquals(0, new ProvisionDevice(context, "bob@example.org@127.0.0.1:" + servers.provisioning.port(), "otp456")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        // Marks the device as enterprise-provisioned, as a login through the activity would.
        SettingsDirectory.getInstance().setProvisionState(context, ProvisionDevice.PROVISION_ENTERPRISE);
        // A 100 ms backoff step keeps reconnect delays short enough for the ten-second wait below.
        new DmSettingsUtil().update(context, DmSetting.defaultPolicy(URI, SettingsDirectory.QUEUE_BACKOFF_STEP_MILLIS, "100"));
        KeyManager3LM keys = KeyManager3LM.getInstance(context);
        BigInteger refused = ((X509Certificate) keys.getCertificate("key")).getSerialNumber();
        // The router now refuses the current certificate's serial, so the link can come up only
        // once the device holds a different certificate.
        servers.router.revoked.add(refused);

        Semaphore connected = new Semaphore(0);
        // The callback releases the semaphore when the link reports it is connected.
        SecureDeviceConnection link = SecureDeviceConnection.newSecureConnection(context, keys, connected::release);
        try {
            assertTrue(connected.tryAcquire(10, TimeUnit.SECONDS));
            assertNotEquals(refused, ((X509Certificate) keys.getCertificate("key")).getSerialNumber());
        } finally {
            // In a finally block, so the link is torn down even when an assertion fails.
            link.teardown();
        }
    }

    @Test(timeout = 30000)
    public void domainWithoutZoneIsProvisionedByTheNamedServerAndPingsOnce() throws Exception {
        signIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(),
                "bob@example.org@127.0.0.1:" + servers.provisioning.port(), "otp456");
        assertEquals(2, SettingsDirectory.getInstance().getProvisionState(context));
        // With no zone for example.org, the server named in the login is stored as the
        // provisioning server.
        assertEquals("127.0.0.1", stored(SettingsDirectory.PROVISIONING_SERVER_ADDR));
        assertEquals(Integer.toString(servers.provisioning.port()), stored(SettingsDirectory.PROVISIONING_SERVER_PORT));
        waitFor(() -> SettingsDirectory.getInstance().isActivationPingSent(context, ActivationType.DEVICE_ACTIVATION));
        // The servers are shared across tests, so only the last recorded ping is taken to be this
        // test's.
        int pings = servers.provisioning.pings.size();
        assertEquals(ActivationType.DEVICE_ACTIVATION, servers.provisioning.pings.get(pings - 1));
        assertTrue(servers.provisioning.pingSettings.get(pings - 1).contains(
                new Setting(URI, SettingsDirectory.DEVICE_IMEI, IMEI, SettingType.DEVICE_STATUS)));

        // Running a ping of the same type again must not reach the server, because the sent flag
        // is already set.
        new ActivationPing(context, ActivationType.DEVICE_ACTIVATION).run();
        assertEquals(pings, servers.provisioning.pings.size());
    }

    /** Accepts the terms of service. */
    private static void accept() {
        // The terms appear in an alert dialog; idling runs what the click posts to the main
        // thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user signs in; returns once provisioning has ended, in success or in an alert. */
    private static void signIn(Activity login, String user, String password) throws InterruptedException {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // Waits until the activity finishes or the latest alert is no longer the progress dialog,
        // which is the case once an error alert has replaced it.
        waitFor(() -> login.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    /**
     * Checks every 20 ms and fails the test after 20 seconds; idling the main looper on each pass
     * delivers results that background threads post to it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String stored(String key) {
        // Reads the value under URI with a null default.
        return new DmSettingsUtil().retrieve(context, URI, key, null).value;
    }

    /** Sets one of the app's process-wide fields back to its value in a new process. */
    private static void fresh(Class<?> owner, String name, Object value) throws Exception {
        // setAccessible lets private fields be reset, and set with a null receiver requires the
        // field to be static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
