/*
 * Stands in for Android's ServiceManager on a managed device: two OEM service names resolve to
 * fixed binders, and every other name goes to Robolectric's lookup.
 */
package com.braroria.dm.testing;

import android.os.IBinder;
import android.os.IDeviceManager3LM;
import android.os.IOemExtendedApi3LM;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/** A managed device: the firmware's OEM services are registered; other services as Robolectric has them. */
@Implements(ServiceManager.class)
public class ShadowManagedDevice extends ShadowServiceManager {
    /**
     * One instance per name for the process; ManagedDeviceTest clears their STATE maps before each
     * test.
     */
    private static final IBinder DEVICE_MANAGER = new IDeviceManager3LM();
    private static final IBinder OEM_EXTENDED_API = new IOemExtendedApi3LM();

    @Implementation
    protected static IBinder getService(String name) {
        if ("DeviceManager3LM".equals(name))
            return DEVICE_MANAGER;
        if ("OemExtendedApi3LM".equals(name))
            return OEM_EXTENDED_API;
        return ShadowServiceManager.getService(name);
    }
}
