/*
 * Defines the string keys and URI namespaces under which device settings are read and written,
 * plus a set of notification ids, and provides one shared instance that reads and writes a few of
 * those settings through a DmSettingsUtil. Each stored setting is addressed by a pair: a URI
 * constant that groups related keys, and a key string from that group. The instance methods track
 * two kinds of state. One is a per-activation-type flag recording that an activation ping was
 * sent. The other is an integer provisioning state. A static watermark held by the class is
 * stamped onto the activation-flag writes.
 */
package com.braroria.dm;

import android.content.Context;

import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.SettingState;

/**
 * Utility class with a private constructor, reachable only through getInstance; all keys and ids
 * are static, so callers use them without an instance.
 */
public final class SettingsDirectory {

    /**
     * Each URI_* constant names a group, and the key constants listed after it are meant to be
     * paired with it in retrieve and update calls; here IS_DEVICE_SETUP is paired with URI_DM by
     * the provisioning-state methods.
     */
    public static String URI_DM = "com.braroria.dm.DeviceManager"; 
    public static String IS_DEVICE_SETUP = "admin_enabled";
    /**
     * The three activation-ping keys are all stored under URI_SETTINGS_SYNC, and which one is used
     * depends on the ActivationType passed to isActivationPingSent and setActivationPingSent.
     */
    public static String IS_ACTIVATION_PING_SENT_PROVISION = "activation_ping_sent";
    public static String IS_ACTIVATION_PING_SENT_API = "activation_ping_sent_api";
    public static String IS_ACTIVATION_PING_SENT_NQ = "activation_ping_sent_nq";
    public static String API_USER_PACKAGE = "api_user_package";    
    public static String IS_ENABLED = "is_enabled";    
    
    static public String URI_BT_CAMERA = "com.braroria.dm.BtAndCameraAdministration"; 
    static public String BT_ENABLE = "bluetooth_enable";
    static public String CAMERA_ENABLE = "camera_enable";

    static public String URI_ENCRYPTION = "com.braroria.dm.EncryptionAdministration"; 
    static public String ENCRYPT_SD = "encrypt_sd";
    static public String ENCRYPT_FLASH = "encrypt_flash";

    static public String URI_LOCATION = "com.braroria.dm.LocationAdministration";
    static public String LOCATION_FREQUENCY = "location_frequency";
    static public String LOCATION_ONE_TIME = "location_one_time";
    static public String LOCATION_CURRENT = "current_location"; 
    
    static public String URI_INTERNAL_LOCATION = "com.braroria.dm.internal.LocationAdministration";
    static public String LOCATION_STATE_STORED = "state_stored";
    static public String LOCATION_GPS_STATE = "saved_gps_state";
    static public String LOCATION_NETWORK_STATE = "saved_network_state";
    
    static public String URI_DCS = "com.braroria.dm.dcs.DeviceConnectivityService";
    static public String DCS_VPN_USER_CONFIG = "vpn_user_config";
    static public String DCS_VPN_ENABLE = "vpn_enable";
    static public String DCS_VPN_SUBNETS = "vpn_subnets";
    static public String DCS_VPN_DNS_SUFFIXES = "vpn_suffixes";
    static public String DCS_VPN_DNS_SERVERS = "vpn_dns";
    static public String DCS_VPN_SERVER_NAME = "vpn_server";
    static public String DCS_VPN_STREAMS = "vpn_streams";
    static public String DCS_VPN_ADDRESS = "vpn_address";
    
    static public String URI_SETTINGS_MSG_ROUTER = "com.braroria.dm.dcs.MsgRouter"; 
    static public String MSG_ROUTER_LIST = "external_routers";
    
    static public String ADMIN_LOCKED = "admin_locked";
    static public String OTA_DELAY = "ota_delay";
    
    static public String URI_PWD_WIPE = "com.braroria.dm.PwdAndWipeAdministration";
    static public String PASSWORD_QUALITY = "pwd_quality";
    static public String PASSWORD_LENGTH = "pwd_length";
    static public String MAX_FAILED_PW = "pwd_max_failed";
    static public String PASSWORD_EXPIRATION = "pwd_expiration";
    static public String MAX_IDLE_TIME = "pwd_max_idle_time";
    static public String WIPE_ALL_DATA = "wipe_all_data";
    static public String WIPE_SELECTIVE_DATA = "wipe_selective_packages";
    static public String LOCKOUT_USER = "lockout";
    static public String LAST_PWD_CHANGE = "last_pwd_change";
    static public String UNPROVISION = "unprovision";
    static public String TIME_BOMB = "time_bomb";
    static public String PWD_CHANGE_REQUIRED = "pwd_change_required";
    static public String GET_DEVICE_STATUS = "force_checkin";
    
    /**
     * Namespace that holds the activation-ping flags as well as the sync keys listed under it.
     */
    static public String URI_SETTINGS_SYNC = "com.braroria.dm.dcs.DmSettingsSyncService";
    static public String ENTERPRISE_SERVER_TYPE = "enterprise_server_type";
    static public String REGISTER_FREQUENCY = "register_frequency";
    static public String LAST_WATERMARK = "last_sync_time";
    static public String SKIP_SERVER_RESPONSE = "skip_server_response";
    static public String LAST_RESULT_TIMESTAMP = "last_result_timestamp";
    static public String LAST_SYNC_TIMESTAMP = "last_sync_timestamp";
    
    /**
     * Notification ids, distinct from one another and running from 1 to 10, so notifications
     * posted with different ids do not replace each other; DOWNLOAD_START_ID sits at 200, above
     * this range.
     */
    static public final int TOUCHDOWN_ID = 4;
    static public final int BT_ID = 5;
    static public final int CAMERA_ID = 7;
    static public final int POLICIES_UPDATED_ID = 8;
    static public final int NON_MARKET_ID = 9;
    static public final int ALARM_SOUND_ID = 10;
    static public final int DATA_ENCRYPTION_NOTIFICATION_ID = 1;
    static public final int SD_ENCRYPTION_NOTIFICATION_ID = 2;
    static public final int VPN_ACTIVE_NOTIFICATION_ID = 3;
    static public final int PASSWORD_NOTIFICATION_ID = 6;
    
    static public final String FETCH_TICKLE_ON_DEVICE_CONNECT = "fetch_tickle_on_device_connect";
    static public final String FETCH_TICKLE_WINDOW_MILLIS = "fetch_tickle_window_millis";
    
    static public String SERVICE_NAME = "device_service";
    static public String ACTIVATION_TIME = "device_activation_time";
    static public String HOME_SERVER = "home_server";
    static public String DOMAIN = "home_domain";
    static public String PROXY_PORT = "home_router_port";
    static public String PROVISIONING_SERVER_ADDR = "prov_server_addr";
    static public String PROVISIONING_SERVER_PORT = "prov_server_port";
    static public String DEVICE_JID = "device_identifier";
    static public String DEVICE_PWD = "device_password";
    static public String USER_ID = "user_username";
    static public String USER_AUTH_TOKEN = "user_auth_token";
    
    static public String QUEUE_HOST = "queue_host";
    static public String QUEUE_PORT = "queue_port";
    static public String QUEUE_BACKOFF_CUTOFF_MILLIS = "queue_backoff_cutoff_millis";
    static public String QUEUE_BACKOFF_STEP_MILLIS = "queue_backoff_step_millis";
    static public final String QUEUE_BACKOFF_SOFT_RESET = "queue_backoff_soft_reset";
    static public String QUEUE_KEEPALIVE_TIMEOUT_MILLIS = "queue_keepalive_timeout_millis";
    static public String QUEUE_KEEPALIVE_RESPONSE_TIMEOUT_MILLIS = "queue_keepalive_response_timeout_millis";
    
    static public String DEVICE_OS = "device_os";
    static public String DEVICE_IMEI = "device_imei";
    static public String DEVICE_IMSI = "device_imsi";
    static public String DEVICE_MANUFACTURER = "device_manufacturer";
    static public String DEVICE_BRAND = "device_brand";
    static public String DEVICE_MODEL = "device_model";
    static public String DEVICE_PRODUCT = "device_product";
    static public String DEVICE_DEVICENAME = "device_devicename";
    static public String DEVICE_DISPLAY_BUILDID = "device_build_id";
    static public String DEVICE_BOARD = "device_board";
    static public String DEVICE_FINGERPRINT = "device_fingerprint";
    static public String DEVICE_BOOTLOADER = "device_bootloader";
    static public String DEVICE_RADIO = "device_radio";
    static public String DEVICE_BUILD_TYPE = "device_build_type";
    static public String DEVICE_PHONE_NUMBER = "device_phone_number";
    static public String DEVICE_SIM_OPERATOR = "device_sim_operator";
    static public String DEVICE_MAC = "device_mac";
    static public String DEVICE_BT_ADDR = "device_bt_addr";
    static public String DEVICE_NETWORK = "device_network";
    static public String DEVICE_DM_VERSION = "device_dm_version";
    static public String DEVICE_PLATFORM_VERSION = "device_platform_version";
    static public String DEVICE_SDK_VERSION = "device_sdk_version";
    
    static public String URI_APK_HW_ADMIN = "com.braroria.dm.HwAdministration";
    static public final String HW_WIFI_CORP = "corp_wifi";
    static public final String HW_WIFI_LOCK = "lock_wifi";
    static public final String HW_USB_ENABLE = "usb_enable";
    static public final String HW_NFC_ENABLE = "nfc_enable";
    static public final String HW_IR_ENABLE = "ir_enable";
    static public final String HW_FELICA_ENABLE = "felica_enable";
    static public final String HW_ONESEG_ENABLE = "oneseg_enable";
    static public final String HW_ADB_ENABLE = "adb_enable";
    static public final String HW_ALARM_SOUND = "alarm_sound";
    static public final String HW_WIFI_ENABLE = "wifi_enable";
    static public final String HW_EMERGENCY_LOCK = "emergency_lock";
    static public final String HW_EMERGENCY_UNLOCK = "emergency_unlock";
    
    static public String URI_INTERNAL_EMERGENCY_LOCK = "com.braroria.dm.internal.EmergencyLock"; 
    static public String URI_INTERNAL_EMERGENCY_LOCK_TEXT = "com.braroria.dm.internal.EmergencyLockText"; 
    static public String URI_INTERNAL_EMERGENCY_LOCK_ALARM = "com.braroria.dm.internal.EmergencyLockAlarm"; 
    static public String URI_INTERNAL_OWNER_INFO_ENABLED = "com.braroria.dm.internal.EmergencyLockOwnerInfoEnabled"; 
    static public String URI_INTERNAL_OWNER_INFO = "com.braroria.dm.internal.EmergencyLockOwnerInfo";
    static public String URI_INTERNAL_AUDIO_INFO_MODE = "com.braroria.dm.internal.EmergencyLockAudioInfoMode"; 
    static public String URI_INTERNAL_AUDIO_INFO_VOLUME = "com.braroria.dm.internal.EmergencyLockAudioInfoVolume"; 
       
    
    static public String URI_APK_ADMIN = "com.braroria.dm.ApkAdministration";
    static public final String DISABLE_APPS_POLICY = "disable_apps";
    static public final String APK_CUSTOM_NOTIFICATION = "custom_notification";
    static public final String APK_UNINSTALL = "uninstall_apps";
    static public final String APK_INSTALL = "install_apps";
    static public final String APK_ENABLE_APPS = "enable_apps";
    
    static public final String APK_AV_BLACKLIST = "av_blacklist";
    static public final String AV_SETTINGS = "av_settings";
    
    static public final String APK_ALL_APPS = "all_apps";    
    static public final String APK_ALL_APPS_NEW = "all_apps_new";     
    static public final String APK_ADMIN_NAME = "name_rules";
    static public final String APK_ADMIN_PERM = "perm_rules";
    static public final String APK_ADMIN_PKG_PERM = "pkg_perm_rules";
    
    static public final String CORP_APP_LIST = "corp_apps";
    static public final String CORP_APP_ENCRYPTION = "corp_encryption";
    static public final String CORP_APP_PREVENT_REMOVAL = "corp_prevent_removal";
    static public final String CORP_APP_BLOCK_COPY_PASTE = "corp_block_copy_paste";
    static public final String CORP_APP_DELETE = "corp_delete";
    
    static public String URI_INTERNAL_APP_INSTALL = "com.braroria.dm.internal.AppsInstall";
    static public String URI_INTERNAL_APP_REMOVE = "com.braroria.dm.internal.AppsRemove";
    
    static public final String DEVICE_NETWORK_STATE_CONFIG = "device_network_state_config";
    static public final String DEVICE_SYNC_MODE = "device_sync_mode";
    
    static public final String MAIL_ENABLE_3LM_SYNC = "enable_braroria_sync";
    static public final String MAIL_TOUCHDOWN_CONFIGURED = "touchdown_configured";
    static public final String MAIL_TOUCHDOWN_INSTALLED = "touchdown_installed";
    static public final String MAIL_TOUCHDOWN_LICENSE_KEY = "touchdown_license_key";

    static public final String URI_3LM_SYNC = "com.braroria.dm.BraroriaSync";

    /* Start id for download notification messages */
    static public final int DOWNLOAD_START_ID = 200;

    /**
     * Shared across the whole process because it is static; it stays 0 until setCurrentWatermark
     * is called, and each setActivationPingSent write carries whatever value it holds at that
     * moment.
     */
    static private long mCurrentWatermark = 0;
    
    /**
     * Single helper through which every settings read and write in this class passes; it is
     * created once, in the constructor.
     */
    private DmSettingsUtil mDmSettingsUtil;
    
    /**
     * Created eagerly when the class is loaded, so getInstance never returns null and all callers
     * share this one object and its DmSettingsUtil.
     */
    private static SettingsDirectory mSettingsDir = new SettingsDirectory();
    
    private SettingsDirectory() {
        //Create Settings utility object.
        //Used for inserting and retrieving settings from db
        mDmSettingsUtil = new DmSettingsUtil();
    }
    
    /**
     * Returns the same instance on every call; there is no lazy creation and no locking.
     */
    public static SettingsDirectory getInstance() {
        return mSettingsDir;
    }
    
    /**
     * Reads the static watermark without synchronization, so a value set on one thread is not
     * guaranteed to be seen on another.
     */
    public static long getCurrentWatermark() {
        return mCurrentWatermark;
    }
    
    /**
     * Replaces the watermark used by later activation-flag writes; earlier writes keep the value
     * they were stamped with.
     */
    public static void setCurrentWatermark(long watermark) {
        mCurrentWatermark = watermark;
    }

    /**
     * Checks the settings directory if an activation ping was already sent
     * @param context
     * @return true if activation ping was already sent
     */
    public boolean isActivationPingSent(Context context, ActivationType type) {
        // Types are matched by their getValue() numbers, not by reference. Any type other than
        // DEVICE_ACTIVATION and NQ_ACTIVATION falls through to the API flag, so an unlisted type
        // shares the API flag.
        if (type.getValue() == ActivationType.DEVICE_ACTIVATION.getValue()) { 
            return checkSetting(context, URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_PROVISION);      
        } else if (type.getValue() == ActivationType.NQ_ACTIVATION.getValue()) {
            return checkSetting(context, URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_NQ);            
        } else {
            // Same fall-through as above, so the read here pairs with the API write in
            // setActivationPingSent.
            return checkSetting(context, URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_API);
        }
    }
    
    /**
     * Sets in settings table after sending an activation ping
     * @param context
     */
    public void setActivationPingSent(Context context, ActivationType type) {
        // Uses the same three-way choice as isActivationPingSent, so each type writes exactly the
        // key that its check later reads.
        if (type.getValue() == ActivationType.DEVICE_ACTIVATION.getValue()) {
            // Writes "1", which checkSetting treats as set. Writing "0" would instead read back as
            // not sent.
            mDmSettingsUtil.update(context, DmSetting.status(URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_PROVISION, "1", getCurrentWatermark()));            
        } else if (type.getValue() == ActivationType.NQ_ACTIVATION.getValue()) {
            mDmSettingsUtil.update(context, DmSetting.status(URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_NQ, "1", getCurrentWatermark()));            
        } else {
            mDmSettingsUtil.update(context, DmSetting.status(URI_SETTINGS_SYNC, IS_ACTIVATION_PING_SENT_API, "1", getCurrentWatermark()));
        }
    }    

    /**
    * Checks whether a stored setting is set. Values are stored as Strings;
    * a missing value or "0" counts as not set.
    * @return true if the setting exists and is not "0"
    */
    private boolean checkSetting(Context context, String uri, String key) {
        // Whatever retrieve returns, a null row or a null value is handled below as unset.
        DmSetting v = mDmSettingsUtil.retrieve(context, uri, key, null);
        
        // For example, a missing row gives false, "0" gives false, "1" gives true, and any other
        // string, such as "yes" or "00", also gives true, because only the exact text "0" counts
        // as off.
        if (v == null || v.value == null || v.value.equals("0")) {
        	return false;
        } else {
        	return true;
        }
    }
    /**
     * Persist the provisioning state.
     * 
     * @param context
     * @param state provisioning state
     */
    public void setProvisionState(Context context, int state) {
            /*
             * Mark the state as a sync success.
             */
            long current = System.currentTimeMillis();
            // The state is saved as its decimal text, so 3 becomes "3", and getProvisionState
            // parses it back. The row is marked SettingState.SUCCESS, and both time arguments
            // receive the same current timestamp.
            DmSetting setting = DmSetting.status(URI_DM, IS_DEVICE_SETUP,
                    Integer.toString(state), 0, SettingState.SUCCESS, current, current, "");
            mDmSettingsUtil.update(context, setting);
    }
    
    /**
     * Get the provisioning state.
     * 
     * @param context
     * @return provisioning status/state
     */
    public int getProvisionState(Context context) {
    	// With no stored row the state reads as 0; otherwise the stored text is parsed as an int,
    	// so the value round-trips with setProvisionState.
    	DmSetting v1 = mDmSettingsUtil.retrieve(context, URI_DM, IS_DEVICE_SETUP, null);
    	
    	/* Converting current settings db to Integer */
        return (v1==null)?0:Integer.parseInt(v1.value);
    }    
}
