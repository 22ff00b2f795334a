package com.braroria.dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.MotDevicePolicyManager;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.ProvisionResponse;

public class ProvisionHelper {

	private final Context mContext;

	private ProvisionResponse mResponse;
	private static final String TAG = ProvisionHelper.class.getSimpleName();

	private final Handler mHandler = new Handler();
	private final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (mResponse != null) {
				showErrorDialog();
			}
		}
	};

	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAlertDialog = null;

	// Possible states for the provisioning thread
	// It helps indicate whether or not we are able to launch provisioning
	// or prompt the user that it is in progress, etc.
	private enum ProvisionState {
		NONE,
		RUNNING,
		COMPLETE
	};

	// Provisioning state:
	private static String mProvisionMutex = "DM_PROVISIONHELPER_PROV_MUTEX";
	private static Thread mProvisionThread = null;
	private static ProvisionState sProvisionDynamicState = ProvisionState.NONE;

	/**
	 * Response of a previous provisioning attempt.
	 */
	private static ProvisionResponse mProvisionResponseStashed = null;

	public ProvisionHelper(Context context) {
		mContext = context;
	}

	public void consumerProvision() {
		TelephonyManager telephoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		String username = telephoneManager.getLine1Number();

		username = (username != null && username.length() != 0) ? username : "imei." + telephoneManager.getDeviceId();

		String password = username;
		int mode = 1;

		String userid = username + "@tenant.example@" + DefaultProperties.PROVISIONING_SERVER_ADDR + ":" + DefaultProperties.PROVISIONING_SERVER_PORT; // user@domain@server:port
		provision(userid, password, mode);
	}

	public void enterpriseProvision(String userName, String password) {
		provision(userName, password, 2);
	}

	public ProvisionResponse getPastProvisionResponse() {
		return mProvisionResponseStashed;
	}

	public boolean isProvisioning() {
		// Is it running
		return ((sProvisionDynamicState == ProvisionState.RUNNING));
	}

	public void stop() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	private void provision(final String username, final String password, final int mode) {
		synchronized (mProvisionMutex) {

			// There is no reason to check for null etc. because
			// we would be setting the ProvisionState enum appropriately.
			// We should set the enum to RUNNING before we launch the thread.
			if (sProvisionDynamicState == ProvisionState.RUNNING) {
				// It should not be possible that the user presses back so quickly
				// that we would start a new thread but this is boundary condition
				// protection only.  Its OK to show an error dialog and return.
				// At least the original thread is not stopped and we are not launching
				// a new one here.
				mResponse = new ProvisionResponse();
				mResponse.errorString = mContext.getString(R.string.provisioning_in_progress);
				showErrorDialog();
				return;
			}

			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.login_authenticate_status));
			mProgressDialog.show();

			// Clear the response for this session
			mResponse = null;

			sProvisionDynamicState = ProvisionState.RUNNING;
			mProvisionThread = new Thread() {
				@Override
				public void run() {
					try {
						ProvisionDevice device = new ProvisionDevice(mContext, username, password);
						mResponse = device.authenticateUser(mode);

						if (mResponse.responseCode == 0) {
							sProvisionDynamicState = ProvisionState.COMPLETE;

							// Store in the Provisioned state
							SettingsDirectory.getInstance().setProvisionState(mContext, mode);

							ActivationPing ping = new ActivationPing(mContext,
											ActivationType.DEVICE_ACTIVATION);
							ping.start();

							DeviceConnectionService.launchService(mContext);

							if (mode == 1) {
								Intent intentStart = new Intent(((Activity) mContext), DeviceStatusActivity.class);
								try {
									((Activity)mContext).startActivity(intentStart);
								} catch (ActivityNotFoundException e) {
									Debug3LM.error(TAG, "Can't find DeviceStatusActivity", e);
								}
							}

							((Activity) mContext).finish();
						} else {
							Debug3LM.spew(TAG, mResponse.errorString);
							mProvisionResponseStashed = mResponse;
							if (mProgressDialog.isShowing()) {
								mHandler.post(mUpdateResults);
							}
						}

						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					} finally {
						if (sProvisionDynamicState != ProvisionState.COMPLETE) {
							// Provisioning did not complete; allow a new attempt.
							sProvisionDynamicState = ProvisionState.NONE;
						}
					}

				}
			};

			mProvisionThread.start();
		}
	}

	private void showErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		String msg = mContext.getString(R.string.login_error_prefix);
		msg = msg + " " + mResponse.errorString;
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// NOP
					}
				});

		mAlertDialog = builder.create();
		mAlertDialog.show();
		mResponse = null;
	}

	/*
	 * Special interface to launch the Device Admin Activate.
	 */
	public Intent getDeviceAdminActivateIntent() {
		Intent intent = null;
		int version = 0;

		try {
			DeviceManager3LM dm = DeviceManager3LM.getInstance();
			version = dm.getVersion();
		} catch (NoSuchMethodException e) {
			// Version remains zero and we should ignore it.
		}

		if ((Build.VERSION.SDK_INT < 11) && (version >= 2000)) {
			// Launch the intent with Motorola-specific messages.
			intent = new Intent("com.motorola.app.action.ADD_DEVICE_ADMIN");
			intent.putExtra("com.motorola.app.extra.DEVICE_ADMIN", new ComponentName(mContext,
							DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
			intent.putExtra("com.motorola.app.extra.ADD_EXPLANATION", mContext
							.getString(R.string.login_enable_admin_extra));
		} else {

			intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
			intent.putExtra("android.app.extra.DEVICE_ADMIN", new ComponentName(mContext,
							DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
			intent.putExtra("android.app.extra.ADD_EXPLANATION", mContext
							.getString(R.string.login_enable_admin_extra));

			if ((Build.VERSION.SDK_INT < 11) && (version > 1000)) {
				// Encryption-related extras for older platform versions
				intent.putExtra("DEVICE_ENCRYPTION_ENABLED",
								new ComponentName(mContext, DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));

				intent.putExtra("REQUIRE_DEVICE_ENCRYPTION",
								new ComponentName(mContext, DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));

				intent.putExtra("REQUIRE_STORAGE_CARD_ENCRYPTION",
								new ComponentName(mContext, DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));

				intent.putExtra("android.app.action.DEVICE_ENCRYPTION_ENABLED_CHANGED", new ComponentName(mContext,
								DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));

				intent.putExtra("android.app.action.REQUIRE_DEVICE_ENCRYPTION_CHANGED", new ComponentName(mContext,
								DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));

				intent.putExtra("android.app.action.REQUIRE_STORAGE_CARD_ENCRYPTION_CHANGED", new ComponentName(
								mContext, DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
			}

		}

		/*
		 * On API 14+ devices with a Motorola device policy manager,
		 * use the Motorola admin intent instead.
		 */
		MotDevicePolicyManager motdpm = MotDevicePolicyManager.create(mContext, null);

		if ((Build.VERSION.SDK_INT >= 14) && motdpm != null) {

			// Launch the intent with Motorola-specific messages.
			intent = new Intent("com.motorola.app.action.ADD_DEVICE_ADMIN");
			intent.putExtra("com.motorola.app.extra.DEVICE_ADMIN", new ComponentName(mContext,
							DeviceAdminComponent.DeviceAdministrationChangesReceiver.class));
			intent.putExtra("com.motorola.app.extra.ADD_EXPLANATION", mContext
							.getString(R.string.login_enable_admin_extra));
		}

		return intent;
	}
}
