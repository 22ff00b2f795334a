/*
 * Applies hardware policies: USB, ADB, WiFi on and off, a WiFi SSID whitelist, WiFi network
 * provisioning from JSON, NFC, further radios through sExtendedApi, a find-phone sound and an
 * emergency lock. setPolicies hands each map to setPoliciesStatic. That method runs an emergency
 * unlock first, then the ordinary policies unless the device is still emergency locked, and the
 * emergency lock last; each policy is marked successful, failed or not supported through
 * sDmSettingsUtil. All state is static, so initialize must run before any policy, and the two
 * broadcast receivers reach that same state through mState. The lock state, the owner info and the
 * audio levels from before a lock or sound are kept in the settings store, so initialize can
 * re-apply the lock after a restart and the unlock can restore the rest.
 */
package com.braroria.dm.components;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;

import com.braroria.dm.DeviceStatusActivity;
import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSetting.ExecutionErrorCodes;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.R;
import com.braroria.dm.SettingsDirectory;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.OemExtendedApi3LM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HardwareComponent contains device management methods related to the
 * hardware functions of the Android device.
 */
public class HardwareComponent implements IDeviceManagerComponent {
	private static final String TAG = "HardwareComponent";
	/**
	 * Settings URI of this component; getURI returns it, setPoliciesStatic reads stored hardware
	 * policies under it, and EmergencyLockReceiver builds its unlock policy with it.
	 */
	private static final String URI = SettingsDirectory.URI_APK_HW_ADMIN;

	// Supporting classes and references
	private static final DmSettingsUtil sDmSettingsUtil = new DmSettingsUtil();
	/**
	 * Treated as possibly null: each path to emergency lock, unlock or the extra radio policies
	 * checks it first and marks the policy not supported when it is null.
	 */
	private static final OemExtendedApi3LM sExtendedApi = OemExtendedApi3LM.getInstance();
	/**
	 * Used without null checks; a platform method it lacks surfaces as NoSuchMethodException,
	 * which callers turn into a not-supported result.
	 */
	private static final DeviceManager3LM sDeviceManager = DeviceManager3LM.getInstance();
 
	// Component references
	private static DeviceManagerComponentState mState;

	// System services
 	private static Vibrator mVibrator;
 	/**
 	 * These service handles are set by initialize and read afterwards by the static helpers and
 	 * the receivers.
 	 */
 	private static AudioManager mAudioManager;
 	private static AlarmManager mAlarmManager;
    /**
     * Application context kept for processWifiWhitelist, which checks it for null before reaching
     * the WiFi service.
     */
    private static Context sContext;
 	
 	// Alarm and sound control
 	private static MediaPlayer mPlayer;
 	/**
 	 * Non-null only while a repeating vibrate alarm is programmed; cancelVibrateAlarm cancels
 	 * through it and then clears it.
 	 */
 	private static PendingIntent mPendingIntent = null;
 	private static long[] mPattern = { 0, 1000, 500 };
 	/**
 	 * Value that getNfcState, getFelicaState, getInfraredState and getOneSegState report after a
 	 * write when the hardware is absent, which turns the policy into not supported.
 	 */
 	private static final int STATE_UNSUPPORTED = -1;
	/**
	 * Stream used by the media player and by every volume read and write, so saved and restored
	 * levels refer to the same stream.
	 */
	private static final int STREAM_SYSTEM_ENFORCED = 7;
 	/**
 	 * The vibrate alarm fires every VIBRATE_PERIOD ms and each firing vibrates for
 	 * VIBRATE_DURATION ms, so with 1500 and 1000 the phone buzzes for one second and then pauses
 	 * for half a second.
 	 */
 	private static final int VIBRATE_PERIOD = 1500;
 	private static final int VIBRATE_DURATION = 1000;
	/**
	 * Delay in ms before playFindPhoneSound's timer stops the sound.
	 */
	private static final int FIVE_SEC = 5000;
 	   
    /**
     * Creates the component and its media player
     */
	public HardwareComponent() {
		// The player is static, so each new instance replaces the player that earlier instances
		// set up; initialize then configures it.
		mPlayer = new MediaPlayer();
	}
	
	private static void setUserPresentReceiverActive( boolean active ){
		// Enabling the receiver lets it get ACTION_USER_PRESENT broadcasts; setting it back to the
		// default state leaves whatever the manifest declares. DONT_KILL_APP keeps the running
		// process, and with it the static state, alive across the change.
		PackageManager pm = mState.appContext.getPackageManager();
		ComponentName who = new ComponentName( mState.appContext, EmergencyLockReceiver.class );
		pm.setComponentEnabledSetting( who, active ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP );
	}
    /**
     * Initializes the component
     * @param state the component state for this component
     */
	@Override
	public boolean initialize( DeviceManagerComponentState state ){
		// The contexts and service handles must be stored before anything below, since every
		// helper reads them from these static fields.
		sContext = state.appContext;
		mState = state;
		mVibrator = (Vibrator)mState.appContext.getSystemService( Context.VIBRATOR_SERVICE );
		mAudioManager = (AudioManager)mState.appContext.getSystemService( Context.AUDIO_SERVICE );
		mAlarmManager = (AlarmManager)mState.appContext.getSystemService( Context.ALARM_SERVICE );
        // The stream type has to be set before prepare is called; looping keeps the sound going
        // until stop is called.
        mPlayer.setAudioStreamType( STREAM_SYSTEM_ENFORCED );

        mPlayer.setLooping( true );
		// Falls back to the default ringtone when no alarm sound is configured.
		Uri alert = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
        if( null == alert ){
        	alert = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
        }
        // A failure here is only logged, and initialize still returns true.
        try {
            mPlayer.setDataSource( mState.appContext, alert );
        } catch( IllegalArgumentException e ) {
        	Debug3LM.error( TAG, e );
        } catch( SecurityException e ) {
        	Debug3LM.error( TAG, e );
        } catch( IllegalStateException e ) {
        	Debug3LM.error( TAG, e );
        } catch( IOException e ) {
        	Debug3LM.error( TAG, e );
        }

        // After a restart the stored emergency lock is re-applied: the user-present receiver is
        // enabled again and the extended API gets the stored text and alarm flag. The player and
        // vibrate alarm are not restarted here.
        if( isPersistentlyLocked() ){
        	setUserPresentReceiverActive( true );
        	Debug3LM.spew( TAG, "Activated emergency lock receiver on init" );
        	if( null != sExtendedApi ){
        		try {
        			sExtendedApi.setEmergencyLock( false, getPersistentlyLockedText(), getPersistentlyLockedAlarm() );
        			Debug3LM.spew( TAG, "Activated emergency lock state on init" );
				} catch( NoSuchMethodException e ) {
					// A missing extended API method only prints the trace; initialization still
					// succeeds.
					e.printStackTrace();
				}
        	}
        }
		return true;
	}
    /**
     * Allows the component to communicate with other components within the
     * same process. Will be called after all components are  already initialized.
     */
	@Override
	public void postInitialize(){
	}
    /**
     * Tells you the URI of the component settings so you can load them.
     * @return the URI of the component settings
     */
	@Override
	public String getURI(){
		return URI;
	}
	/**
	 * Static synchronized, so it shares the class monitor with programVibrateAlarm and the lock,
	 * unlock and sound methods; with no alarm programmed it does nothing.
	 */
	private static synchronized void cancelVibrateAlarm(){
		if( null != mPendingIntent ){
			Debug3LM.spew( TAG, "Cancelling existing vibrate alarm" );
			mAlarmManager.cancel( mPendingIntent );
			mPendingIntent = null;
		}
	}
	private static synchronized void programVibrateAlarm(){
		// Cancelling first keeps at most one repeating alarm alive, so repeated emergency locks
		// don't stack vibrations.
		cancelVibrateAlarm();
		// Programs AlarmManager to call receiver
		Intent intent = new Intent( mState.appContext, AlarmManagerReceiver.class );
		// Request code 0 and no flags; the receiver only vibrates, so the intent carries no
		// extras.
		mPendingIntent = PendingIntent.getBroadcast( mState.appContext, 0, intent, 0 );
		// RTC_WAKEUP wakes the device for each firing; the first one comes VIBRATE_PERIOD ms from
		// now.
		mAlarmManager.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + VIBRATE_PERIOD, VIBRATE_PERIOD, mPendingIntent );
		Debug3LM.spew( TAG, "Set repeating alarm %d", VIBRATE_PERIOD );
	}

	/**
	 * Stores previously active owner info for later restore
	 */
	private static void rememberOwnerInfo(){
		// If the platform lacks the owner info methods, 0 and empty text are stored, so
		// recallOwnerInfo later returns empty.
		int enabled = 0;
		String info = null;
		try {
			enabled = sDeviceManager.getOwnerInfoEnabled();
			info = sDeviceManager.getOwnerInfo();
		} catch( NoSuchMethodException e ) {
		}
		// Null owner info is stored as empty text.
		if( null == info ){
			info = "";
		}
		// Saved under internal keys so removeEmergencyLock can pass the owner info to the extended
		// API when the lock ends.
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_OWNER_INFO_ENABLED, "emergency_lock", Integer.toString( enabled ) ));
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_OWNER_INFO, "emergency_lock", info ));
	}
	
	/**
	 * Recalls previously active owner info.
	 * @return The owner info, or empty if previously disabled
	 */
	private static String recallOwnerInfo(){
		// Returns the stored text only when the stored enabled flag is exactly "1"; any other
		// value, including the default "0", gives an empty string.
		String result = "";
		DmSetting internalOwnerEnabled = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_OWNER_INFO_ENABLED, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_OWNER_INFO_ENABLED, "emergency_lock", "0" ));
		if( "1".equals( internalOwnerEnabled.value )){
			DmSetting internalOwnerInfo = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_OWNER_INFO, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_OWNER_INFO, "emergency_lock", "" ));
			result = internalOwnerInfo.value;
		}
		return result;
	}
	/**
	 * Stores previously active audio parameters for later restore
	 */
	private static void rememberAudioInfo(){
		
		// -1 marks that nothing is stored; recallAudioInfo writes it back after restoring.
		DmSetting internalRingerMode = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", "-1" ));
		DmSetting internalVolume = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", "-1" )); 		

		// Don't overwrite already stored values
		try {
			// If either value is already stored (0 or more), an earlier lock or find-phone sound
			// saved the levels before raising them, and saving now would record the raised levels
			// instead. A non-numeric stored value falls through and is overwritten.
			if( 0 <= Integer.parseInt( internalRingerMode.value )){
				return;
			}
			if( 0 <= Integer.parseInt( internalVolume.value )){
				return;
			}
		} catch( NumberFormatException e ) {
		}
		int ringerMode = -1;
		int volume = -1;
		// Without an AudioManager, -1 is stored for both, and recallAudioInfo then skips them.
		if( null != mAudioManager ){
			ringerMode = mAudioManager.getRingerMode();
			volume = mAudioManager.getStreamVolume( STREAM_SYSTEM_ENFORCED );
		}
		// Stores the current values
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", Integer.toString( ringerMode ) ));
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", Integer.toString( volume ) ));
	}
	/**
	 * Restores the previously stored audio parameters and clears the stored values.
	 */
	private static void recallAudioInfo(){
		DmSetting internalRingerMode = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", "-1" ));
		DmSetting internalVolume = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", "-1" )); 		

		int ringerMode = -1;
		int volume = -1;
		// If a value fails to parse, it and the values after it stay -1 and are skipped; for
		// example, mode "2" with volume "x" restores only the ringer mode.
		try {
			// Recalls the current values
			ringerMode = Integer.parseInt( internalRingerMode.value );
			volume = Integer.parseInt( internalVolume.value );
		} catch( NumberFormatException e ) {
		}
		if( null != mAudioManager ){
			// Volume is set before the ringer mode, and each only when it is 0 or more, so an
			// unset value leaves the current level alone.
			if( 0 <= volume ){
				mAudioManager.setStreamVolume( STREAM_SYSTEM_ENFORCED, volume, 0 );
			}
			if( 0 <= ringerMode ){
				mAudioManager.setRingerMode( ringerMode );
			}
			// Resets both to -1 so the next rememberAudioInfo stores fresh values; this happens
			// only when an AudioManager exists.
			sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_MODE, "emergency_lock", Integer.toString( -1 ) ));
			sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_AUDIO_INFO_VOLUME, "emergency_lock", Integer.toString( -1 ) ));
		}
	}
	
	/**
	 * Returns true if the device is emergency locked
	 */
	private static boolean isPersistentlyLocked(){
		// Only the exact string "1" counts as locked; the default "0" is used when nothing is
		// stored.
		DmSetting lockedStateInternal = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK, "emergency_lock", "0" )); 		
		return "1".equals( lockedStateInternal.value );
	}
	
	/**
	 * Returns the persistent lock text
	 */
	private static String getPersistentlyLockedText(){
		DmSetting lockedTextInternal = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_TEXT, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_TEXT, "emergency_lock", "" )); 		
		return lockedTextInternal.value;
	}
	
	/**
	 * Returns the persistent lock alarm state
	 */
	private static boolean getPersistentlyLockedAlarm(){
		// Only "1" means the lock was set with an alarm.
		DmSetting lockedAlarmInternal = sDmSettingsUtil.retrieve( mState.appContext, SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_ALARM, "emergency_lock", DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_ALARM, "emergency_lock", "0" )); 		
		return "1".equals( lockedAlarmInternal.value );
	}
	
	/**
	 * Stores the state into the persistent settings store
	 * @param locked true if device should be persistently locked
	 */
	private static void setPersistentlyLocked( boolean locked ){
		// Clearing form: stores unlocked with empty text and no alarm.
		setPersistentlyLocked( locked, "", false );
	}
	
	/**
	 * Stores the state into the persistent settings store
	 * @param locked true if device should be persistently locked
	 */
	private static void setPersistentlyLocked( boolean locked, String text, boolean alarm ){
		// These three values are what initialize reads back to re-apply the lock after a restart.
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK, "emergency_lock", locked ? "1" : "0" ));
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_TEXT, "emergency_lock", text ));
		sDmSettingsUtil.update( mState.appContext, DmSetting.defaultPolicy( SettingsDirectory.URI_INTERNAL_EMERGENCY_LOCK_ALARM, "emergency_lock", alarm ? "1" : "0" ));
	}
	
	/**
	 * Sets the DM policies for this component. Policies are passed as name-value
	 * pairs of key-DmSetting.
	 * @param policies a map of policies to set
	 */
	@Override
	public void setPolicies( Map<String,DmSetting> policies ){
		// Delegates to the static version so EmergencyLockReceiver can run policies without an
		// instance.
		setPoliciesStatic( policies );
	}
	
	private static void processWifiWhitelist( DmSetting policy ){
		// Before Ice Cream Sandwich the SSID filter is reported as not supported without touching
		// the platform.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );
			return;
		}
		// A null or blank value is read as an empty object, which gives an empty SSID list.
		String policy_value = "{}";
		if( ( null != policy.value ) && ( 0 != policy.value.trim().length() ) ){
			policy_value = policy.value;
		}
		try {
			// Creates the whitelist
			JSONObject jsonWifiLock = new JSONObject( policy_value );
			JSONArray jsonSsids = null;
			ArrayList<String> wifiSsids = new ArrayList<String>();

			// SSIDs
			if( jsonWifiLock.has( "ssids" )){
				// A missing "ssids" key leaves the list empty; a "ssids" value that is not an
				// array throws JSONException and fails the policy.
				jsonSsids = jsonWifiLock.getJSONArray( "ssids" );
			}
			if( null != jsonSsids ){
				for( int ix=0; ix<jsonSsids.length(); ix++ ){
					// Null entries are skipped, so ["Home", null] gives one SSID.
					if( !jsonSsids.isNull( ix )){
						wifiSsids.add( jsonSsids.getString( ix ));
					}
				}
			}
			try{
				// The filter is handed to the platform even when empty; a missing method marks the
				// policy not supported before any saved network is removed.
				sDeviceManager.setSsidFilter( wifiSsids );
			} catch( NoSuchMethodException e ){
				policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );
				return;
			}
			// Saved networks are pruned only for a non-empty list, so an empty whitelist removes
			// nothing here.
			if( ( wifiSsids.size() > 0 ) && ( null != sContext )){
				WifiManager service = (WifiManager)sContext.getSystemService( Context.WIFI_SERVICE );
				List<WifiConfiguration> networks = service.getConfiguredNetworks();
				if( null == networks ){ networks = new ArrayList<WifiConfiguration>(); }
				for( WifiConfiguration config : networks ){
					String ssid = config.SSID;
					// Configured SSIDs may be stored in double quotes; the quotes are stripped
					// before comparing, so a stored SSID written as "Office" with its quotes
					// matches the entry Office.
					if( ( '"' == ssid.charAt( 0 ) ) && ( '"' == ssid.charAt( ssid.length() - 1 ))){
						ssid = config.SSID.substring( 1, config.SSID.length() - 1 );
					}
					// Each saved network not on the list is removed, and saveConfiguration then
					// persists the removals.
					if( !wifiSsids.contains( ssid )){
						service.removeNetwork( config.networkId );
					}
				}
				service.saveConfiguration();
			}
			policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
		} catch( JSONException e ) {
			policy.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.BAD_SERVER_COMMAND );
		}
	}
	/**
	 * Converts an int mask into a BitSet, lowest bit first: 5 (binary 101) sets bits 0 and 2. Zero
	 * or a negative value gives an empty set. The loop stops at the set's size, and the overflow
	 * error is logged only if bits remain beyond it.
	 */
	private static BitSet toBS( int bits ){
		BitSet res = new BitSet();
		for( int ix=0; ( bits > 0 ) && (( ix < res.size() ) ); ix++, bits /= 2 ){
			if( 1 == bits % 2 ){
				res.set( ix );
			}
		}
		if( bits > 0 ){
			Debug3LM.error( TAG, "BitSet overflow", null );
		}
		return res;
	}
	/**
	 * Each top-level key of the JSON value is an SSID, and its object holds the WifiConfiguration
	 * fields to set; fields left out keep their current or default values.
	 */
	@SuppressWarnings("boxing")
	private static void processWifiProvisioning( DmSetting policy ){
		WifiManager wm = ( WifiManager )mState.appContext.getSystemService( Context.WIFI_SERVICE );

        // Without the WiFi service the policy fails as hardware not available.
        if( null == wm ){ 
            policy.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA ); 
            Debug3LM.warn( TAG, "Could not access WiFi manager service" );

        } else { 
        	List<WifiConfiguration> curAps = wm.getConfiguredNetworks();
        	if( null == curAps ){ curAps = new ArrayList<WifiConfiguration>(); }

			String policy_value = "{}";
			// A null or blank value is read as an empty object.
			if( ( null != policy.value ) && ( 0 != policy.value.trim().length() ) ){
				policy_value = policy.value;
			}
    		try {
    			// Enumerates the APs in the JSON object
                JSONObject jsonWifiCorp = new JSONObject( policy_value );
                Iterator<String> jsonWifiCorpKeys = jsonWifiCorp.keys();
                // Set as soon as any key exists, so an empty object is marked successful without
                // saving the configuration.
                boolean changedSomething = false;
                while( jsonWifiCorpKeys.hasNext() ){
                	changedSomething = true;
                	String apKey = jsonWifiCorpKeys.next();
                    JSONObject jsonWifiApSpec = jsonWifiCorp.getJSONObject( apKey );
            		WifiConfiguration newApConfig = new WifiConfiguration();
            		boolean apExists = false;
                    for( WifiConfiguration curAp : curAps ){
                    	// A key matches an existing network only on exact equality with its stored
                    	// SSID string; the first match is edited in place, otherwise a new
                    	// configuration is built with the key as its SSID.
                    	if( curAp.SSID.equals( apKey )){
                    		apExists = true;
                    		newApConfig = curAp;
                    		Debug3LM.spew( TAG, "Current WiFi config "  + apKey );
        					break;
                    	}
                    }
            		if( !apExists ){
        				newApConfig.SSID = apKey;
        				Debug3LM.spew( TAG, "New WiFi config "  + apKey );
            		}
                    if( jsonWifiApSpec.has( "BSSID" )){
                    	newApConfig.BSSID = jsonWifiApSpec.getString( "BSSID" );
                    }
                    if( jsonWifiApSpec.has( "allowedAuthAlgorithms" )){
                    	// Masks arrive as ints and become BitSets through toBS, replacing the
                    	// whole existing set.
                    	newApConfig.allowedAuthAlgorithms = toBS( jsonWifiApSpec.getInt( "allowedAuthAlgorithms" ));
                    }
                    if( jsonWifiApSpec.has( "allowedGroupCiphers" )){
                    	newApConfig.allowedGroupCiphers = toBS( jsonWifiApSpec.getInt( "allowedGroupCiphers" ));
                    }
                    if( jsonWifiApSpec.has( "allowedKeyManagement" )){
                    	newApConfig.allowedKeyManagement = toBS( jsonWifiApSpec.getInt( "allowedKeyManagement" ));
                    }
                    if( jsonWifiApSpec.has( "allowedPairwiseCiphers" )){
                    	newApConfig.allowedPairwiseCiphers = toBS( jsonWifiApSpec.getInt( "allowedPairwiseCiphers" ));
                    }
                    if( jsonWifiApSpec.has( "allowedProtocols" )){
                    	newApConfig.allowedProtocols = toBS( jsonWifiApSpec.getInt( "allowedProtocols" ));
                    }
                    if( jsonWifiApSpec.has( "hiddenSSID" )){
                    	// A value of the wrong type throws JSONException and fails the whole
                    	// policy; the configuration is then not saved by this call, though earlier
                    	// add and update calls in the loop have already run.
                    	newApConfig.hiddenSSID = jsonWifiApSpec.getBoolean( "hiddenSSID" );
                    }
                    if( jsonWifiApSpec.has( "preSharedKey" )){
                    	newApConfig.preSharedKey = jsonWifiApSpec.getString( "preSharedKey" );
                    }
                    if( jsonWifiApSpec.has( "priority" )){
                    	newApConfig.priority = jsonWifiApSpec.getInt( "priority" );
                    }
                    if( jsonWifiApSpec.has( "status" )){
                    	newApConfig.status = jsonWifiApSpec.getInt( "status" );
                    }
                    // WEP keys
                    if( jsonWifiApSpec.has( "wepKeys" )){
                    	JSONArray wepKeysJs = jsonWifiApSpec.getJSONArray( "wepKeys" );
                    	// Always four slots: a shorter array leaves the missing slots null,
                    	// because isNull is true past the end, and entries after index 3 are
                    	// ignored.
                    	String wepKeys[] = new String[4];
                    	for( int ix=0; ix<wepKeys.length; ix++ ){
                    		if( !wepKeysJs.isNull( ix )){
                    			wepKeys[ix] = wepKeysJs.getString( ix );
                    		} else {
                    			wepKeys[ix] = null;
                    		}
                    	}
                    	newApConfig.wepKeys = wepKeys;
                    }
                    if( jsonWifiApSpec.has( "wepTxKeyIndex" )){ 
                    	newApConfig.wepTxKeyIndex = jsonWifiApSpec.getInt( "wepTxKeyIndex" );
                    }
                    Debug3LM.spew( TAG, "Config: " + newApConfig.toString());
            		// Existing entries are updated through their networkId; new ones are added.
            		if( apExists ){
                        wm.updateNetwork( newApConfig );
            		} else {
                        wm.addNetwork( newApConfig );
            		}
                }
            	// Saving happens once after all keys; a failed save fails the policy as hardware
            	// not available.
            	if( changedSomething && !wm.saveConfiguration() ){
    				policy.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );
            		Debug3LM.warn( TAG, "Could not save WiFi config" );
            	} else {
    				policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
            	}
    		} catch( JSONException e ) {
    			policy.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.BAD_SERVER_COMMAND );
    		}
        }
	}
	/**
	 * Order matters here: the unlock runs first so the persistent-lock check below sees the new
	 * state, ordinary policies come next, and the emergency lock comes last.
	 */
	private static void setPoliciesStatic( Map<String,DmSetting> policies ){

		// OEM service extensions
		if( policies.containsKey( "emergency_unlock" )){
			// Only the unlock runs at this point, before the persistent-lock check, so an unlock
			// in the same map frees the other policies to run.
			if( null != sExtendedApi ){
				setOemExtendedApiPolicy( "emergency_unlock", policies.get( "emergency_unlock" ));
			} else {
				Debug3LM.spew( TAG, "No platform support for emergency unlock" );
				DmSetting policy = policies.get( "emergency_unlock" );
				policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );
			}
			// After an unlock, stored values of these hardware policies are added to the map when
			// the caller did not send them, so the loop below re-applies them; the caller's map is
			// modified.
			String[] hwPolicyKeys = {
					"wifi_enable",
					"nfc_enable",
					"felica_enable",
					"ir_enable",
					"oneseg_enable",
			};
			for( String hwPolicyKey : hwPolicyKeys ){
				if( !policies.containsKey( hwPolicyKey )){
					// A null default means nothing is added for a policy that was never stored.
					DmSetting policy = sDmSettingsUtil.retrieve( mState.deviceConnectionService, URI, hwPolicyKey, null );
					if( null != policy ){
						policies.put( hwPolicyKey, policy );
					}
				}
			}
		}
		
		// This flag picks up if an emergency lock going in requires turning off find my phone alarm instantly
		boolean suppressFindPhoneSound = false;
		// When an emergency lock arrives in the same map, alarm_sound is marked successful without
		// playing.
		if( policies.containsKey( "emergency_lock" )){
			suppressFindPhoneSound = true;
		}

		// If device is persistently locked for emergency reasons, no other policies may process.
		if( !isPersistentlyLocked() ){
			// While the device stays locked, every policy except the emergency ones is left
			// untouched, neither applied nor marked.
			for( Map.Entry<String,DmSetting> entry : policies.entrySet() ){
				String key = entry.getKey();
				DmSetting policy = entry.getValue();
				
				// These policies are handled separately.
				if( key.equals( "emergency_lock" )
				||  key.equals( "emergency_unlock" )){
					continue;
				}
				try {
					if( key.equals( "alarm_sound" )){
						// Plays once per policy; an already executed alarm_sound is neither
						// replayed nor marked again.
						if( !policy.isExecuted() ){
							if( !suppressFindPhoneSound ){
								playFindPhoneSound();
							}
							policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
						 }
		
					// USB blocking
					} else if( key.equals( "usb_enable" )){
						// 0 blocks USB and any other number unblocks it; a non-number, including
						// null, fails the policy as a bad server command.
						int newState = Integer.parseInt( policy.value );
						sDeviceManager.blockUsb( 0 == newState );
						try {
							// The return value is not read; the call only probes whether the
							// platform supports querying the USB state.
							sDeviceManager.isUsbBlocked();
							policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
						} catch( NoSuchMethodException e ) {
							policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );
						}
					// WiFi
					} else if( key.equals( "wifi_enable" )){
						int newState = Integer.parseInt( policy.value );
						// 0 also turns WiFi off through WifiManager before the platform receives
						// the new state.
						if( 0 == newState ){
							(( WifiManager )mState.appContext.getSystemService( Context.WIFI_SERVICE )).setWifiEnabled( false );
						}
						sDeviceManager.setWifiState( newState );
						policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
					// ADB shutdown
					} else if( key.equals( "adb_enable" )){
						// Only the exact string "0" blocks ADB; any other value unblocks it.
						sDeviceManager.blockAdb( "0".equals( policy.value ));
						policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
				
					// WiFi filter
					} else if( key.equals( "lock_wifi" )){
						processWifiWhitelist( policy );
				
					// WiFi provisioning
					} else if( key.equals( "corp_wifi" )){
						processWifiProvisioning( policy );
						
					// NFC handling
					} else if( key.equals( "nfc_enable" )){
						sDeviceManager.setNfcState( Integer.parseInt( policy.value ));
						// The state is written first and then read back; STATE_UNSUPPORTED after
						// the write marks the hardware as missing.
						if( sDeviceManager.getNfcState() == STATE_UNSUPPORTED ){
							policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );
						} else {
							policy.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
						}
		
					} else {
						// Remaining keys, including felica_enable, ir_enable and oneseg_enable, go
						// to the extended API when it is present.
						if( null != sExtendedApi ){
							setOemExtendedApiPolicy( key, policy );
						} else {
							policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );
						}
					}
				} catch( NoSuchMethodException e ){
					Debug3LM.spew( TAG, "Method not found, skipping", e );
					policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );
				} catch( NumberFormatException e ){
					// Parse errors in any branch fail only this policy, and the loop goes on to
					// the next one.
					policy.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.BAD_SERVER_COMMAND );
				}
			}
		}
		
		// The emergency lock has to be last, as it cancels any other hardware policy.
		if( policies.containsKey( "emergency_lock" )){
			// Runs after the loop so it overrides any hardware policy applied above; it runs even
			// if the device was already locked.
			if( null != sExtendedApi ){
				setOemExtendedApiPolicy( "emergency_lock", policies.get( "emergency_lock" ));
			} else {
				Debug3LM.spew( TAG, "No platform support for emergency lock" );
				DmSetting policy = policies.get( "emergency_lock" );
				policy.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );
			}
		}
	}
	/**
	 * Sets default settings for this component if no settings file was found.
	 */
	@Override
	public void loadDefaultSettings(){
	}
	/**
	 * Tears down the component.
	 */
	@Override
	public void teardown(){
	}
	/**
	 * Asks the component to process an intent that happened within the same
	 * process.
	 * @param intent The intent to process
	 */
	@Override
	public void processIntent( Intent intent ){
	}
	/**
	 * Performs housekeeping daily tasks on the component.
	 */
	@Override
	public void dailyHousekeepingCall(){    
	}
	/**
	 * Enabled only while an emergency lock is active; the first time the user passes the lock
	 * screen, it sends an emergency unlock with value "1". It does nothing while mState is null,
	 * that is, before initialize has run in this process.
	 */
	public static class EmergencyLockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ){
			if( null == intent || !Intent.ACTION_USER_PRESENT.equals( intent.getAction() )){
				return;
			}
			if( null != mState ){
				HashMap<String,DmSetting> unlockPolicy = new HashMap<String,DmSetting>();
				unlockPolicy.put( "emergency_unlock", DmSetting.defaultPolicy( URI, "emergency_unlock", "1" ));
				setPoliciesStatic( unlockPolicy );
			}
		}
	}
	/**
	 * Dispatches lock, unlock and the FeliCa, IR and OneSeg switches to the extended API. An
	 * unknown key is only logged, and its setting is left unmarked.
	 */
	private static void setOemExtendedApiPolicy( String key, DmSetting setting ){
		boolean isForceCheckinNeeded = false;
		try {
			// Emergency lock
			if( key.equals( "emergency_lock" )){
				// Lock and unlock request a check-in afterwards, even when they fail.
				isForceCheckinNeeded = true;
				setEmergencyLock( setting );
				// Also marked successful when setEmergencyLock skipped an already executed
				// setting.
				setting.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
			
			// Emergency unlock
			} else if( key.equals( "emergency_unlock" )){
				isForceCheckinNeeded = true;
				removeEmergencyLock( setting );
				setting.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
			
			// FeliCa
			} else if( key.equals( "felica_enable" )){
				// Same write-then-read pattern as NFC.
				sExtendedApi.setFelicaState( Integer.parseInt( setting.value ));
				if( sExtendedApi.getFelicaState() == STATE_UNSUPPORTED ){
					setting.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );		
				} else {
	        		setting.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
				}
	    	
			// IR
			} else if( key.equals( "ir_enable" )){
				sExtendedApi.setInfraredState( Integer.parseInt( setting.value ));
				if( sExtendedApi.getInfraredState() == STATE_UNSUPPORTED ){
					setting.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );	
				} else {
	        		setting.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
				}
				
			// OneSeg
			} else if( key.equals( "oneseg_enable" )){
				sExtendedApi.setOneSegState( Integer.parseInt( setting.value ));
				if( sExtendedApi.getOneSegState() == STATE_UNSUPPORTED ){
					setting.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.HARDWARE_NA );	
				} else {
	        		setting.markSuccessful( sDmSettingsUtil, mState.deviceConnectionService );
				}
	    		
			} else {
				Debug3LM.spew( TAG, "Unknown key for OemExtendedApi: " + key  );
			}
		} catch( NumberFormatException e ){
			e.printStackTrace();
			setting.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.BAD_SERVER_COMMAND );	
		} catch( NoSuchMethodException e ){
			setting.markNotSupported( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.SOFTWARE_NA );		
		} catch( JSONException e ) {
            Debug3LM.error( TAG, "Error parsing JSON", e );
            setting.markFailed( sDmSettingsUtil, mState.deviceConnectionService, ExecutionErrorCodes.BAD_SERVER_COMMAND );		
		}
		// The forced check-in runs after the result has been recorded.
		if( isForceCheckinNeeded ){
			DeviceConnectionService.forceCheckin( mState.deviceConnectionService );
		}
	}

	/**
	 * The value must be a JSON object with "enable", "text", "password" and "alarm"; a missing key
	 * or wrong type throws JSONException, which the caller reports as a bad server command. An
	 * already executed setting is skipped, so a replayed lock does not reset the password or
	 * restart the alarm.
	 */
	private static synchronized void setEmergencyLock( DmSetting setting ) throws NoSuchMethodException, JSONException {
		
		// Only one run through of emergency lock is allowed
		if(!setting.isExecuted()){
			
			// Sets the persistent locked state
			JSONObject json = new JSONObject( setting.value );
			// Requires "enable" to be present as a boolean.
			json.getBoolean( "enable" );
			String text = json.getString( "text" );
			String password = json.getString( "password" );
			boolean alarm = json.getBoolean( "alarm" );
				
			// Resets the emergency lock information collector if hardware is now free.
			if( !isPersistentlyLocked() ){
				rememberOwnerInfo();
				if( alarm ){
					rememberAudioInfo();
				}
			}
			// Stored before the device is locked, so the lock survives a restart through
			// initialize.
			setPersistentlyLocked( true, text, alarm );
			// With the receiver on, the user passing the lock screen triggers the emergency
			// unlock.
			setUserPresentReceiverActive( true );
			Debug3LM.spew( TAG, "Activated emergency lock receiver" );
			// Sets password
			DevicePolicyManager dpm = (DevicePolicyManager) mState.appContext.getSystemService( Context.DEVICE_POLICY_SERVICE );
			// The given password becomes the new screen lock, and lockNow then shows the lock
			// screen at once.
			dpm.resetPassword( password, 0 );
			Debug3LM.spew( TAG, "Reset device pwd and locked" );
	
			// Locks device
			dpm.lockNow();
			Debug3LM.spew( TAG, "Screen locked" );
	
			// If alarm is specified, sounds it
			if( alarm ){
				Debug3LM.spew( TAG, "Playing emergency alarm" );
				// Normal ringer mode, an unmuted stream and maximum volume make the alarm audible
				// even from silent mode.
				mAudioManager.setRingerMode( AudioManager.RINGER_MODE_NORMAL );
				mAudioManager.setStreamMute( STREAM_SYSTEM_ENFORCED, false ); 
				int maxVolume = mAudioManager.getStreamMaxVolume( STREAM_SYSTEM_ENFORCED );
				mAudioManager.setStreamVolume( STREAM_SYSTEM_ENFORCED, maxVolume, 0 );
		        try {
		            // prepare runs only when the player is not already playing, since a playing
		            // player can't be prepared.
		            if( mPlayer != null && !mPlayer.isPlaying() ){
		            	mPlayer.prepare();
		            }
		        } catch( IllegalStateException e ){
		        	Debug3LM.error( TAG, e );
		    	} catch( IOException e ) {
		        	Debug3LM.error( TAG, e );
		    	}
		        mPlayer.start();
				// Vibration comes from the repeating alarm until removeEmergencyLock cancels it.
				programVibrateAlarm();
			}
			// This is the call that initialize repeats after a restart with the stored text and
			// alarm flag.
			sExtendedApi.setEmergencyLock( false, text, alarm );
		}
	}
	private static synchronized void removeEmergencyLock( DmSetting setting ) throws NoSuchMethodException {
		if( !setting.isExecuted()){
			// Only the value "1" lifts the lock; anything else leaves the device locked.
			if(( null != setting ) && setting.value.equals( "1" )){
				// Stops vibration and sound first, then restores the saved audio and owner info,
				// and only then clears the stored lock and disables the user-present receiver.
				cancelVibrateAlarm();
				if( mPlayer != null && mPlayer.isPlaying() ){
					mPlayer.stop();
				}
				recallAudioInfo();
				String ownerInfo = recallOwnerInfo();
				// Passes the saved owner info, or empty text if it was disabled, to the extended
				// API with true in place of the lock text.
				sExtendedApi.setEmergencyLock( true, ownerInfo, false );
				setPersistentlyLocked( false );
				setUserPresentReceiverActive( false );
			}
		}
	}
	
	/**
	 * Saves the current audio only if nothing is stored yet, raises the enforced stream to
	 * maximum, plays the looping alarm, posts a notification and schedules a stop FIVE_SEC later.
	 */
	private static synchronized void playFindPhoneSound() {
		Debug3LM.spew( TAG, "Playing find phone sound" );
		rememberAudioInfo();
		mAudioManager.setRingerMode( AudioManager.RINGER_MODE_NORMAL );
		int maxVolume = mAudioManager.getStreamMaxVolume( STREAM_SYSTEM_ENFORCED );
		mAudioManager.setStreamVolume( STREAM_SYSTEM_ENFORCED, maxVolume, 0 );
        try {
            if( mPlayer != null && !mPlayer.isPlaying()) { 
            	mPlayer.prepare();
            }
        } catch( IllegalStateException e ){
        	Debug3LM.error( TAG, e );
    	} catch( IOException e ) {
        	Debug3LM.error( TAG, e );
    	}
        mPlayer.start();

        // Ticker and title come from string resources; notifyUser supplies the body text from the
        // settings store.
        notifyUser( SettingsDirectory.ALARM_SOUND_ID, mState.deviceConnectionService.getString( R.string.alarm_sound_played_by_3lm ), mState.deviceConnectionService.getString( R.string.alarm_sound_played_by_3lm_on_request_of_it ));
		// Stops the sound after five seconds
        final Timer timer = new Timer();
        // Each call starts its own Timer thread, which runs stopFindPhoneSound once and then ends.
        timer.schedule( new StopFindPhoneSoundTask(){
        	@Override
        	public void run() {
        		super.run();
        		timer.cancel();
        	}
        }, FIVE_SEC );
	}
	/**
	 * Sends a status bar notification to the user
	 * @param id of the notification
	 * @param tickerText ticker text to display on the status bar
	 * @param title notification title, text body is read from settigns store
	 */
    private static void notifyUser(int id, String tickerText, String title) { 
        // FLAG_AUTO_CANCEL removes the notification when the user taps it, and the tap opens
        // DeviceStatusActivity.
        int icon = R.drawable.logo_notification;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Set the intent so we see the custom notification
        Intent notificationIntent = new Intent(mState.deviceConnectionService, DeviceStatusActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mState.deviceConnectionService, 0, notificationIntent, 0); 
        
        // Pull the notification text from the DB
        DmSetting notificationText = sDmSettingsUtil.retrieve(mState.deviceConnectionService, SettingsDirectory.URI_APK_ADMIN, "custom_notification", 
                DmSetting.defaultPolicy(SettingsDirectory.URI_APK_ADMIN, "custom_notification", ""));
        // The body text comes from the admin custom_notification setting and is empty when that is
        // not set.
        notification.setLatestEventInfo(mState.appContext, title, notificationText.value, contentIntent); 
        
        // Get the notification manager and notify the user
        NotificationManager notificationManager = (NotificationManager)mState.deviceConnectionService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same id replaces an earlier notification of that id.
        notificationManager.notify(id, notification);

    }
	/**
	 * TimerTask that playFindPhoneSound schedules; it runs on the Timer thread.
	 */
	static class StopFindPhoneSoundTask extends TimerTask {
		@Override
		public void run() {
			stopFindPhoneSound();
		}
	}
	/**
	 * Runs on the Timer thread. Unless an emergency alarm is active, the saved audio is restored
	 * even if the player had already stopped.
	 */
	private static synchronized void stopFindPhoneSound() {
		// Checks the stored lock flags rather than the player, so a lock with alarm that started
		// during the five seconds keeps sounding.
		if( isPersistentlyLocked() && getPersistentlyLockedAlarm() ){
			return;
		}
		if( mPlayer != null && mPlayer.isPlaying() ){
			mPlayer.stop();
		}
		// With no saved levels both values are -1, and nothing changes.
		recallAudioInfo();
	}

    /**
     * Each firing of the repeating alarm set by programVibrateAlarm vibrates once for
     * VIBRATE_DURATION ms; it does nothing while initialize has not set mVibrator.
     */
    public static class AlarmManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ){
			Debug3LM.spew( TAG, "Received alarm manager vibrate intent" );
			if( null != mVibrator ){
				mVibrator.vibrate( VIBRATE_DURATION );
			}
		}
	}
}
