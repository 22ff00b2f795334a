package com.braroria.dm.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.components.ComponentManager;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.rpc.dm.Setting;
import com.braroria.rpc.dm.SettingType;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * A component run as the connection service runs it: settings stored as a check-in stores them and
 * dispatched by ComponentManager; intents that start the connection service are kept in started,
 * and those naming a component are handed to it as the service's onStartCommand does.
 */
public class PolicyRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public final DeviceConnectionService service = AppHost.bindable(DeviceConnectionService.class);
    public final List<Intent> started = new ArrayList<Intent>();
    private final DmSettingsUtil util = new DmSettingsUtil();
    private final ComponentManager manager;
    private long watermark;

    public PolicyRun(IDeviceManagerComponent component, String name) throws InterruptedException {
        DeviceManagerComponentState state = new DeviceManagerComponentState(service);
        state.deviceManager = DeviceManager3LM.getInstance();
        manager = new ComponentManager(state);
        manager.addComponent(component, name);
        manager.start().await();
        settle();
    }

    /** A check-in bringing the policies key1, value1, key2, value2, ... of uri. */
    public void checkin(String uri, String... keysAndValues) throws InterruptedException {
        List<Setting> settings = new ArrayList<Setting>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            settings.add(new Setting(uri, keysAndValues[i], keysAndValues[i + 1], SettingType.POLICY));
        util.deDupAndUpdate(app, settings, ++watermark);
        manager.update(watermark).await();
        settle();
    }

    /** Runs the main looper and hands the component its intents until none is left. */
    public void settle() throws InterruptedException {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            started.add(intent);
            if (intent.hasExtra(DeviceConnectionService.COMPONENT_NAME)) {
                manager.update(intent);
                // Intents are not awaitable; a later update is processed after them.
                manager.update(++watermark).await();
            }
        }
    }

    public DmSetting setting(String uri, String key) {
        return util.retrieve(app, uri, key, null);
    }

    public boolean started(String extra) {
        for (Intent intent : started)
            if (intent.hasExtra(extra))
                return true;
        return false;
    }
}
