package com.braroria.dm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBinder;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.braroria.api.ITransportService;
import com.braroria.api.TransportMessageStreamController;
import com.braroria.dm.ProvisionDevice;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.StandInServers;
import com.braroria.dm.touchdown.TouchdownClient;
import com.braroria.monitoring.Mon;
import com.braroria.standin.EnterpriseStandIn;
import com.braroria.transport.MessageBuffer;
import com.braroria.transport.MessageSocket;
import com.braroria.transport.MessageSocketManager;

/**
 * An app binds the transport of DeviceConnectionService and, through the device's router link,
 * talks to a service of its enterprise server. The router link forces TLSv1, hence the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ApplicationTransportTest {
    private static final String USER = "alice@example.com";
    /** Enterprise service 4 (the mail proxy), sub-address 0, as the transport addresses it. */
    private static final long MAIL_PROXY = 4 << 16;
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The mail client's package and signature, which TouchdownClient accepts. */
    private static class MailClient extends TouchdownClient {
        static final String PACKAGE = PACKAGE_NITRODESK_TOUCHDOWN_3x;
        static final String SIGNATURE = SIGNATURE_NITRODESK_TOUCHDOWN_3x;
    }

    /** Installs the calling app; the calls that follow come from it. */
    private void callsFrom(String pkg, int uid, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
        ShadowBinder.setCallingUid(uid);
    }

    /** The binder of a first bind of this intent: Android hands onBind that bind's intent. */
    private static IBinder bind(DeviceConnectionService dcs, Intent intent) {
        return dcs.onBind(new Intent(intent));
    }

    @Test(timeout = 60000)
    public void mailClientReachesTheMailProxyOverTheRouter() throws Exception {
        StandInServers servers = new StandInServers(data.getRoot());
        servers.write("accounts", USER + " otp123 secret");
        new EnterpriseStandIn(data.getRoot(), servers.router.port(), servers.provisioning::transportKey, Mon.NO_MONITORING_THREAD);
        SettingsDirectory.setCurrentWatermark(0);
        android.security.KeyStore.getInstance().password("secret-pw");
        assertEquals(0, new ProvisionDevice(app, USER + "@127.0.0.1:" + servers.provisioning.port(), "otp123")
                .authenticateUser(ProvisionDevice.PROVISION_ENTERPRISE).responseCode);
        SettingsDirectory.getInstance().setProvisionState(app, ProvisionDevice.PROVISION_ENTERPRISE);
        DeviceConnectionService dcs = AppHost.bindable(DeviceConnectionService.class);
        dcs.onStartCommand(null, 0, 1);

        callsFrom(MailClient.PACKAGE, 10123, MailClient.SIGNATURE);
        TransportMessageStreamController transport =
                new TransportMessageStreamController(bind(dcs, TransportMessageStreamController.bindIntent("touchdown")));
        assertEquals(Long.valueOf(4), transport.getAppId());
        MessageSocketManager<Long> sockets = new MessageSocketManager<Long>(transport, transport.getAppId(), null,
                new ConcurrentHashMap<String, AtomicLong>());
        BlockingQueue<MessageBuffer<Long>> replies = new LinkedBlockingQueue<MessageBuffer<Long>>();
        MessageSocket<Long> socket = sockets.connect(MAIL_PROXY, (short) 0, 30000, replies::add);
        // The echo that the stand-in's mail proxy sends back.
        socket.write("hello".getBytes(), 0, 5);
        ByteBuffer echo = replies.take().getData();
        assertEquals("hello", new String(echo.array(), echo.position(), echo.remaining()));
        socket.close();

        // The link goes down and the app is told.
        servers.router.stop();
        while (sockets.connected) {
            Thread.sleep(50);
        }
        dcs.onDestroy();
    }

    @Test(timeout = 20000)
    public void anotherPackageIsRefused() throws Exception {
        DeviceConnectionService dcs = AppHost.bindable(DeviceConnectionService.class);
        callsFrom("com.example.other", 10124, "30820261");
        Intent intent = TransportMessageStreamController.bindIntent("test_application1");
        // Refused before its sink is used.
        assertEquals(-1, ITransportService.Stub.asInterface(bind(dcs, intent)).register(null));
        // Were the intents filterEquals, Android would hand the mail client this app's binder.
        assertFalse(intent.filterEquals(TransportMessageStreamController.bindIntent("touchdown")));
    }
}
