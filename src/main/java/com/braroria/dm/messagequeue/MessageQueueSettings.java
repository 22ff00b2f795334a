/*
 * Loads the message router connection settings from the synced settings store into public fields.
 * reload requires the host and port, then reads numeric backoff and keepalive values that fall
 * back to defaults, plus an optional JSON per-network routing config. The fields change only when
 * host and port are found, so a failed reload leaves the previous values. A static helper
 * separately reads the enterprise server type as an integer code.
 */
package com.braroria.dm.messagequeue;

import android.content.Context;

import com.braroria.dm.DefaultProperties;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.messagequeue.RoutingException;
import com.braroria.messagequeue.address.RoutingAddress;

import org.json.JSONException;

public class MessageQueueSettings {
    private static final String TAG = MessageQueueSettings.class.getSimpleName();

    public String host;
    public String connectionString;
    public int port;
    public long reconnectCutoffMillis;
    public long timeoutStepMillis;
    public long keepaliveTimeout;
    public long keepaliveResponseTimeout;
    public String userId;
    public int backoffSoftReset;
    public DeviceNetworkStateConfig networkConfig;
    public String provisioningAddress;

    public MessageQueueSettings() {
    }

    /**
     * A missing setting or value selects ENTERPRISE_SERVER; a value that is present but not an
     * integer, such as "abc", throws RoutingException with code 1 rather than falling back.
     */
    public static RoutingAddress.AddressClass enterpriseServerType(DmSettingsUtil settings,
            Context context) throws RoutingException {
        DmSetting enterpriseServerType = settings.retrieve(context,
                SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.ENTERPRISE_SERVER_TYPE, null);
        RoutingAddress.AddressClass serverType;
        if (enterpriseServerType == null || enterpriseServerType.value == null) {
            serverType = RoutingAddress.AddressClass.ENTERPRISE_SERVER;
        } else {
            try {
                serverType = RoutingAddress.AddressClass.findByValue(Integer
                        .parseInt(enterpriseServerType.value));
            } catch (NumberFormatException e) {
                throw new RoutingException(1,
                        "Invalid server type for enterprise server: "
                                + enterpriseServerType.value);
            }
        }
        return serverType;
    }

    /**
     * Returns true only when every value has been read and stored; each call builds a fresh
     * DmSettingsUtil and reads the store again, so calling it before each use picks up changed
     * settings.
     */
    public boolean reload(Context context) {
        boolean loadSuccessful = false;
        DmSettingsUtil settings = new DmSettingsUtil();
        DmSetting hostSetting = settings.retrieve(context, SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.QUEUE_HOST, null);
        if (hostSetting == null || hostSetting.value == null) {
            // Host is null. Fail here- return an error to find out when this is happening.
            Debug3LM.error(TAG, "Failed to lookup message router host name", null);
        } else {
            DmSetting portSetting = settings.retrieve(context, SettingsDirectory.URI_SETTINGS_SYNC,
                    SettingsDirectory.QUEUE_PORT, null);
            if (portSetting == null || portSetting.value == null) {
                // Port is null.
                Debug3LM.error(TAG, "Failed to lookup message router port", null);
            } else {
                // The port is read a second time as a number with no default, so text that does
                // not parse, such as "443a", gives null here and fails the load even though the
                // check above passed.
                Long port = lookupNumericSetting(context, settings, SettingsDirectory.QUEUE_PORT,
                        null);
                if (port == null) {
                    Debug3LM.error(TAG, "Failed to lookup message router port", null);
                } else {
                    Long backoff = lookupNumericSetting(context, settings,
                            SettingsDirectory.QUEUE_BACKOFF_CUTOFF_MILLIS,
                            DefaultProperties.QUEUE_BACKOFF_CUTOFF_MILLIS);
                    Long timeoutStep = lookupNumericSetting(context, settings,
                            SettingsDirectory.QUEUE_BACKOFF_STEP_MILLIS,
                            DefaultProperties.QUEUE_BACKOFF_STEP_MILLIS);
                    Long keepaliveTimeout = lookupNumericSetting(context, settings,
                            SettingsDirectory.QUEUE_KEEPALIVE_TIMEOUT_MILLIS,
                            DefaultProperties.QUEUE_KEEPALIVE_TIMEOUT_MILLIS);
                    Long keepaliveResponseTimeout = lookupNumericSetting(context, settings,
                            SettingsDirectory.QUEUE_KEEPALIVE_RESPONSE_TIMEOUT_MILLIS,
                            DefaultProperties.QUEUE_KEEPALIVE_RESPONSE_TIMEOUT_MILLIS);
                    // This key is a literal string rather than a SettingsDirectory constant; its
                    // default applies when the setting is missing or not a number.
                    Long backoffSoftReset = lookupNumericSetting(context, settings,
                            "queue_backoff_soft_reset",
                            DefaultProperties.QUEUE_BACKOFF_SOFT_RESET);
                    DmSetting networkConfig = settings.retrieve(context,
                            SettingsDirectory.URI_SETTINGS_SYNC,
                            "device_network_state_config", null);
                    // This fallback is used when no network config is stored or it fails to parse.
                    // The keepalive in milliseconds becomes seconds by integer division, so 30000
                    // gives 30 and 999 gives 0, and it is paired with the router port.
                    DeviceNetworkStateConfig netConf = new DeviceNetworkStateConfig(
                        new DeviceNetworkStateConfig.RoutingConfig(keepaliveTimeout.intValue() / 1000, port.intValue()));
                    if (networkConfig == null || networkConfig.value == null) {
                        // Can ignore
                    } else {
                        try {
                            String value = networkConfig.value;
                            // the value string may be wrapped in quotes, which need to be stripped off,
                            // or the parse() will fail
                            if (value.startsWith("'"))
                                    value = value.substring(1);
                            // A value like '{}' loses its leading quote above and its trailing one
                            // here, leaving {}; a single stray quote on either side is removed on
                            // its own.
                            if (value.endsWith("'"))
                                    value = value.substring(0, value.length()-1);
                            // A parsed config replaces the fallback entirely, so its default route
                            // comes from its own default key, or else 600 seconds and port 443,
                            // not from the keepalive and port read above.
                            netConf = new DeviceNetworkStateConfig(value);
                        } catch (JSONException e) {
                            Debug3LM.error(TAG, "Failed to parse network state config. Using default.", e);
                        }
                    }
                    // Fields are assigned together only after every lookup has succeeded, so a
                    // load that fails earlier changes none of them.
                    this.host = hostSetting.value;
                    this.port = port.intValue();
                    this.reconnectCutoffMillis = backoff;
                    this.timeoutStepMillis = timeoutStep;
                    this.keepaliveTimeout = keepaliveTimeout;
                    this.keepaliveResponseTimeout = keepaliveResponseTimeout;
                    this.backoffSoftReset = backoffSoftReset.intValue();
                    this.networkConfig = netConf;
                    
                    DmSetting connectionStringSetting = settings.retrieve(context,
                            SettingsDirectory.URI_SETTINGS_MSG_ROUTER,
                            SettingsDirectory.MSG_ROUTER_LIST, null);
                    // Left unchanged when the router list is absent; otherwise semicolon
                    // separators become commas, so a;b becomes a,b.
                    if (connectionStringSetting != null && connectionStringSetting.value != null) {
                        this.connectionString = connectionStringSetting.value.replace(';', ',');
                    }

                    Debug3LM.spew(TAG, "Loaded message router settings");
                    loadSuccessful = true;
                }
            }
        }
        return loadSuccessful;
    }

    /**
     * Returns the parsed long, or the default when the setting is missing or its text is not a
     * number; with a null default both cases give null, which callers treat as failure.
     */
    private Long lookupNumericSetting(Context context, DmSettingsUtil settings, String property,
            Long defaultValue) {
        Long lookupValue = null;
        DmSetting setting = settings.retrieve(context, SettingsDirectory.URI_SETTINGS_SYNC,
                property, null);
        if (setting == null || setting.value == null) {
            if (defaultValue != null) {
                // Require caller to specifically ask for null
                lookupValue = defaultValue;
            }
        } else {
            try {
                lookupValue = Long.parseLong(setting.value);
            } catch (NumberFormatException e) {
                lookupValue = defaultValue;
            }
        }
        return lookupValue;
    }


}
