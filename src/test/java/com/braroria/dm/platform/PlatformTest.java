package com.braroria.dm.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.braroria.dm.KeyManager3LM;

/** The hidden key store and the OEM services as dm/platform reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void stockDeviceIsLite() {
        assertEquals(DeviceManager3LM.DmType.LITE, DeviceManager3LM.getInstance().getDmType());
    }

    @Test
    public void keyManagerKeepsAKeyAcrossAReload() throws Exception {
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
        assertArrayEquals(raw, km.getSecretKey("k1").getEncoded());
    }
}
