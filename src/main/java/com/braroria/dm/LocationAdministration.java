package com.braroria.dm;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;
import com.braroria.dm.dcs.DeviceConnectionService;

import java.util.Map;

/**
 * Applies the location policies: location_frequency asks for a location report every so many
 * seconds (0 stops the reports), and a set location_one_time asks for one report. Each report is
 * stored as the current_location status "latitude,longitude,accuracy,time" and sent by a forced
 * check-in. While reports are wanted the GPS and network providers are switched on through the
 * platform; their earlier states are kept in the internal URI and put back when reporting stops.
 */
public class LocationAdministration implements IDeviceManagerComponent, LocationListener
{
    private static final String TAG = LocationAdministration.class.getSimpleName();
    private static final String URI = SettingsDirectory.URI_LOCATION;
    private static final String INTERNAL_URI = SettingsDirectory.URI_INTERNAL_LOCATION;

    /** The providers switched on, and the internal keys that keep their earlier states. */
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    private static final String[] SAVED_STATES = {
        SettingsDirectory.LOCATION_GPS_STATE, SettingsDirectory.LOCATION_NETWORK_STATE };

    private DeviceManagerComponentState mState;
    private DmSettingsUtil mDmSettingsUtil = new DmSettingsUtil();
    private LocationManager mLocationManager;
    private long mFrequencySeconds = 0;
    private boolean mOneTimePending = false;

    /**
     * Listener of a one-time report, apart from the periodic one so neither replaces the other's
     * requests: the first fix from either provider ends it.
     */
    private final LocationListener mOneTimeListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (LocationAdministration.this) {
                mLocationManager.removeUpdates(this);
                mOneTimePending = false;
                report(location);
                if (mFrequencySeconds <= 0) {
                    try {
                        restoreProviders();
                    } catch (NoSuchMethodException e) {
                        Debug3LM.error(TAG, e);
                    }
                }
            }
        }
    };

    @Override
    public boolean initialize(DeviceManagerComponentState state)
    {
        mState = state;
        mLocationManager = (LocationManager) state.appContext.getSystemService(Context.LOCATION_SERVICE);
        return true;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public String getURI()
    {
        return URI;
    }

    /**
     * current_location is this component's own status and comes back with the policies; it is
     * ignored. The frequency is applied on every delivery, so reports resume after a restart.
     */
    @Override
    public synchronized void setPolicies(Map<String, DmSetting> policies) {
        DmSetting frequency = policies.get(SettingsDirectory.LOCATION_FREQUENCY);
        if (frequency != null) {
            try {
                setFrequency(Long.parseLong(frequency.value.trim()));
                frequency.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
            } catch (NumberFormatException e) {
                frequency.markFailed(mDmSettingsUtil, mState.deviceConnectionService,
                        DmSetting.ExecutionErrorCodes.BAD_SERVER_COMMAND);
            } catch (NoSuchMethodException e) {
                frequency.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService,
                        DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
            }
        }

        DmSetting oneTime = policies.get(SettingsDirectory.LOCATION_ONE_TIME);
        if (oneTime != null && !oneTime.isExecuted() && oneTime.isValueSet()) {
            try {
                enableProviders();
                mOneTimePending = true;
                for (String provider : PROVIDERS) {
                    mLocationManager.requestSingleUpdate(provider, mOneTimeListener,
                            Looper.getMainLooper());
                }
                oneTime.markSuccessful(mDmSettingsUtil, mState.deviceConnectionService);
            } catch (NoSuchMethodException e) {
                oneTime.markNotSupported(mDmSettingsUtil, mState.deviceConnectionService,
                        DmSetting.ExecutionErrorCodes.SOFTWARE_NA);
            }
        }
    }

    private void setFrequency(long seconds) throws NoSuchMethodException {
        Debug3LM.spew(TAG, "Location report every %d s", seconds);
        mFrequencySeconds = seconds;
        mLocationManager.removeUpdates(this);
        if (seconds > 0) {
            enableProviders();
            for (String provider : PROVIDERS) {
                mLocationManager.requestLocationUpdates(provider, seconds * 1000, 0, this,
                        Looper.getMainLooper());
            }
        } else if (!mOneTimePending) {
            restoreProviders();
        }
    }

    /**
     * The states before the first switch-on are kept until they are put back, so a restart in
     * between does not take the switched-on states for the user's own.
     */
    private void enableProviders() throws NoSuchMethodException {
        if (!isStateStored()) {
            for (int i = 0; i < PROVIDERS.length; i++) {
                storeInternal(SAVED_STATES[i],
                        mLocationManager.isProviderEnabled(PROVIDERS[i]) ? "1" : "0");
            }
            storeInternal(SettingsDirectory.LOCATION_STATE_STORED, "1");
        }
        for (String provider : PROVIDERS) {
            mState.deviceManager.setLocationProviderEnabled(provider, true);
        }
    }

    private void restoreProviders() throws NoSuchMethodException {
        if (isStateStored()) {
            for (int i = 0; i < PROVIDERS.length; i++) {
                DmSetting saved = mDmSettingsUtil.retrieveWithDefault(mState.appContext,
                        INTERNAL_URI, SAVED_STATES[i], "0");
                mState.deviceManager.setLocationProviderEnabled(PROVIDERS[i], "1".equals(saved.value));
            }
            storeInternal(SettingsDirectory.LOCATION_STATE_STORED, "0");
        }
    }

    private boolean isStateStored() {
        DmSetting stored = mDmSettingsUtil.retrieveWithDefault(mState.appContext, INTERNAL_URI,
                SettingsDirectory.LOCATION_STATE_STORED, "0");
        return "1".equals(stored.value);
    }

    private void storeInternal(String key, String value) {
        mDmSettingsUtil.update(mState.appContext, DmSetting.defaultPolicy(INTERNAL_URI, key, value));
    }

    /** Periodic reports; runs on the main looper. */
    @Override
    public synchronized void onLocationChanged(Location location) {
        report(location);
    }

    private void report(Location location) {
        String value = location.getLatitude() + "," + location.getLongitude() + ","
                + location.getAccuracy() + "," + location.getTime();
        Debug3LM.spew(TAG, "Location report %s", value);
        mDmSettingsUtil.update(mState.appContext, DmSetting.status(URI,
                SettingsDirectory.LOCATION_CURRENT, value, SettingsDirectory.getCurrentWatermark()));
        DeviceConnectionService.forceCheckin(mState.appContext);
    }

    @Override
    public void processIntent(Intent intent) {
    }

    @Override
    public void loadDefaultSettings() {
    }

    @Override
    public void dailyHousekeepingCall() {
    }

    /**
     * Teardown also reaches a component never initialized. The saved provider states stay stored
     * for the next start.
     */
    @Override
    public void teardown()
    {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(mOneTimeListener);
        }
    }
}
