package com.braroria.dm;

import android.content.Context;

/**
 * Moves the device to a policy watermark before the component manager hands that watermark's
 * policies to the components, so the status they write is stamped with it.
 */
public class PolicyManager {
    public PolicyManager(Context context) {
    }

    /**
     * Watermark 0 is the start-up delivery of all stored policies: it keeps the current watermark,
     * which the sync component restores from the stored one.
     */
    public void update(long watermark) {
        if (watermark > 0) {
            SettingsDirectory.setCurrentWatermark(watermark);
        }
    }
}
