package com.braroria.dm.testing;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

/** What Android does and Robolectric leaves to the test: a bound service is created and its binder handed over. */
public class AppHost {
    public static <T extends Service> T bindable(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        T created = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service),
                created.onBind(intent));
        return created;
    }

    /** The activation ping's throttle is static, so it outlives each test's device: a new device has pinged never. */
    public static void resetPingThrottle() throws Exception {
        java.lang.reflect.Field last = com.braroria.dm.ActivationPing.class.getDeclaredField("sLastPing");
        last.setAccessible(true);
        last.setLong(null, 0);
    }
}
