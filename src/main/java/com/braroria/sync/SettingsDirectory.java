/*
 * Holds the string keys used across the sync code: setting and command names, device property
 * names, policy keys and service URIs, with iOS keys paired to the service URI that handles them.
 * Several keys reuse the same string. "emergency_lock" backs both EMERGENCY_LOCK_COMMAND_KEY and
 * HW_EMERGENCY_LOCK, "use_netty" backs both ENABLE_NETTY and MSG_ROUTER_USE_NETTY, and many iOS
 * _URI constants point to the same service. Code that looks a setting up by value cannot tell
 * these apart.
 */
package com.braroria.sync;

/**
 * Only constants; it declares no methods.
 */
public final class SettingsDirectory {

	public static final String WIPE_ALL_DATA = "wipe_all_data";
	public static final String WIPE_SELECTIVE_DATA = "wipe_selective_data";
	public static final String LOCKOUT_USER = "lockout";
	/**
	 * Unlike the surrounding keys, these three are static but not final, so any code can reassign
	 * them and later readers see the new value.
	 */
	public static String EMERGENCY_LOCK_COMMAND_KEY = "emergency_lock";
	public static String REMOVE_EMERGENCY_LOCK_COMMAND_KEY = "emergency_unlock";
	public static String WIPE_CORP_DATA_COMMAND_KEY = "corp_delete";

	// provisioning settings
	public static final String IS_DEVICE_SETUP = "admin_enabled";
	/**
	 * Stored strings often differ from the constant names, for example DEVICE_JID is stored as
	 * "device_identifier" and PROXY_JID as "home_router", so search by value when reading raw
	 * storage.
	 */
	public static final String DEVICE_JID = "device_identifier";
	public static final String DEVICE_PWD = "device_password";
	public static final String SERVICE_NAME = "device_service";
	public static final String DOMAIN = "home_domain";
	public static final String PROXY_JID = "home_router";
	public static final String PROXY_PORT = "home_router_port";
	public static final String EMAIL_SERVER = "email_server";
	public static final String PROVISIONING_SERVER_ADDR = "prov_server_addr";
	public static final String PROVISIONING_SERVER_PORT = "prov_server_port";
	public static final String ENTERPRISE_SERVER_TYPE = "enterprise_server_type";
	public static final String DEVICE_SYNC_MODE = "device_sync_mode";
	/**
	 * Same string as MSG_ROUTER_USE_NETTY.
	 */
	public static final String ENABLE_NETTY = "use_netty";
	public static final String HOME_SERVER = "home_server";
	public static final String REGISTER_FREQUENCY = "register_frequency";

	public static final String QUEUE_PORT = "queue_port";
	public static final String QUEUE_HOST = "queue_host";
	public static final String USER_ID = "user_username";
	public static final String DEVICE_IMSI = "device_imsi";
	public static final String DEVICE_MAC = "device_mac";
	public static final String DEVICE_IMEI = "device_imei";
	public static final String DEVICE_PHONE_NUMBER = "device_phone_number";
	public static final String USER_AUTH_TOKEN = "user_auth_token";
	/**
	 * Differs from LAST_SYNC, which is "last_sync_time"; the two keys name separate entries.
	 */
	public static final String LAST_SYNC_TIMESTAMP = "last_sync_timestamp";

	/**
	 * Each device description value is the constant name lowercased, except
	 * DEVICE_DISPLAY_BUILDID, which is stored as "device_build_id".
	 */
	public static final String DEVICE_OS = "device_os";
	public static final String DEVICE_MODEL = "device_model";
	public static final String DEVICE_PRODUCT = "device_product";
	public static final String DEVICE_BOARD = "device_board";
	public static final String DEVICE_BOOTLOADER = "device_bootloader";
	public static final String DEVICE_BRAND = "device_brand";
	public static final String DEVICE_FINGERPRINT = "device_fingerprint";
	public static final String DEVICE_DISPLAY_BUILDID = "device_build_id";
	public static final String DEVICE_RADIO = "device_radio";
	public static final String DEVICE_MANUFACTURER = "device_manufacturer";
	public static final String DEVICE_DEVICENAME = "device_devicename";
	public static final String DEVICE_SIM_OPERATOR = "device_sim_operator";
	public static final String DEVICE_BUILD_TYPE = "device_build_type";
	public static final String DEVICE_NETWORK_STATE_CONFIG = "device_network_state_config";

	// device manager service keys
	public static final String URI_DM = "com.braroria.dm.DeviceManager";
	/**
	 * The dcs URIs share one prefix, and the selective-wipe and rule URIs extend a parent URI with
	 * one more segment, such as URI_PWD_WIPE plus ".SelectiveWipe".
	 */
	public static final String URI_SETTINGS_SYNC = "com.braroria.dm.dcs.DmSettingsSyncService";
	public static final String URI_SETTINGS_MSG_ROUTER = "com.braroria.dm.dcs.MsgRouter";
	public static final String URI_PWD_WIPE = "com.braroria.dm.PwdAndWipeAdministration";
	public static final String URI_PWD_WIPE_SELECTIVE_DATA = "com.braroria.dm.PwdAndWipeAdministration.SelectiveWipe";
	public static final String URI_BT_CAMERA = "com.braroria.dm.BtAndCameraAdministration";
	public static final String URI_APK_ADMIN = "com.braroria.dm.ApkAdministration";
	public static final String URI_ENCRYPTION = "com.braroria.dm.EncryptionAdministration";
	/**
	 * Plain keys placed among the URIs, not URIs themselves; the same holds for APK_ALL_APPS_NEW.
	 */
	public static final String ENCRYPT_FLASH = "encrypt_flash";
	public static final String ENCRYPT_SD = "encrypt_sd";
	public static final String URI_APK_HW_ADMIN = "com.braroria.dm.HwAdministration";
	public static final String URI_LOCATION = "com.braroria.dm.LocationAdministration";
	public static final String URI_APK_ADMIN_NAME_URI = "com.braroria.dm.ApkAdministration.NameRules";
	public static final String URI_APK_ADMIN_PERM_URI = "com.braroria.dm.ApkAdministration.PermRules";
	public static final String APK_ALL_APPS_NEW = "all_apps_new";
	public static final String URI_APK_ADMIN_PKG_PERM_URI = "com.braroria.dm.ApkAdministration.PkgPermRules";

	public static final String URI_DCS = "com.braroria.dm.dcs.DeviceConnectivityService";

	// policy keys
	public static final String BT_ENABLE = "bluetooth_enable";
	public static final String HW_WIFI_ENABLE = "wifi_enable";
	/**
	 * Same string as EMERGENCY_LOCK_COMMAND_KEY.
	 */
	public static final String HW_EMERGENCY_LOCK = "emergency_lock";
	public static final String HW_NFC_ENABLE = "nfc_enable";
	public static final String HW_IR_ENABLE = "ir_enable";
	public static final String HW_ONESEG_ENABLE = "oneseg_enable";
	public static final String HW_FELICA_ENABLE = "felica_enable";
	public static final String CAMERA_ENABLE = "camera_enable";
	
	/**
	 * Password policy keys share the "pwd_" prefix except LAST_PWD_CHANGE, stored as
	 * "last_pwd_change".
	 */
	public static final String PASSWORD_EXPIRATION = "pwd_expiration";
	public static final String PASSWORD_QUALITY = "pwd_quality";
	public static final String PASSWORD_LENGTH = "pwd_length";
	public static final String MAX_FAILED_PW = "pwd_max_failed";
	public static final String MAX_IDLE_TIME = "pwd_max_idle_time";
	public static final String LAST_PWD_CHANGE = "last_pwd_change";

	public static final String DCS_VPN_ENABLE = "vpn_enable";
	public static final String DCS_VPN_SUBNETS = "vpn_subnets";

	// iOS settings
	public static final String URI_IOS_DB = "com.braroria.ios.DatabaseAdministration";
	/**
	 * Each iOS key is paired with a _URI constant naming the service that handles it; the
	 * application and profile install and remove keys all share URI_IOS_DB by reference.
	 */
	public static final String IOS_REMOVE_APPLICATION = "remove_application";
	public static final String IOS_REMOVE_APPLICATION_URI = URI_IOS_DB;
	public static final String IOS_INSTALL_APPLICATION = "install_application";
	public static final String IOS_INSTALL_APPLICATION_URI = URI_IOS_DB;
	public static final String IOS_REMOVE_PROFILE = "remove_profile";
	public static final String IOS_REMOVE_PROFILE_URI = URI_IOS_DB;
	public static final String IOS_INSTALL_PROFILE = "install_profile";
	public static final String IOS_INSTALL_PROFILE_URI = URI_IOS_DB;
	public static final String IOS_ERASE_DEVICE = "erase_device";
	/**
	 * A literal equal to URI_IOS_EMERGENCY rather than a reference to it, so the two have to be
	 * kept in step by hand.
	 */
	public static final String IOS_ERASE_DEVICE_URI = "com.braroria.ios.PwdAndWipeAdministration";
	public static final String IOS_UNPROVISION = "unprovision";
	/**
	 * Equal to URI_PWD_WIPE, the device manager service, not an iOS URI.
	 */
	public static final String IOS_UNPROVISION_URI = "com.braroria.dm.PwdAndWipeAdministration";

	public static final String URI_IOS_DEVICE = "com.braroria.ios.DeviceAdministration";
	public static final String URI_IOS_DEVICE_STATUS = "com.braroria.ios.DeviceStatus";
	/**
	 * The last segment of URI_IOS_EMERGENCY, which ends with this suffix.
	 */
	public static final String URI_IOS_EMERGENCY_SUFFIX = "PwdAndWipeAdministration";
	public static final String URI_IOS_EMERGENCY = "com.braroria.ios.PwdAndWipeAdministration";

	public static final String IOS_DEVICE_INFORMATION = "device_information";
	public static final String IOS_DEVICE_INFORMATION_URI = URI_IOS_DEVICE;

	public static final String IOS_SECURITY_INFORMATION = "security_information";
	/**
	 * Security information and the managed application list go to URI_IOS_DB; the other
	 * information queries go to URI_IOS_DEVICE.
	 */
	public static final String IOS_SECURITY_INFORMATION_URI = URI_IOS_DB;
	public static final String IOS_MANAGED_APPLICATION_LIST = "managed_application_list";
	public static final String IOS_MANAGED_APPLICATION_LIST_URI = URI_IOS_DB;
	public static final String IOS_PROFILE_LIST = "profile_list";
	public static final String IOS_PROFILE_LIST_URI = URI_IOS_DEVICE;
	public static final String IOS_RESTRICTIONS = "restrictions";
	public static final String IOS_RESTRICTIONS_URI = URI_IOS_DEVICE;

	public static final String IOS_PROVISIONING_PROFILE_LIST = "provisioning_profile_list";
	public static final String IOS_PROVISIONING_PROFILE_LIST_URI = URI_IOS_DEVICE;
	public static final String IOS_CERTIFICATE_LIST = "certificate_list";
	public static final String IOS_CERTIFICATE_LIST_URI = URI_IOS_DEVICE;
	public static final String IOS_INSTALLED_APPLICATION_LIST = "installed_application_list";
	public static final String IOS_INSTALLED_APPLICATION_LIST_URI = URI_IOS_DEVICE;
	// iOs Policy Constants
	public static final String IOS_DEVICE_LOCK = "device_lock";
	public static final String IOS_CLEAR_PASSCODE = "clear_passcode";
	/**
	 * Both the lock and clear-passcode URIs are literals equal to URI_IOS_EMERGENCY.
	 */
	public static final String IOS_DEVICE_LOCK_URI = "com.braroria.ios.PwdAndWipeAdministration";

	public static final String IOS_CLEAR_PASSCODE_URI = "com.braroria.ios.PwdAndWipeAdministration";
	public static final String LAST_SYNC = "last_sync_time";
	/**
	 * RING_PHONE is stored as "alarm_sound".
	 */
	public static final String RING_PHONE = "alarm_sound";

	public static final String LOCATION_FREQUENCY = "location_frequency";
	public static final String LOCATION_CURRENT = "current_location";

	public static final String RAW_CONFIGURATION_PROFILE = "raw_configuration_profile";
	/**
	 * These iOS status keys are mixed case, unlike the snake case keys elsewhere, so lookups must
	 * match that case exactly.
	 */
	public static final String IOS_HARDWARE_ENCRYPTION = "HardWareEncryptionCaps";
	public static final String IOS_PASSCODE_PRESENT = "PasscodePresent";
	public static final String IOS_PASSCODE_PROFILE_COMPLIANT = "PasscodeCompliantWithProfiles";

	public static final String IOS_PASSCODE_COMPLIANT = "PasscodeCompliant";
	public static final String MSG_ROUTER_LIST_INTERNAL = "internal_routers";
	public static final String MSG_ROUTER_LIST_EXTERNAL = "external_routers";
	public static final String MSG_ROUTER_USE_NETTY = "use_netty";
	/**
	 * A literal equal to URI_IOS_DEVICE.
	 */
	public static final String IOS_LOCATION_APP_URI = "com.braroria.ios.DeviceAdministration";
	public static final String IOS_LOCATION_APP = "ios_location_app";
	public static final String FETCH_TICKLE_ON_DEVICE_CONNECT = "fetch_tickle_on_device_connect";
	/**
	 * GET_DEVICE_STATUS is stored as "force_checkin".
	 */
	public static final String GET_DEVICE_STATUS = "force_checkin";
	public static final String IOS_APP_DEPLOY_SETTING = "install_ios_apps";
	public static final String SKIP_SERVER_RESPONSE = "skip_server_response";
}
