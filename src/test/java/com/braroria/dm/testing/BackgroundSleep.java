package com.braroria.dm.testing;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep moves its clock on at once. The app's VPN threads poll with it
 * (VpnProxyService waiting for its tunnel, for as long as the process lives; VpnLoadTests between
 * fetches), so off the main thread it waits here, as on a device, rather than spin and race the
 * main looper's clock.
 */
@Implements(SystemClock.class)
public class BackgroundSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
        } else {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
