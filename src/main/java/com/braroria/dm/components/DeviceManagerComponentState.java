/*
 * Holds the shared objects handed to device-manager components and owns the connection to the
 * message router. initialize either builds that connection, only after the device is provisioned
 * and the key manager is ready, or, when a connection with a reconnection factory already exists,
 * routes the triggering intent to it as a network change or a keepalive. teardown closes the
 * connection and clears it so a later initialize builds a new one.
 */
package com.braroria.dm.components;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.braroria.dm.KeyManager3LM;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.messagequeue.SecureDeviceConnection;
import com.braroria.dm.platform.DeviceManager3LM;

/**
 * Component state for the device manager
 */
public class DeviceManagerComponentState {
    private static final String TAG = DeviceManagerComponentState.class.getSimpleName();
    /**
     * Device manager instance
     */
    public DeviceManager3LM deviceManager;

    /**
     * Key manager instance
     */
    public KeyManager3LM keyManager;

    /**
     * Application context
     */
    public Context appContext;

    /**
     * Settings directory
     */
    public SettingsDirectory settingsDirectory;

    /**
     * Device connection service instance
     */
    public DeviceConnectionService deviceConnectionService;

    /**
     * Message router connection
     */
    public SecureDeviceConnection routerConnection;

    /**
     * The settings directory and application context are set here so provisioning can be checked
     * before any connection exists; the key manager and router connection are filled in later by
     * initialize.
     */
    public DeviceManagerComponentState(DeviceConnectionService deviceConnectionService) {
        this.settingsDirectory = SettingsDirectory.getInstance();
        this.deviceConnectionService = deviceConnectionService;
        this.appContext = deviceConnectionService.getApplicationContext();
    }

    /**
     * Synchronized so two callers cannot both see no connection and each create one; returns false
     * when the device is not provisioned, the key manager is missing or not initialized, or
     * creating the connection yields null, and true otherwise.
     */
    public synchronized boolean initialize(Intent intent) {
        if (routerConnection == null || routerConnection.reconnectionFactory == null) {
            Debug3LM.spew(TAG, "No router connection exists on intent", intent);
            deviceManager = DeviceManager3LM.getInstance();
            // A provision state of 0 means the device is not provisioned
            if (settingsDirectory.getProvisionState(appContext) == 0) {
                Debug3LM.spew(TAG, "Not starting DCS; device not provisioned for "+intent);
                return false;
            }

            // Fetched only after the provisioning check passes, so an unprovisioned device never
            // touches the key manager.
            keyManager = KeyManager3LM.getInstance(appContext);

            if (keyManager == null || !keyManager.isInitialized()) {
                Debug3LM.error(TAG, "Key manager initialization failed. Not starting DCS for " + intent, null);
                return false;
            }

            Debug3LM.spew(TAG, "Creating connection to message router");
            // The sync service's runnable is handed to the new connection so a checkin runs once
            // it connects.
            routerConnection =
                    SecureDeviceConnection.newSecureConnection(deviceConnectionService, keyManager,
                            deviceConnectionService.syncService.newCheckinOnConnectRunnable());
            return routerConnection != null;
        } else {
            Debug3LM.spew(TAG, "Router connection exists. Not creating");
            // The network change arrives as an Intent wrapped in an extra keyed by the
            // connectivity action, and is unwrapped before being passed to the reconnection
            // factory.
            if (intent.hasExtra(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Intent networkChangeWrapper =
                        (Intent) intent.getParcelableExtra(ConnectivityManager.CONNECTIVITY_ACTION);
                routerConnection.reconnectionFactory.handleNetworkChange(networkChangeWrapper);
            } else if (intent.hasExtra(DeviceConnectionService.DCS_KEEPALIVE)) {
                // A keepalive intent stimulated us
                // Make sure the connection is still alive -- do an immediate keepalive check
                routerConnection.sendKeepalive();
            }
        }
        return true;
    }

    public void teardown() {
        if (routerConnection != null) {
            try {
                routerConnection.teardown();
                // Cleared only when teardown returns normally, so the next initialize creates a
                // fresh connection.
                routerConnection = null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
