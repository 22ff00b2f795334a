package com.braroria.dm.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.os.Looper;

import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.ProvisionDevice;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.StandInServers;
import com.braroria.monitoring.Mon;
import com.braroria.standin.EnterpriseStandIn;

/** A stock device linked to the stand-ins (as in ApkAdministrationTest), its policy holding VPN settings. */
@RunWith(RobolectricTestRunner.class)
abstract class VpnDevice {
    private static final String USER = "alice@example.com";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected DeviceConnectionService dcs;

    /**
     * Starts the stand-ins with these VPN settings ("key value") as the policy, provisions the
     * device and starts its connection service.
     */
    protected void startDevice(String... vpnSettings) throws Exception {
        StandInServers.tlsV1();
        StandInServers servers = new StandInServers(data.getRoot());
        servers.write("accounts", USER + " otp123 secret");
        for (int i = 0; i < vpnSettings.length; i++) {
            vpnSettings[i] = SettingsDirectory.URI_DCS + " " + vpnSettings[i];
        }
        servers.write("policy", vpnSettings);
        new EnterpriseStandIn(data.getRoot(), servers.router.port(), servers.provisioning::transportKey,
                Mon.NO_MONITORING_THREAD);
        // A new device: the app's statics outlive each test's application under Robolectric; the
        // streams' shared router registration would be an earlier device's.
        SettingsDirectory.setCurrentWatermark(0);
        ReflectionHelpers.setStaticField(VpnQueueConnection.class, "sConnection", null);
        android.security.KeyStore.getInstance().password("secret-pw");
        assertEquals(0, new ProvisionDevice(app, USER + "@127.0.0.1:" + servers.provisioning.port(), "otp123")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        SettingsDirectory.getInstance().setProvisionState(app, ProvisionDevice.PROVISION_ENTERPRISE);
        dcs = AppHost.bindable(DeviceConnectionService.class);
        dcs.onStartCommand(null, 0, 1);
    }

    @After
    public void stopDevice() {
        dcs.onDestroy();
    }

    /** The status screen, its connection service bound. */
    protected DeviceStatusActivity statusScreen() {
        DeviceStatusActivity screen = Robolectric.buildActivity(DeviceStatusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A port free on loopback, for a vpn_streams entry. */
    protected static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /** A client of a vpn_streams port, once the app listens on it (its VPN monitor looks every 5 s). */
    protected static Socket connect(int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }
}
