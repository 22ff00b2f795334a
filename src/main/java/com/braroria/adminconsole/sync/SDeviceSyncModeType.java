package com.braroria.adminconsole.sync;

/**
 * How the device learns of new settings; the setting "device_sync_mode" names one of these
 * constants exactly.
 */
public enum SDeviceSyncModeType {
    /** The server tickles the device, which then checks in. */
    Tickle,
    /** The device checks in directly, and the server pushes settings to it. */
    SettingsPush
}
