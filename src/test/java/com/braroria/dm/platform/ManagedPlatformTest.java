package com.braroria.dm.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braroria.dm.testing.ManagedDeviceTest;

/** On a managed device dm/platform reaches the OEM service. */
@RunWith(RobolectricTestRunner.class)
public class ManagedPlatformTest extends ManagedDeviceTest {
    @Test
    public void settersReadBackThroughTheService() throws Exception {
        DeviceManager3LM dm = DeviceManager3LM.getInstance();
        assertEquals(DeviceManager3LM.DmType.WITH_3LM, dm.getDmType());
        dm.setBluetoothEnabled(false);
        assertFalse(dm.getBluetoothEnabled());
    }
}
