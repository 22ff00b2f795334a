/*
 * Shows a self-refreshing device management status screen. onCreate builds a fixed, ordered list
 * of StoredSetting rows: more rows unless the provision state is 1, and extra hardware rows when
 * the kddi flag is set. showCurrentSettings rebuilds the whole table from that list every ten
 * seconds while the activity is resumed, taking each row's value from DmSettingsUtil and drawing
 * it with a helper chosen by the row's StoredSettingType. The VPN switch, a hidden set of debug
 * buttons and onActivityResult drive the VPN through the bound DeviceConnectionService, whose
 * reference arrives asynchronously and is checked for null before most uses. Rows pass state to
 * later rows through fields such as mVpnState and isPasswordChangeNeeded, so list order matters.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.SystemProperties;
import com.braroria.transport.DebugState;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lifecycle: onCreate binds the service and builds the rows, onResume starts the refresh cycle,
 * onPause stops it, and onDestroy unbinds.
 */
public class DeviceStatusActivity extends Activity {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
	 * asynchronous bind completes, so code that can run before then must test it.
	 */
	private com.braroria.dm.dcs.DeviceConnectionService mConnectionService = null;
	/**
	 * Ordered row definitions built once by getTrackedSettings; showCurrentSettings walks them in
	 * this order, and later rows read fields set by earlier ones.
	 */
	private ArrayList<StoredSetting> mSettings;
	private SettingsDirectory mSettingsDir;
	private DmSettingsUtil mDmSettingsUtil;
	private static final String TAG = DeviceStatusActivity.class.getSimpleName();
	/**
	 * Read once in onCreate and true only when the ro.3LM.extended system property equals 1; it
	 * adds the extra hardware rows and keeps the debug buttons hidden.
	 */
	private boolean kddi;
	/**
	 * Recreated by getVpnWidget on every refresh; disableVpnWidget greys out whichever instance
	 * was built last, which is why the VPN row precedes the DCS_VPN_ENABLE row.
	 */
	private ImageButton vpnButton;
	private TextView vpnButtonText;

	/**
	 * Handler used on a timed cycle to show our current settings.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Redraws the table and then reschedules itself, giving one refresh every REFRESH_INTERVAL
	 * milliseconds until onPause removes it.
	 */
	private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			showCurrentSettings();
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	/**
	 * Refresh period in milliseconds; 10000 is ten seconds.
	 */
	private static final long REFRESH_INTERVAL = 10000;

	/**
	 * Counts taps on the title; the debug buttons appear on exactly the third tap.
	 */
	int hits = 0;

	/**
	 * Request code for the VPN consent activity, matched in onActivityResult.
	 */
	private final int START_VPN = 101;
	/**
	 * True while the VPN switch shows on; set by getVpnWidget, vpnOn, vpnOff and disableVpnWidget,
	 * and read by the VPN_IN_OUT row.
	 */
	private boolean mVpnState = false;

	/**
	 * Set once a VPN row has been drawn; addVpnSendReceiveRows fills in traffic figures only after
	 * that.
	 */
	boolean vpnIsPresent = false;

	/**
	 * Written by getPasswordWidget for the PASSWORD rows and read later in the same pass by the
	 * PWD_CHANGE_IF_NEEDED row, which decides from it whether to show the fix button.
	 */
	boolean isPasswordChangeNeeded = false;

	/**
	 * Selects which widget helper showCurrentSettings uses for a row; TEXT is handled there even
	 * though getTrackedSettings adds no TEXT row.
	 */
	enum StoredSettingType {
		VPN,
		TEXT,
		DATE,
		WATERMARK,
		BOOLEAN,
		SEPARATOR,
		VPN_IN_OUT,
		PASSWORD,
		PWD_CHANGE_IF_NEEDED
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kddi = SystemProperties.getInt("ro.3LM.extended", 0) == 1;
		mSettingsDir = SettingsDirectory.getInstance();
		// A saved state carrying the DCS_UNPROVISION key ends the activity at once, before any
		// view, service binding or row list is set up.
		if ((savedInstanceState != null)
				&& savedInstanceState
						.containsKey(DeviceConnectionService.DCS_UNPROVISION)) {
			finish();
		} else {
			// The no-title feature must be requested before setContentView, which runs later in
			// showDeviceStatusScreen.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSettings = new ArrayList<StoredSetting>();
			mDmSettingsUtil = new DmSettingsUtil();
			// Binding starts first but completes asynchronously, so the first draw below runs with
			// mConnectionService still null.
			bindServices();
			getTrackedSettings();
			showDeviceStatusScreen();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the refresh cycle; onPause removes the pending callback again, so redraws run
		// only while the activity is resumed.
		mHandler.postDelayed(mUpdateResults, REFRESH_INTERVAL);
		final Context mCon = this.getApplicationContext();

		// The unlock screen opens only when the provision state is 2 and testKeyStore returns 3 or
		// 2; testKeyStore is called a second time whenever its first result is not 3.
		if (mSettingsDir.getProvisionState(mCon) == 2
				&& ((KeyManager3LM.getInstance(mCon).testKeyStore() == 3)
						|| (KeyManager3LM.getInstance(mCon).testKeyStore() == 2))) {
			// The keystore needs attention and we're already
			// provisioned. Bring up keystore UI.
			Intent setupIntent = new Intent(this,
					CredentialsUnlockActivity.class);
			try {
				startActivity(setupIntent);
			} catch (final ActivityNotFoundException e) {
				Debug3LM.error(TAG,
						"Can't find CredentialsUnlockActivity", e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.device_status_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Recognised items return true; any other item falls back to the framework's default
		// handling.
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_device_manager_settings:
			final Intent secIntent = new Intent(this,
					DeviceStatusMenuActivity.class);
			try {
				startActivity(secIntent);
			} catch (final ActivityNotFoundException e) {
				Debug3LM.error(TAG,
						"Can't find DeviceStatusMenuActivity", e);
			}
			break;

		case R.id.menu_quit_device_manager:
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// build the list of settings we want to display
	private void getTrackedSettings() {
		// Display different things depending on the provision status.
		if (mSettingsDir.getProvisionState(this) != 1) {
			// configuration data is present
			// include current vpn settings
			mSettings.add(new StoredSetting(getString(R.string.dm_vpn), "",
					"", "", StoredSettingType.SEPARATOR));
			// Rows are drawn in list order: this VPN switch row must come before the
			// DCS_VPN_ENABLE row, which may grey the switch out, and before the VPN_IN_OUT row,
			// which reads the mVpnState this row sets.
			mSettings.add(new StoredSetting(getString(R.string.toggle_vpn),
					SettingsDirectory.URI_DCS,
					SettingsDirectory.DCS_VPN_USER_CONFIG, "1",
					StoredSettingType.VPN));
			// Add VPN status in TLS transport.
			mSettings.add(new StoredSetting(
					getString(R.string.vpn_configured),
                    SettingsDirectory.URI_DCS, SettingsDirectory.DCS_VPN_ENABLE,
					"0", StoredSettingType.BOOLEAN));
			// include vpn traffic, hardware and encrypt settings
			mSettings.add(new StoredSetting(getString(R.string.dm_hardware),
					"", "", "", StoredSettingType.VPN_IN_OUT));
			// Reuses the dm_hardware label as a bold section heading; the VPN_IN_OUT row just
			// above has no uri or key and is drawn only while the VPN is on.
			mSettings.add(new StoredSetting(getString(R.string.dm_hardware),
					"", "", "", StoredSettingType.SEPARATOR));
			mSettings.add(new StoredSetting(getString(R.string.bluetooth),
					SettingsDirectory.URI_BT_CAMERA,
					SettingsDirectory.BT_ENABLE, "1", StoredSettingType.BOOLEAN));
			mSettings.add(new StoredSetting(getString(R.string.camera),
					SettingsDirectory.URI_BT_CAMERA,
					SettingsDirectory.CAMERA_ENABLE, "1",
					StoredSettingType.BOOLEAN));
			mSettings.add(new StoredSetting(getString(R.string.sd_encryption),
					SettingsDirectory.URI_ENCRYPTION,
					SettingsDirectory.ENCRYPT_SD, "0", StoredSettingType.BOOLEAN));
			mSettings
					.add(new StoredSetting(getString(R.string.data_encryption),
							SettingsDirectory.URI_ENCRYPTION,
							SettingsDirectory.ENCRYPT_FLASH, "0",
							StoredSettingType.BOOLEAN));
			// Both PASSWORD rows pass through getPasswordWidget, and the PWD_CHANGE_IF_NEEDED row
			// added next must stay after them so the flag they set is current when it is drawn.
			mSettings.add(new StoredSetting(getString(R.string.password_quality),
					SettingsDirectory.URI_PWD_WIPE,
					SettingsDirectory.PASSWORD_QUALITY, "0",
					StoredSettingType.PASSWORD));
			mSettings.add(new StoredSetting(getString(R.string.password_length),
					SettingsDirectory.URI_PWD_WIPE,
					SettingsDirectory.PASSWORD_LENGTH, "0",
					StoredSettingType.PASSWORD));
			// Provide password updating if needed
			this.mSettings.add(new StoredSetting("","", "", "",
					StoredSettingType.PWD_CHANGE_IF_NEEDED));
			// These hardware rows read from URI_APK_HW_ADMIN with literal keys and a default of 1.
			if (kddi == true) {
				// include KDDI HW settings
				mSettings.add(new StoredSetting(getString(R.string.hw_wifi),
						SettingsDirectory.URI_APK_HW_ADMIN,
						"wifi_enable", "1",
						StoredSettingType.BOOLEAN));
				mSettings.add(new StoredSetting(getString(R.string.hw_nfc),
						SettingsDirectory.URI_APK_HW_ADMIN,
						"nfc_enable", "1",
						StoredSettingType.BOOLEAN));
				mSettings.add(new StoredSetting(getString(R.string.hw_oneseg),
						SettingsDirectory.URI_APK_HW_ADMIN,
						"oneseg_enable", "1",
						StoredSettingType.BOOLEAN));
				mSettings.add(new StoredSetting(getString(R.string.hw_ir),
						SettingsDirectory.URI_APK_HW_ADMIN,
						"ir_enable", "1",
						StoredSettingType.BOOLEAN));
				mSettings
						.add(new StoredSetting(getString(R.string.hw_felica),
								SettingsDirectory.URI_APK_HW_ADMIN,
								"felica_enable", "1",
								StoredSettingType.BOOLEAN));

			}
		}
		// always include last settings of interest
		mSettings.add(new StoredSetting(getString(R.string.dm_status), "", "",
				"", StoredSettingType.SEPARATOR));
		// Added whatever the provision state: a heading, the last watermark and the last sync
		// time, in that order.
		mSettings.add(new StoredSetting(getString(R.string.watermark),
				SettingsDirectory.URI_SETTINGS_SYNC,
				SettingsDirectory.LAST_WATERMARK, "0",
				StoredSettingType.WATERMARK));
		mSettings.add(new StoredSetting(getString(R.string.last_sync_time),
				SettingsDirectory.URI_SETTINGS_SYNC,
				SettingsDirectory.LAST_SYNC_TIMESTAMP,
				"0", StoredSettingType.DATE));
	}

	// called when home is pressed or when we quit the app. isFinishing() should
	// return true in case of quit
	@Override
	public void onPause() {
		super.onPause();
		// Stops the refresh cycle so no redraw runs while the activity is not in front.
		mHandler.removeCallbacks(mUpdateResults);
	}

	// called at the end after onPause, when the activity is being destroyed
	@Override
	public void onDestroy() {
		// Releases the service binding before the framework tears the activity down.
		unbindServices();
		super.onDestroy();
	}

	private void showDeviceStatusScreen() {
		// Inflates the layout that holds the title, the device_status table and the hidden
		// debug_buttons area.
		setContentView(R.layout.device_admin_status);

		final TextView title = (TextView) findViewById(R.id.title);
		title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// hits keeps counting past 3, so the buttons are added only once; with the kddi
				// flag set they never appear.
				hits++;
				if (kddi == false) {
					if (hits == 3)
						showDebugButtons();
				}
			}
		});
		showCurrentSettings();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result turns the VPN off whatever the request code; only an OK result for
		// START_VPN connects.
		if (resultCode != RESULT_OK) {
			vpnOff();
		} else {
			switch (requestCode) {
			case START_VPN:
				// VPN permission granted, connect now
				mConnectionService.getVpnProxy().connectVpnL3();
				break;
			}
		}
	}

	private void showDebugButtons() {
		// Reveals the debug area and fills it with the five buttons created here.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.debug_buttons);
		layout.setVisibility(View.VISIBLE);

		final Button checkinButton = new Button(this);
		checkinButton.setText(R.string.button_checkin);
		checkinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Starts the service by intent and, if it is already bound, also asks its setting
				// sync for a check-in.
				DeviceConnectionService.launchService(getApplicationContext());
				if (mConnectionService != null) mConnectionService.getSettingSync().checkin(true);

			}
		});
		layout.addView(checkinButton);

		final Button reconnectButton = new Button(this);
		reconnectButton.setText(R.string.button_reconnect_vpn);
		reconnectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button does nothing until the service is bound.
				if (mConnectionService == null) return;
				// fastforward the VPN to the connection phase
				if (Build.VERSION.SDK_INT < 14) { // method only used through
													// API 13
					// spawn a thread because this is a network activity and
					// could block our activity
					new Thread() {
						@Override
						public void run() {
							mConnectionService.getVpnProxy().reconnectVpn();
						}
					}.start();
				} else {
					// On API 14 and later the proxy returns a consent intent when one is needed,
					// and its result comes back through onActivityResult with START_VPN; a null
					// intent is treated as already prepared and connects directly.
					Intent intent = mConnectionService.getVpnProxy()
							.prepareVpnL3(getApplicationContext());
					if (intent != null) {
						startActivityForResult(intent, START_VPN);
					} else {
						Debug3LM.spew(TAG, "VPN is already prepared.");
						mConnectionService.getVpnProxy().connectVpnL3();
					}
				}
			}
		});
		layout.addView(reconnectButton);

		final Button startLoadTestsButton = new Button(this);
		startLoadTestsButton.setText(R.string.button_start_load_tests);
		startLoadTestsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mConnectionService != null) mConnectionService.getVpnProxy().startLoadTests();
			}
		});
		layout.addView(startLoadTestsButton);

		final Button exitButton = new Button(this);
		exitButton.setText(R.string.button_exit);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		layout.addView(exitButton);

		final Button toggleButton = new Button(this);
		toggleButton.setText(R.string.button_toggle_debugging);
		toggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				DebugState.weakToggle();
			}
		});
		layout.addView(toggleButton);
	}

	/**
	 * Rows and their parts size to their content.
	 */
	private final static int LAYOUT_HEIGHT = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final static int LAYOUT_WIDTH = LinearLayout.LayoutParams.WRAP_CONTENT;

	private void showCurrentSettings() {
		final Context mCon = this.getApplicationContext();
		// Provision state 0 closes the screen on the next refresh; any other state redraws the
		// table.
		if (mSettingsDir.getProvisionState(mCon) == 0) {
			finish();
		} else {
			final LinearLayout settingsTable = (LinearLayout) findViewById(R.id.device_status);
			// Each refresh clears and rebuilds every row, so the widgets and the fields they set
			// are recreated each time.
			settingsTable.removeAllViews();

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LAYOUT_WIDTH, LAYOUT_HEIGHT);
			// A 10-pixel right margin separates each icon from its label.
			layoutParams.setMargins(0, 0, 10, 0);

			for (final StoredSetting setting : mSettings) {
				// The row's value is passed, with its uri and key, through
				// DmSetting.defaultPolicy, and that result becomes the third argument to retrieve.
				final DmSetting actualValue = mDmSettingsUtil.retrieve(this,
						setting.uri, setting.key, DmSetting.defaultPolicy(
								setting.uri, setting.key, setting.value));

				final LinearLayout settingRow = new LinearLayout(this);
				settingRow.setOrientation(LinearLayout.HORIZONTAL);
				settingRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				settingRow.setPadding(30, 1, 5, 1);

				final TextView displayName = new TextView(this);
				displayName.setText(setting.displayName);

				// The VPN row is indented 15 instead of 30 to make room for the switch image.
				if (setting.type.equals(StoredSettingType.VPN)) {
					settingRow.setPadding(15, 1, 5, 1); // adjust the layout for vpn button
					settingRow.addView(getVpnWidget(actualValue, displayName));
					settingRow.addView(displayName, layoutParams);
					settingsTable.addView(settingRow);
				} else if (setting.type.equals(StoredSettingType.DATE)) {
					settingRow.addView(getDateWidget(actualValue,
							setting.displayName));
					settingsTable.addView(settingRow);
				} else if (setting.type
						.equals(StoredSettingType.WATERMARK)) {
					settingRow.addView(getWatermarkWidget(actualValue,
							setting.displayName));
					settingsTable.addView(settingRow);
				} else if (setting.type.equals(StoredSettingType.BOOLEAN)) {
					// special case for the vpn check box
					// if we're not provisioned to use vpn, disable the vpn
					// option
                    if (setting.key == SettingsDirectory.DCS_VPN_ENABLE) {
						// This row draws nothing of its own: a value of "0" greys out the VPN
						// switch built earlier in the pass and forces mVpnState to false, while
						// other values leave the switch as it is.
						if (actualValue.value != null
								&& actualValue.value.equals("0"))
							disableVpnWidget();
					} else {
						settingRow.addView(getBooleanWidget(actualValue),
								layoutParams);
						settingRow.addView(displayName, layoutParams);
						settingsTable.addView(settingRow);
					}

				} else if (setting.type.equals(StoredSettingType.PASSWORD)) {
					// a password is on the left, and its value is on the right
					settingRow.addView(getPasswordWidget(actualValue),
							layoutParams);
					settingRow.addView(getTextWidget(actualValue,
							setting.displayName));
					settingsTable.addView(settingRow);
				} else if (setting.type.equals(StoredSettingType.TEXT)) {
					settingRow.addView(getTextWidget(actualValue,
							setting.displayName));
					settingsTable.addView(settingRow);
				} else if (setting.type.equals(StoredSettingType.SEPARATOR)) {
					settingRow.setPadding(5, 20, 5, 10);
					settingRow.addView(getSeparatorWidget(setting.displayName));
					settingsTable.addView(settingRow);
				} else if (setting.type.equals(StoredSettingType.VPN_IN_OUT)) {
					// show send / receive, if we have something to send /
					// receive
					if (mVpnState == true) {
						// Drawn only while mVpnState is true; disableVpnWidget may have cleared it
						// just before, so an unconfigured VPN shows no traffic row.
						addVpnSendReceiveRows(settingRow, layoutParams);
						settingsTable.addView(settingRow);
					}
				} else if (setting.type.equals(StoredSettingType.PWD_CHANGE_IF_NEEDED)) {
					// Reads the flag left by the PASSWORD rows drawn earlier in this pass.
					if(isPasswordChangeNeeded){
						// change password if it is needed and activity launcher for security password
						Button changePassword = new Button(this);
						changePassword.setBackgroundResource(R.drawable.custom_button);
						changePassword.setText(R.string.fix_password);
						changePassword.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								// Opens the system new-password screen, naming this app's device
								// admin receiver as the admin whose policy applies.
								Intent setupIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
								setupIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(DeviceStatusActivity.this,
										DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
								startActivity(setupIntent);
							}
						});
						settingRow.setPadding(30, 10, 5, 1);
						settingRow.addView(changePassword);
						settingsTable.addView(settingRow);
					
						}
					}
				}
			}
		}

	private void addVpnSendReceiveRows(LinearLayout settingRow,
			LinearLayout.LayoutParams layoutParams) {
		// When the service is unbound or no VPN row has been drawn, the row stays empty, yet the
		// caller still adds it to the table.
		TextView sr_displayName = new TextView(this);
		if (mConnectionService != null) {
			if (vpnIsPresent == true) {
				long vpnRx = mConnectionService.getVpnProxy()
						.getVpnBytesReceived();
				long vpnTx = mConnectionService.getVpnProxy().getVpnBytesSent();
				String unit = "B";
				// Units step by 1000 and are chosen from the combined total but applied to each
				// count with integer division: 5,000,000 received and 4,000,000 sent sum to
				// 9,000,000, above 8,000,000, so they show as 5MB and 4MB. Totals of 8000 or less
				// stay in bytes.
				if (vpnRx + vpnTx > 8000000000l) {
					vpnRx = vpnRx / 1000000000l;
					vpnTx = vpnTx / 1000000000l;
					unit = "GB";
				} else if (vpnRx + vpnTx > 8000000l) {
					vpnRx = vpnRx / 1000000l;
					vpnTx = vpnTx / 1000000l;
					unit = "MB";
				} else if (vpnRx + vpnTx > 8000l) {
					vpnRx = vpnRx / 1000l;
					vpnTx = vpnTx / 1000l;
					unit = "KB";
				}
				sr_displayName.setText(getString(R.string.vpn_sent) + " : "
						+ Long.toString(vpnTx) + unit + "  "
						+ getString(R.string.vpn_received) + " : "
						+ Long.toString(vpnRx) + unit);
				// Callers reach here only while mVpnState is true, so this builds a value of "1"
				// and the icon shows enabled.
				final DmSetting actualValue = DmSetting.status("", "",
						(mVpnState == true) ? "1" : "0", 0);
				settingRow.addView(getBooleanWidget(actualValue), layoutParams);
				settingRow.addView(sr_displayName, layoutParams);
			}
		}
	}

	private void disableVpnWidget() {
		// Clearing the state makes the traffic row skip, and the switch and label from the last
		// getVpnWidget call are tinted, disabled and relabelled.
		mVpnState = false;
		vpnButton.setColorFilter(getResources().getColor(R.color.lightgray), PorterDuff.Mode.SRC_ATOP);
		vpnButton.setEnabled(false);
		vpnButtonText.setText(getString(R.string.vpn_button_not_configured));
	}

	private View getVpnWidget(DmSetting actualValue, TextView txtView) {
		// Keeps the button and the row's label in fields so disableVpnWidget can change them later
		// in the same pass.
		vpnIsPresent = true;
		vpnButtonText = txtView;
		vpnButton = new ImageButton(this);
		vpnButton.setBackgroundColor(Color.TRANSPARENT);
		// Only an exact "0" shows the switch off; any other value shows it on.
		if (actualValue.value.equals("0")) {
			mVpnState = false;
			vpnButton.setImageResource(R.drawable.switch_off);
		} else {
			mVpnState = true;
			vpnButton.setImageResource(R.drawable.switch_on);
		}
		vpnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Flips the image first; vpnOn and vpnOff then update mVpnState and the service.
				if (mVpnState == true) {
					vpnButton.setImageResource(R.drawable.switch_off);
					vpnOff();

				} else {
					vpnButton.setImageResource(R.drawable.switch_on);
					vpnOn();
				}
			}
		});
		return (vpnButton);
	}

	private void vpnOff() {
		// The user's choice goes to the service before the API 14 revoke call; with the service
		// unbound, only the local state changes.
		mVpnState = false;
		if (mConnectionService != null) mConnectionService.getVpnProxy().setVpnUserEnable(mVpnState);
		if (Build.VERSION.SDK_INT >= 14) {
			if (mConnectionService != null) {
				mConnectionService.getVpnProxy().onRevokeNonApi();
			}
		}
	}

	private void vpnOn() {
		// Mirrors vpnOff; on API 14 and later a consent intent routes through onActivityResult,
		// which calls vpnOff if the user declines.
		mVpnState = true;
		if (mConnectionService != null) mConnectionService.getVpnProxy().setVpnUserEnable(mVpnState);
		if (Build.VERSION.SDK_INT >= 14) {
			if (mConnectionService != null) {
				Intent intent = mConnectionService.getVpnProxy().prepareVpnL3(getApplicationContext());
				if (intent != null) {
					startActivityForResult(intent, START_VPN);
				} else {
					Debug3LM.spew(TAG, "VPN is already prepared.");
					mConnectionService.getVpnProxy().connectVpnL3();
				}
			}
		}
	}

	private View getDateWidget(final DmSetting actualValue,
							   final String displayName) {
		final TextView txtValue = new TextView(this);
		String str = actualValue.value;
		// The value is read as milliseconds since the epoch and formatted with medium date and
		// time styles for the default locale, replacing the first assignment to str.
		str = "" + java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM)
				.format(new Date(Long.parseLong(actualValue.value)));
		txtValue.setText(displayName + " : " + str);
		return (txtValue);
	}

	private View getWatermarkWidget(final DmSetting actualValue,
			final String displayName) {
		final TextView txtValue = new TextView(this);
		txtValue.setText(displayName + " : " + actualValue.value);
		// A value of "0" shows the login_success toast; since this runs on each refresh, the toast
		// reappears every ten seconds while the value stays "0".
		if (actualValue.value.equals("0")) {
			final CharSequence text = getString(R.string.login_success);
			final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		return (txtValue);
	}

	private View getBooleanWidget(final DmSetting actualValue) {
		final ImageView img = new ImageView(this);
		// Only an exact "0" shows disabled; any other value, null included, shows enabled.
		if (actualValue.value != null && actualValue.value.equals("0")) {
			// disabled
			img.setImageResource(R.drawable.disabled);
		} else {
			// enabled
			img.setImageResource(R.drawable.enabled);
		}
		return (img);
	}

	private View getPasswordWidget(final DmSetting actualValue) {
		final ImageView img = new ImageView(this);

		// A null or blank value shows disabled and leaves isPasswordChangeNeeded unchanged;
		// otherwise the system's isActivePasswordSufficient picks enabled or notcompliant and sets
		// the flag to match.
		if (actualValue.value != null && actualValue.value.trim().length() > 0) {
			// password is set. check if it is compliant?
			final DevicePolicyManager mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (mDpm.isActivePasswordSufficient() == true) {
				// set (and it is compliant)
				img.setImageResource(R.drawable.enabled);
				isPasswordChangeNeeded = false;
			} else {
				// set, but not compliant
				img.setImageResource(R.drawable.notcompliant);
				isPasswordChangeNeeded = true;
			}
		} else {
			// not set
			img.setImageResource(R.drawable.disabled);
		}

		return (img);
	}

	private View getTextWidget(final DmSetting actualValue,
			final String displayName) {
		final TextView txtValue = new TextView(this);
		txtValue.setText(displayName + " : " + actualValue.value);
		return (txtValue);
	}

	private View getSeparatorWidget(final String displayName) {
		final TextView txtValue = new TextView(this);
		txtValue.setText(displayName);
		txtValue.setTypeface(null, Typeface.BOLD);
		return txtValue;
	}

	/**
	 * One row definition; value is the fallback handed to DmSetting.defaultPolicy, and separator
	 * rows and the VPN_IN_OUT and PWD_CHANGE_IF_NEEDED rows leave uri and key empty.
	 */
	private class StoredSetting {
		public String displayName;
		public String uri;
		public String key;
		public String value;
		public StoredSettingType type;

		StoredSetting(final String displayName, final String uri,
				final String key, final String value, final StoredSettingType t) {
			this.displayName = displayName;
			this.uri = uri;
			this.key = key;
			this.value = value;
			this.type = t;
		}
	}

	private void bindServices() {
		// Bind to DeviceConnectionService; the service reference is set
		// asynchronously in onServiceConnected
		if (true == bindService(new Intent(this,
				com.braroria.dm.dcs.DeviceConnectionService.class),
				connConnectionService, Context.BIND_AUTO_CREATE)) {
			// The bound flag is set only when bindService reports success, so unbindServices
			// unbinds only a binding that was made.
			Debug3LM.spew(TAG, "Attached to connection service");
			isConnectionServiceBound = true;
		}
	}

	private void unbindServices() {
		if (isConnectionServiceBound == true) {
			unbindService(connConnectionService);
			isConnectionServiceBound = false;
		}
	}

	private ServiceConnection connConnectionService = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			// Takes the service object from its binder; from here on, the null checks in the
			// handlers pass.
			mConnectionService = ((DeviceConnectionService.serviceBinder) binder)
					.getService();

			if (mConnectionService == null) {
				Debug3LM.error(TAG,
						"ERROR! DCS is null", null);
			} else {
				Debug3LM.spew(TAG, "Connected to device connection service");
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Debug3LM.spew(TAG,
					"Disconnected from connection service");
			// Clearing the reference turns the guarded handlers into no-ops until the service
			// reconnects.
			mConnectionService = null;
		}
	};

	boolean isSettingsServiceBound = false;
	boolean isConnectionServiceBound = false;
}
