/*
 * Drives enrolment with an external mail agent: it registers with the agent, posts a notification
 * asking the user to configure, and later pushes configuration XML and a license-key policy
 * through TouchdownClient. State lives in three stored boolean settings under this component's URI
 * (sync enabled, agent installed, agent configured), and shouldConfigure gates registration, the
 * notification and configuration on them. Package intents update the installed and configured
 * flags and retry registration, while the agent's config request and completion arrive as intents
 * relayed by TouchdownClient. initialize must run first, because most methods read mState.
 */
package com.braroria.dm.touchdown;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mdm.android.aidl.RegisterRequest;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.components.DeviceManagerComponentState;
import com.braroria.dm.components.IDeviceManagerComponent;

import java.util.Calendar;
import java.util.Map;

public class TouchDownComponent implements IDeviceManagerComponent {

	public static final String COMPONENT_NAME = "TouchDownComponent";

	private static final String TAG = "TouchDownComponent";
	public static final String TOUCHDOWN_PACKAGE = "com.nitrodesk.nd3lm.nitroid";

	private DeviceManagerComponentState mState;

	/**
	 * Lets register() send a single registration until loadDefaultSettings, or a package-added or
	 * data-cleared intent, resets it.
	 */
	private boolean mRegistered = false;
	private DmSettingsUtil mSettingsUtil = new DmSettingsUtil();


	public static String getConfigXML(Context ctx, String UID, String Passwd,
			String Email, String Server, boolean bautostart) {

		// The correlation id is the current time in milliseconds, so every call produces a new id.
		String lastCorrelationID = "" + Calendar.getInstance().getTimeInMillis();
		return String
		.format("<?xml version='1.0' encoding='utf-8'?>" +
				"<AgentCommands>" +
				"<Command type='configure'>" +
				"<Configure correlationid='%s' userid='%s' email='%s' server='%s' deviceid='%s' devicetype='%s' autostart='%s'>" +
				"</Configure>" +
				"</Command>" +
		"</AgentCommands>",
		lastCorrelationID,
		TextUtils.htmlEncode(UID), TextUtils.htmlEncode(Email), TextUtils.htmlEncode(Server), "DEVMDM124", "TouchDown", bautostart ? "1" : "0");

	}

	/**
	 * Attempts to retrieve the TouchDown license key and send it to TouchDown as a policy.
	 */
	private void setTouchdownPolicies() {
		// Reads the stored license key; a missing setting or a null value means nothing is sent.
		DmSetting touchsetting = mSettingsUtil.retrieve(mState.appContext, "com.braroria.dm.BraroriaSync", "touchdown_license_key", null);
		
		if (touchsetting == null || touchsetting.value == null) {
			return;
		}
		
		// The key is HTML-encoded because it sits inside a single-quoted attribute, where a quote
		// or ampersand would break the XML.
		String XMLcmd = String.format("<?xml version='1.0' encoding='utf-8'?>" +
									  "<Policies>" +
									  "  <Policy name='LicenseKey' value='%s'/>" +
									  "</Policies>", TextUtils.htmlEncode(touchsetting.value));
		// sendCommand drops the command if the agent has not yet registered with TouchdownClient.
		TouchdownClient.sendCommand(mState.appContext, XMLcmd);
	}

	/**
	 * @return true if the setting exists and its value is set, false otherwise
	 */
	private boolean isBooleanSettingTrue(String setting) {
		DmSetting t = mSettingsUtil.retrieve(mState.appContext, "com.braroria.dm.BraroriaSync", setting, null);
		// True only when the setting was found and isValueSet reports true; a missing setting
		// counts as false.
		return t != null && t.isValueSet();
	}

	private void setBooleanSetting(String settingName, boolean value) {
		final String VALUE_TRUE = "1";
		final String VALUE_FALSE = "0";
		
		// Booleans are stored as the strings "1" and "0", matching the "0" check in setPolicies.
		final String v = value ? VALUE_TRUE : VALUE_FALSE;
		DmSetting setting = DmSetting.status("com.braroria.dm.BraroriaSync", settingName, v, 0L);
		// Stores the value under the same URI and name that isBooleanSettingTrue reads back.
		setting.markSuccessful(mSettingsUtil, mState.appContext, v);
	}

	private void notifyUserToConfigure(boolean force) {

		if (shouldConfigure(force)) {
			Intent i = new Intent("windroid.MDMRESTORE_WIZARD");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("windroid.extra.REQUEST_MDM_CONFIG", true);

			// FLAG_ONE_SHOT means the pending intent can be fired only once.
			PendingIntent pi = PendingIntent.getActivity(mState.appContext, 1005/*requestCode*/, i,
					PendingIntent.FLAG_ONE_SHOT);
			
			Resources res = mState.appContext.getResources();
			CharSequence tickerText = res.getString(R.string.email_config);
			long when = System.currentTimeMillis();
			Notification not = new Notification(R.drawable.logo_notification, tickerText, when);

			CharSequence contentText = res.getString(R.string.email_config_ready);
			not.setLatestEventInfo(mState.appContext, tickerText, contentText, pi);
			// Auto-cancel removes the notification when it is tapped; alert-once stops a repost
			// under the same id from alerting again.
			not.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE ;

			NotificationManager nm = (NotificationManager)mState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id means repeated calls replace the existing notification instead of
			// adding another.
			if(nm != null)
				nm.notify(SettingsDirectory.TOUCHDOWN_ID, not);
		}
	}
	
	
	/**
	 * @param force if true, skips the check to see if this was configured already
	 * @return true if the user's email should be pushed to TouchDown
	 */
	private boolean shouldConfigure(boolean force) {
		// Example: with sync enabled, agent installed and configured all true, force false gives
		// false and force true gives true. The mState checks make calls made before initialize
		// return false.
		return mState != null && mState.appContext != null && isBooleanSettingTrue("enable_braroria_sync")
			&& isBooleanSettingTrue("touchdown_installed") && (force || !isBooleanSettingTrue("touchdown_configured"));
	}
	
	
	private void configure(boolean force) {
		
		if (shouldConfigure(force)) {
			// The user's email is read from the sync settings directory, not from this component's
			// URI.
			DmSetting email_setting = mSettingsUtil.retrieve(mState.appContext, SettingsDirectory.URI_SETTINGS_SYNC, SettingsDirectory.USER_ID, null);
			if (email_setting == null || email_setting.value == null) {
				Debug3LM.error(TAG, "No user email found for device", null);
				return; // NO-op
			}
			
			// The email is the only user-specific value; user id, password, server and autostart
			// are fixed.
			TouchdownClient.sendCommand(mState.appContext, getConfigXML(mState.appContext, "touchdown", "", email_setting.value,
					"exchange", true));
			//following sets the touchdown license key
			setTouchdownPolicies();
		} /* else: no-op */
		
	}

	public void register() {

		// Only the first eligible call sends a request; later calls are no-ops until mRegistered
		// is cleared.
		if (!mRegistered && shouldConfigure(false)) {
			
			RegisterRequest reg = new RegisterRequest();
			reg.agentPackageName = TOUCHDOWN_PACKAGE;
			reg.agentServiceClassName = "com.mdm.android.aidl.MDMAgentService";
	
			reg.clientPackageName = "com.braroria.dm";
			reg.clientServiceClassName = TouchdownClient.class.getName();
			// isResponse 0 marks this as an initial request; TouchdownClient.doRegister answers
			// such requests from the agent with isResponse 1.
			reg.isResponse = 0;
			reg.clientName = "BRARORIA";
			
			TouchdownClient.sendRegistrationCommand(mState.deviceConnectionService, reg);
			
			mRegistered = true;
		}
	}

	@Override
	public boolean initialize(DeviceManagerComponentState state) {
		// Must run before any other method, since every path reads mState.appContext or
		// mState.deviceConnectionService.
		mState = state;
		return true;
	}

	@Override
	public void postInitialize() {}

	@Override
	public String getURI() {
		return "com.braroria.dm.BraroriaSync";
	}

	@Override
	public void setPolicies(Map<String, DmSetting> policies) {
		if (policies == null) {
			return;
		}
		
		DmSetting syncSetting = policies.get("enable_braroria_sync");
		if (syncSetting != null) {
			// Each received policy is acknowledged even when sync ends up disabled.
			syncSetting.markSuccessful(mSettingsUtil, mState.deviceConnectionService);
		}
		
		DmSetting licenseSetting = policies.get("touchdown_license_key");
		if (licenseSetting != null) {
			licenseSetting.markSuccessful(mSettingsUtil, mState.deviceConnectionService);
		}
			
		// Registration and the prompt happen only for a set, valid value other than "0": "1"
		// triggers both, while "0" or null triggers neither.
		if (syncSetting != null && !syncSetting.isValueNotSet() && syncSetting.isValidValue()
				&& (syncSetting.value != null && !syncSetting.value.equals("0")))
		{
			//if the sync is set to false -- no registration or configuration 
		    
			register();
			notifyUserToConfigure(false);
		} 
	}

	@Override
	public void loadDefaultSettings() {
		// Clearing the flag lets the next eligible call register again.
		mRegistered = false;
	}

	@Override
	public void teardown() {
	}

	@Override
	public void processIntent(Intent intent) {
        Debug3LM.spew(TAG, "Received touchdown related intent:%s", intent.getAction());
        
        // Expects an intent with a non-null action.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            setBooleanSetting("touchdown_installed", true);
            // A fresh install needs a new registration, so the flag is cleared before register().
            mRegistered = false;
            register();
            notifyUserToConfigure(false);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
            // Cleared agent data loses its configuration, so the configured flag is reset and
            // registration and the prompt repeat.
            setBooleanSetting("touchdown_configured", false);
            mRegistered = false;
            register();
            notifyUserToConfigure(false);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            setBooleanSetting("touchdown_installed", false);
            setBooleanSetting("touchdown_configured", false);
        } else if (intent.getAction().equals(TouchdownClient.ACTION_REQUEST_CONFIG)) {
            // force is true because the agent asked: configuration is sent even if it is already
            // marked configured.
            configure(true);
        } else if (intent.getAction().equals(TouchdownClient.ACTION_CONFIG_COMPLETE)) {
            // Set only when the agent reports completion, which stops later prompts unless force
            // is used.
            setBooleanSetting("touchdown_configured", true);
        }
    }

	@Override
	public void dailyHousekeepingCall() {
	}
}
