/*
 * Holds per-network routing settings, each a poll interval in seconds and a port, keyed as wifi,
 * 3g or default. The settings are read from and written to a JSON object of that shape. A lookup
 * falls back to the default entry when the named network has none.
 */
package com.braroria.dm.messagequeue;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNetworkStateConfig {
    /**
     * The field initializer runs before either constructor body, so a JSON-built config without a
     * default key keeps 600 seconds and port 443.
     */
    private RoutingConfig mDefault = new RoutingConfig(600, 443);
    private RoutingConfig mWifi;
    private RoutingConfig m3G;

    public DeviceNetworkStateConfig(RoutingConfig rc) {
        mDefault = rc;
    }
    
    public DeviceNetworkStateConfig(String jsonConfig) throws JSONException {
        parse(jsonConfig);
    }
    
	public void parse(String jsonConfig) throws JSONException {
		// Null here only when the RoutingConfig constructor was given null; keys absent from the
		// JSON leave earlier values in place.
		if (mDefault == null) {
			// Defaults
			mDefault = new RoutingConfig(600, 443);
		}
		JSONObject jObj = new JSONObject(jsonConfig);
		if (jObj.has("wifi")) {
			mWifi = new RoutingConfig(jObj.getJSONObject("wifi"));
		}
		if (jObj.has("3g")) {
			m3G = new RoutingConfig(jObj.getJSONObject("3g"));
		}
		if (jObj.has("default")) {
			mDefault = new RoutingConfig(jObj.getJSONObject("default"));
		}
	}
    
    /**
     * Any name other than wifi or 3g goes straight to the default, and a null name throws
     * NullPointerException from equals.
     */
    public RoutingConfig getRoutingConfig(String network) {
        RoutingConfig current = null;
        if (network.equals("wifi")) {
            current = mWifi;
        } else if (network.equals("3g")) {
            current = m3G;
        }
        // This isn't an error..logic is: If it's wifi, and wifi isn't set, use
        // default.
        // If it's 3g, and 3g isn't set, use default. If it's something else (LTE?)
        // default, while we wait for someone to configure it right.
        if (current == null) {
            current = mDefault;
        }
        return current;
    }
    
    public static class RoutingConfig extends com.braroria.messagequeue.RoutingConfig {
        public static final String POLL_SEC = "poll_sec";
        public static final String PORT = "port";
        public RoutingConfig(int keepAliveTimeoutInSeconds, int port) {
            super(keepAliveTimeoutInSeconds, port);
        }
        /**
         * Both poll_sec and port must be present as integers, or getInt throws JSONException.
         */
        public RoutingConfig(JSONObject jObj) throws JSONException {
            super(jObj.getInt(POLL_SEC), jObj.getInt(PORT));
        }
        
        /**
         * Writes the inherited fields back under the same keys the JSON constructor reads, so a
         * round trip gives the same pair.
         */
        public JSONObject toJSONObject() throws JSONException {
        	JSONObject jObj = new JSONObject();
        	jObj.accumulate(POLL_SEC, poll_sec);
        	jObj.accumulate(PORT, port);
        	return jObj;
        }
        
        public String toString() {
        	String result = "<unserializable>";
			try {
				result = toJSONObject().toString();
			} catch (JSONException e) {
				// unreachable
			}
        	return result;
        }
    }
    
	/**
	 * Unset wifi and 3g entries are left out, so parsing the result restores the same fields.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jObj = new JSONObject();
		if (mWifi != null) {
			jObj.accumulate("wifi", mWifi.toJSONObject());
		}
		if (m3G != null) {
			jObj.accumulate("3g", m3G.toJSONObject());
		}
		if (mDefault != null) {
			jObj.accumulate("default", mDefault.toJSONObject());
		}
		return jObj;
	}

	public String toString() {
		String result = "<unserializable>";
		try {
			result = toJSONObject().toString();
		} catch (JSONException e) {
			// unreachable
		}
		return result;
	}
    
}
