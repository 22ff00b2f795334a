/*
 * Tests three rules of the settings sync and policy dispatch. A check-in response whose watermark
 * equals the stored one stores nothing. A component gets only the settings of its own URI and only
 * the intents launched under its name; the Recorder below keeps both so the test can read what the
 * ComponentManager handed over. A timed await on a PolicyUpdateFuture returns on time even while
 * another thread waits on the same future without a limit.
 */
package com.braroria.dm.dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.ComponentManager;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.components.PolicyUpdateFuture;
import com.braroria.dm.testing.AppHost;
import com.braroria.dm.testing.PolicyRun;
import com.braroria.rpc.dm.CheckinMessage;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the settings sync and the policy dispatch rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {
    /**
     * APP is both the URI the Recorder claims and the URI of the test settings, so settings under
     * it are the ones the manager dispatches to the Recorder.
     */
    private static final String APP = "com.example.App";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAtTheStoredWatermarkAreNotTaken() throws Exception {
        DeviceConnectionService dcs = AppHost.bindable(DeviceConnectionService.class);
        // The stored watermark and the response's watermark are both 5, so the response counts as
        // already taken.
        SettingsDirectory.setCurrentWatermark(5);
        new SettingsClientStore(dcs, dcs.syncService).handleCheckinResponse(null, new CheckinMessage().setWatermark(5)
                .setDeviceSettings(Arrays.asList(new Setting(APP, "color", "red", SettingType.POLICY))));
        // A null retrieve means the red colour setting was never written.
        assertNull(new DmSettingsUtil().retrieve(app, APP, "color", null));
    }

    @Test(timeout = 20000)
    public void aComponentGetsTheNewSettingsOfItsUriAndTheIntentsThatNameIt() throws Exception {
        Recorder recorder = new Recorder();
        PolicyRun run = new PolicyRun(recorder, "Recorder");
        run.checkin(APP, "color", "red");
        run.checkin("com.example.Other", "size", "2");
        // Two check-ins but one recorded policy map: the com.example.Other setting does not match
        // the Recorder's URI.
        assertEquals(1, recorder.policies.size());
        // The map handed to setPolicies is keyed by setting key, so "color" leads to the stored
        // value.
        assertEquals("red", recorder.policies.get(0).get("color").value);

        // "Nobody" names no added component, so only the "delivered" intent should reach the
        // Recorder once settle hands the started intents on.
        DeviceConnectionService.launchService(app, "Nobody", new Intent("dropped"));
        DeviceConnectionService.launchService(app, "Recorder", new Intent("delivered"));
        run.settle();
        assertEquals(Arrays.asList("delivered"), recorder.intents);
    }

    @Test
    public void aTimedWaitEndsWhileAnotherWaitsUntimedForTheSameUpdate() throws Exception {
        DeviceConnectionService dcs = AppHost.bindable(DeviceConnectionService.class);
        // The manager is not started, so the update is never processed.
        PolicyUpdateFuture future = new ComponentManager(new DeviceManagerComponentState(dcs)).update(1);
        // This thread never wakes, because the update is never processed; being a daemon, it
        // cannot keep the test JVM alive.
        Thread untimed = new Thread(() -> {
            try {
                future.await();
            } catch (InterruptedException e) {
            }
        });
        untimed.setDaemon(true);
        untimed.start();
        // Waits until the untimed thread is parked, so the timed waiter is the second one on the
        // future, the case under test.
        while (untimed.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        Thread timed = new Thread(() -> {
            try {
                future.await(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        });
        timed.setDaemon(true);
        timed.start();
        // The five-second join leaves wide room over the 100 ms limit; a live thread here would
        // mean the timed await stayed blocked behind the untimed one.
        timed.join(5000);
        assertFalse(timed.isAlive());
    }

    /** Keeps what the component manager hands it. */
    private static class Recorder implements IDeviceManagerComponent {
        /**
         * One entry per setPolicies call, in order.
         */
        final List<Map<String, DmSetting>> policies = new ArrayList<Map<String, DmSetting>>();
        /**
         * Only the actions of the intents, in the order processIntent got them.
         */
        final List<String> intents = new ArrayList<String>();

        public boolean initialize(DeviceManagerComponentState state) {
            return true;
        }

        public void setPolicies(Map<String, DmSetting> settings) {
            policies.add(settings);
        }

        public void processIntent(Intent intent) {
            intents.add(intent.getAction());
        }

        /**
         * The manager matches settings to this component by the URI returned here.
         */
        public String getURI() {
            return APP;
        }

        public void teardown() {
        }

        public void loadDefaultSettings() {
        }

        public void postInitialize() {
        }

        public void dailyHousekeepingCall() {
        }
    }
}
