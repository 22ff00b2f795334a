/*
 * Reacts to SSL failures on the device connection by reprovisioning the device and swapping in a
 * fresh SSL stream factory. It acts only on errors whose text contains the SSL library failure
 * message, and only when the key manager is initialized and either the key store test or the
 * provision state returns 1. Attempts are limited to ten within a window that starts at the first
 * counted attempt.
 */
package com.braroria.dm.messagequeue;

import android.content.Context;

import com.braroria.dm.KeyManager3LM;
import com.braroria.dm.ProvisionDevice;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.messagequeue.IContainerFactory;
import com.braroria.messagequeue.client.ISSLExceptionHandler;
import com.braroria.messagequeue.client.SSLProtocolStreamFactory;

public class ReprovisionHandler implements ISSLExceptionHandler {

    public static final String TAG = ReprovisionHandler.class.getSimpleName();


    private KeyManager3LM mKeyManager;
    private Context mContext;
    private final int MAX_REPROVISION_ATTEMPTS = 10;
    /**
     * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before being
     * widened to long.
     */
    private final long REPROVISION_COUNT_RESET_WINDOW = 24 * 60 * 60 * 1000;
    private long mReprovisionAttempts = 0;
    private long mFirstReprovisionTimestamp = 0;
    private SecureDeviceConnection mConnection;

    public ReprovisionHandler(SecureDeviceConnection connection, Context context, KeyManager3LM mgr) {
        mKeyManager = mgr;
        mContext = context;
        mConnection = connection;
    }

    @Override
    public void handleException(Throwable t,
            IContainerFactory reconnectionFactory) {
        SettingsDirectory settings = SettingsDirectory.getInstance();
        if (t != null && t.toString().indexOf("Failure in SSL library") >= 0
                && mKeyManager.isInitialized()
                && (mKeyManager.testKeyStore() == 1  || 
                    settings.getProvisionState(mContext) == 1)) {

            // After ten attempts, another try is allowed only once more than 24 hours have passed
            // since the first; the counter then restarts at zero, and the timestamp is renewed
            // below.
            if (mReprovisionAttempts >= MAX_REPROVISION_ATTEMPTS) {
                // If attempted way too many times, also try to reset the
                // counter
                if (System.currentTimeMillis() - mFirstReprovisionTimestamp > REPROVISION_COUNT_RESET_WINDOW) {
                    mReprovisionAttempts = 0;
                    Debug3LM.warn(TAG, "Resetting the reprovisioning limit");
                } else {
                    Debug3LM.error(TAG, "Too many attempts to reprovision; giving up", null);
                    return;
                }
            }
                
            Debug3LM.warn(TAG, "Attempting to reprovision device");
            ProvisionDevice provisioner = ProvisionDevice.createForReprovisioning(mContext,
                    mKeyManager);
            if (provisioner == null) {
                Debug3LM.error(TAG, "No stored user name or server to reprovision with", null);
                return;
            }
            provisioner.reprovisionDevice();
            
            // Stamped only for the first attempt of a window, so the 24 hours count from it rather
            // than from the latest attempt; the count rises whatever reprovisionDevice did, but
            // not when no provisioner was created.
            if (mReprovisionAttempts == 0) {
                mFirstReprovisionTimestamp = System.currentTimeMillis();
            }
            mReprovisionAttempts++;

            // The new factory uses the settings stored by reprovisioning and reuses this handler,
            // so later SSL failures on it come back here; a null factory leaves the old base
            // factory in place.
            SSLProtocolStreamFactory streamFactory = mConnection.newSSLStreamFactory(mContext, this);
            if (streamFactory == null) {
                // Invalid configuration
                Debug3LM.error(TAG, "Invalid connectivity settings received from server after reprovisioning", null);
            } else {
                reconnectionFactory.setBaseFactory(streamFactory);
            }
            
        }
        
    }

}
