/*
 * Checks how dm/platform sees the firmware. DeviceManager3LM reports LITE both on a stock device
 * and when the OEM service throws from getVersion. KeyManager3LM gives back a secret key's bytes
 * after saving, initialising and reloading its key stores.
 */
package com.braroria.dm.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import android.os.IBinder;
import android.os.IDeviceManager3LM;

import com.braroria.dm.KeyManager3LM;

/** The hidden key store and the OEM services as dm/platform reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void stockDeviceIsLite() {
        // This class does not extend ManagedDeviceTest, so the OEM services of ShadowManagedDevice
        // are not registered here.
        assertEquals(DeviceManager3LM.DmType.LITE, DeviceManager3LM.getInstance().getDmType());
    }

    /** Firmware whose device-manager service throws from getVersion. */
    @Implements(android.os.ServiceManager.class)
    public static class RefusingFirmware extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            // Every other service name goes to Robolectric's own lookup.
            if (!"DeviceManager3LM".equals(name))
                return ShadowServiceManager.getService(name);
            return new IDeviceManager3LM() {
                @Override
                public int getVersion() {
                    // The SecurityException plays the firmware refusing the caller; the test
                    // expects LITE rather than a failure.
                    throw new SecurityException("not allowed");
                }
            };
        }
    }

    // A sandbox of its own (see ManagedDeviceTest), so the DeviceManager3LM singleton is new here.
    @Test
    @Config(shadows = RefusingFirmware.class, instrumentedPackages = "com.braroria.dm.platform.refusing")
    public void firmwareRefusingTheCallIsLite() {
        assertEquals(DeviceManager3LM.DmType.LITE, DeviceManager3LM.getInstance().getDmType());
    }

    @Test
    public void keyManagerKeepsAKeyAcrossAReload() throws Exception {
        // Reset first, so this test sets the key store password itself.
        android.security.KeyStore.getInstance().reset();
        KeyManager3LM km = KeyManager3LM.getInstance(RuntimeEnvironment.getApplication());
        // The user sets up credential storage, as in the device's settings.
        android.security.KeyStore.getInstance().password("secret-pw");
        KeyManager3LM.reloadKeyStores();
        byte[] raw = "0123456789abcdef".getBytes("UTF-8");
        km.addSecretKey("k1", new SecretKeySpec(raw, "AES"));
        km.saveKeyStores(2);
        km.initialize();
        KeyManager3LM.reloadKeyStores();
        // The bytes must match the 16 raw bytes added before the save and reload.
        assertArrayEquals(raw, km.getSecretKey("k1").getEncoded());
    }
}
