/*
 * Builds a read-only status screen that lists stored device settings as label and value rows. On
 * creation it fills a fixed list of tracked settings. It then looks up each one through
 * DmSettingsUtil, passing a default policy built from the entry's empty value. Each result becomes
 * a row in the table of the device_status_menu layout. If the restored state bundle holds the
 * DCS_UNPROVISION key, the activity finishes instead and never builds the screen.
 * getTrackedSettings must run before showCurrentSettings, because the display loop only walks the
 * list that it fills.
 */
package com.braroria.dm;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.braroria.dm.dcs.DeviceConnectionService;

import java.util.ArrayList;

public class DeviceStatusMenuActivity extends Activity{
	private ArrayList<StoredSetting> mSettings;
	private DmSettingsUtil mDmSettingsUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this branch mSettings and mDmSettingsUtil stay null, so nothing later in this class
        // may run without a guard.
        if(savedInstanceState!=null && savedInstanceState.containsKey(DeviceConnectionService.DCS_UNPROVISION)) {
            finish();
        } else {
	        // Window features must be requested before setContentView, which showCurrentSettings
	        // calls; requesting the feature afterwards throws.
	        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	        mSettings = new ArrayList<StoredSetting>();
	        mDmSettingsUtil = new DmSettingsUtil();
	        
	        getTrackedSettings();
	        showCurrentSettings();
        }
    }
    
    /**
     * Every entry reads from URI_SETTINGS_SYNC with an empty default value and type TEXT. The
     * order of these adds is the order of the rows on screen.
     */
    private void getTrackedSettings(){

        mSettings.add(new StoredSetting(getString(R.string.msg_router), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.QUEUE_HOST, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.prov_router), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.PROVISIONING_SERVER_ADDR, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.device_domain), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DOMAIN, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.device_id), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_JID, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.imei), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_IMEI, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.mac), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_MAC, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.phone_number), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_PHONE_NUMBER, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.version), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_DM_VERSION, "", StoredSettingType.TEXT));
        mSettings.add(new StoredSetting(getString(R.string.platform_version), SettingsDirectory.URI_SETTINGS_SYNC,
                SettingsDirectory.DEVICE_PLATFORM_VERSION, "", StoredSettingType.TEXT));
    }

    @Override
    public void onPause(){
    	super.onPause();
    }
    
    /**
     * The name is left-aligned in the first column and the value right-aligned in the second, both
     * centred vertically.
     */
    private TableRow createTableRow(String name, String value){
    	TableRow row = new TableRow(this);
    	
    	TextView displayName = new TextView(this);
    	displayName.setText(name);
    	displayName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	row.addView(displayName);
    	
    	TextView txtValue = new TextView(this);
    	txtValue.setText(value);
    	txtValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    	row.addView(txtValue);    	
    	
    	return row;
    }
    
    private void showCurrentSettings(){
        setContentView(R.layout.device_status_menu);
        
        // The layout must contain a TableLayout with id table; it is looked up only after
        // setContentView has inflated it.
        TableLayout settingsLayout = (TableLayout)findViewById(R.id.table);
        for(StoredSetting setting : mSettings){
        	// For example, the DOMAIN entry yields a POLICY setting with value "" that retrieve
        	// receives as the fallback for that uri and key.
        	DmSetting defaultVal = DmSetting.defaultPolicy(setting.uri, setting.key, setting.value);
			DmSetting actualValue = mDmSettingsUtil.retrieve(this, setting.uri, setting.key, defaultVal);
        	TableRow row = new TableRow(this);
        	settingsLayout.addView(createTableRow(setting.displayName, actualValue.value));
        }
        
    }
    
    /**
     * Holds a row's label, the content uri and key to look up, the default value, and a type.
     */
    private class StoredSetting{

		StoredSetting(String displayName, String uri, String key, String value, StoredSettingType type){
            this.displayName = displayName;
            this.uri = uri;
            this.key = key;
            this.value = value;
            this.type =  type;
        }
        public String uri;
        public String key;
        public String value;
        public String displayName;
        public StoredSettingType type;
    }
    
    enum StoredSettingType{
    	VPN,
    	TEXT,
    	DATE,
    	WATERMARK,
    	BOOLEAN
    }
}
