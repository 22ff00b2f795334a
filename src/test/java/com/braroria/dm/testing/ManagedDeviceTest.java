package com.braroria.dm.testing;

import android.os.IDeviceManager3LM;
import android.os.IOemExtendedApi3LM;

import org.junit.Before;
import org.robolectric.annotation.Config;

/**
 * Tests of a managed device extend this: the firmware's OEM services are present, each test
 * starting from an empty firmware state. The package named below holds nothing; naming it gives
 * these tests a sandbox of their own, so the app's singletons (DeviceManager3LM, OemExtendedApi3LM)
 * never carry one kind of device into tests of the other.
 */
@Config(shadows = ShadowManagedDevice.class, instrumentedPackages = "com.braroria.dm.testing.managed")
public abstract class ManagedDeviceTest {
    @Before
    public void clearFirmwareState() {
        IDeviceManager3LM.STATE.clear();
        IOemExtendedApi3LM.STATE.clear();
    }
}
