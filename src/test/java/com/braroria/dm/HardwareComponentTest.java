/*
 * Runs HardwareComponent through PolicyRun on a device without the OEM services, and checks each
 * policy either in the framework's shadows or through the execution state recorded for its
 * setting. Policies the framework can carry out take effect; the others are marked NOT_SUPPORTED,
 * the emergency lock included, which gets a check-in of its own.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;

import com.braroria.dm.components.HardwareComponent;
import com.braroria.dm.testing.PolicyRun;
import com.braroria.rpc.dm.SettingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Hardware policies on a stock device: what the framework can do is done, the OEM policies are reported unsupported. */
@RunWith(RobolectricTestRunner.class)
public class HardwareComponentTest {
    private static final String URI = SettingsDirectory.URI_APK_HW_ADMIN;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test(timeout = 20000)
    public void stockDeviceAppliesWhatItsFrameworkAllows() throws Exception {
        // The device's alarm tone, one minute long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi starts on so that wifi_enable 0 shows as a change.
        wifi.setWifiEnabled(true);
        PolicyRun run = new PolicyRun(new HardwareComponent(), null);
        // After the URI come key and value pairs; the key of the corp_wifi object becomes the
        // configured network's SSID.
        run.checkin(URI, "alarm_sound", "1", "wifi_enable", "0", "corp_wifi", "{\"corp\":{\"preSharedKey\":\"secret\"}}",
                "usb_enable", "0", "felica_enable", "0");
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SettingsDirectory.ALARM_SOUND_ID));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("corp", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(SettingState.SUCCESS, run.setting(URI, "corp_wifi").executionStateNew);
        assertEquals(SettingState.NOT_SUPPORTED, run.setting(URI, "usb_enable").executionStateNew);
        assertEquals(SettingState.NOT_SUPPORTED, run.setting(URI, "felica_enable").executionStateNew);

        // Even with complete JSON, the lock is reported unsupported on a device without the OEM
        // services.
        run.checkin(URI, "emergency_lock", "{\"enable\":true,\"text\":\"\",\"password\":\"4711\",\"alarm\":false}");
        assertEquals(SettingState.NOT_SUPPORTED, run.setting(URI, "emergency_lock").executionStateNew);
    }
}
