/*
 * Binds the device-manager API service and calls it as different apps. Each caller is made by
 * installing a package with a uid and a signing certificate and then setting that uid as the
 * Binder caller. The results are read from the IDeviceManager3LM.STATE map and from the settings
 * entry that records the API user's package. The first test calls from the test's own uid and then
 * from a package signed with the first whitelisted key; only the second call records a user and
 * sends an activation ping to a local provisioning server, whose address and port were stored
 * beforehand. The second test calls from a package with another certificate and checks that
 * nothing is changed.
 */
package com.braroria.dm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IDeviceManager3LM;
import android.util.Base64;

import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.ManagedDeviceTest;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;
import com.braroria.standin.ProvisioningStandIn;

/** On a managed device: other apps bind the device-manager API, whose calls reach the OEM service. */
@RunWith(RobolectricTestRunner.class)
public class ApiDeviceManager3LMTest extends ManagedDeviceTest {
    /**
     * A new folder for each test serves as the data root of that test's provisioning server.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DmSettingsUtil util = new DmSettingsUtil();

    /** The activation ping's throttle is static: other tests of this sandbox ping too. */
    @Before
    @After
    public void clearPingThrottle() throws Exception {
        // The reset before lets the ping awaited in the first test go out even if an earlier test
        // in this sandbox pinged; the reset after leaves no throttle behind for later tests.
        AppHost.resetPingThrottle();
    }

    /** The API as an app bound it; later calls come from the package installed with uid and certificate. */
    private IDeviceManagerApi bound() {
        // The intent names the API interface and this app's package, which is what onBind is
        // given.
        Intent intent = new Intent(IDeviceManagerApi.class.getName()).setPackage(app.getPackageName());
        // A new service is created on every call; because the binder is local, asInterface hands
        // back the service's own stub, so calls run on the test thread with no IPC.
        return IDeviceManagerApi.Stub.asInterface(Robolectric.buildService(ApiDeviceManager3LM.class).create().get().onBind(intent));
    }

    /**
     * The package is installed before the uid is set, so the uid reported by later calls matches
     * an installed package with this certificate.
     */
    private void callsFrom(String pkg, int uid, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The calling uid stays set until it is changed; calls made before the first callsFrom
        // carry the test's own uid.
        ShadowBinder.setCallingUid(uid);
    }

    private DmSetting apiUser() {
        // Null until a call from a whitelisted package has recorded its package name.
        return util.retrieve(app, SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.API_USER_PACKAGE, null);
    }

    @Test(timeout = 30000)
    public void ownUidAndWhitelistedSignerReachTheOemService() throws Exception {
        ProvisioningStandIn provisioning = new ProvisioningStandIn(data.getRoot(), 0, 0);
        // Where provisioning left the provisioning server's address.
        util.update(app, DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.PROVISIONING_SERVER_ADDR, "127.0.0.1"));
        // The port comes from the running server, so the ping reaches it.
        util.update(app, DmSetting.defaultPolicy(SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.PROVISIONING_SERVER_PORT,
                Integer.toString(provisioning.port())));
        IDeviceManagerApi api = bound();
        api.setBluetoothEnabled(false);
        // The call from the test's own uid reaches the state map directly.
        assertEquals(false, IDeviceManager3LM.STATE.get("bluetoothEnabled"));
        // A call from the app's own uid records no API user.
        assertNull(apiUser());

        // The private static sKeys array is read through reflection; its first entry is Base64
        // text, decoded here with the DEFAULT flag (0) into certificate bytes.
        Field keys = PublicKeyWhitelist.class.getDeclaredField("sKeys");
        keys.setAccessible(true);
        // uid 10123 differs from the app's own uid, so this call is checked against the whitelist.
        callsFrom("com.example.mdm", 10123, Base64.decode(((String[]) keys.get(null))[0], 0));
        api.setBluetoothEnabled(true);
        // The getter reads back what the setter just stored, from the same caller.
        assertEquals(true, api.getBluetoothEnabled());
        // The local package of the whitelist entry.
        assertEquals("com.mobileiron", apiUser().value);
        // The ping is sent in the background; this loop polls until it arrives, and the test
        // timeout of 30000 ms limits the wait.
        while (provisioning.pings.isEmpty()) {
            Thread.sleep(50);
        }
        // Exactly one ping arrived, and its type is API activation.
        assertEquals(Arrays.asList(ActivationType.API_ACTIVATION), provisioning.pings);
        // The first ping carries the recorded API user package as a device-status setting.
        assertTrue(provisioning.pingSettings.get(0).contains(new Setting(SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.API_USER_PACKAGE, "com.mobileiron", SettingType.DEVICE_STATUS)));
    }

    @Test
    public void packageSignedByAnotherKeyIsRefused() throws Exception {
        IDeviceManagerApi api = bound();
        // The certificate is read from the release_cert raw resource, so the signature differs
        // from the whitelisted key.
        callsFrom("com.example.other", 10124, IOUtils.toByteArray(app.getResources().openRawResource(R.raw.release_cert)));
        api.setBluetoothEnabled(false);
        // containsKey is false: the refused setter left no entry in the map, not even a false one.
        assertFalse(IDeviceManager3LM.STATE.containsKey("bluetoothEnabled"));
        // The firmware would say true; the refused call answers false. The version is anyone's.
        assertFalse(api.getBluetoothEnabled());
        assertEquals(1, api.getVersion());
        // A refused call records no API user.
        assertNull(apiUser());
    }
}
