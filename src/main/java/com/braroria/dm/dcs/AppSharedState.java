/*
 * Android Application subclass that only logs its creation and termination through Debug3LM. It
 * also holds two package-visible name constants, and the termination log is tagged with
 * SERVICE_NAME.
 */
package com.braroria.dm.dcs;

import android.app.Application;

import com.braroria.dm.components.Debug3LM;

public class AppSharedState extends Application {
    protected static final String SERVICE_NAME =
            "com.braroria.dm.dcs.DEVICE_TRANSPORT";
    protected static final String TRANSPORT_SERVICE_NAME =
            "com.braroria.dm.DATA_CHANNEL";
    private static final String TAG = AppSharedState.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Debug3LM.spew(TAG, "Created application state");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Debug3LM.spew(TAG + ":" + SERVICE_NAME, "Killed application state");
    }
}
