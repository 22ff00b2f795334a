/*
 * Runs the device manager's first screen and decides, on every resume, whether the device still
 * needs set-up. While the provisioning state is 0 it shows an intro screen whose buttons open a
 * Terms of Service dialog, and accepting it starts the device admin activation intent with request
 * code 1 for the consumer track or 2 for the enterprise track. onActivityResult then either runs
 * consumer provisioning or opens UserLoginActivity. Once provisioned, resuming unlocks the device,
 * sends an activation ping, starts DeviceConnectionService and hands off to DeviceStatusActivity.
 * Tapping the title three times adds a hidden field whose "host:port" text overrides the
 * provisioning server when the dialog opens.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.SystemProperties;
import com.braroria.rpc.dm.ActivationType;
import com.braroria.rpc.dm.ProvisionResponse;

/**
 * Activity that handles:
 * <ol>
 * <li>Initial set up of the device manager.</li>
 * <li>User agreement of the Terms Of Service.</li>
 * <li>Determining which provisioning server to connect to.</li>
 * <li>Starting Device Manager Services.</li>
 * </ol>
 */
public class DeviceManager extends Activity {
    public static final String DEVICE_SETTINGS_CHANGED_INTENT = "com.braroria.dm.intent.SETTINGS_CHANGED";
    private static final String TAG = DeviceManager.class.getSimpleName();
    public static String DEVICE_CRED_STORE_UNLOCKED_INTENT = "com.braroria.dm.intent.CRED_STORE_UNLOCKED";
    private Context mContext;
    private SettingsDirectory mSettings;
    private ProvisionHelper mProvisionHelper;
    private String mEnterpriseTos;
    private String mConsumerTos;
    private Dialog mTosDialog = null;
    /**
     * Static, so it outlives this activity instance: after any instance accepts the terms, later
     * instances resumed with the consumer action skip the dialog for the rest of the process.
     */
    private static boolean mTosAcceptedAlready = false;
    private DeviceManager3LM mService;
    private DeviceManagerOta mOtaManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before any content is set; setContentView happens later, in onResume via
        // showIntroScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = this.getApplicationContext();
        // The OTA manager gets the application context rather than the activity, so its background
        // thread starts activities with FLAG_ACTIVITY_NEW_TASK.
        mOtaManager = new DeviceManagerOta(mContext);
        mSettings = SettingsDirectory.getInstance();
        mProvisionHelper = new ProvisionHelper(this);
        mService = DeviceManager3LM.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Provisioning state 0 means the device manager has not been set up yet
        if (mSettings.getProvisionState(mContext) == 0) {
			// Make sure bootlock is in the unlocked state in the event the device was just wiped
            try {
                // NoSuchMethodException means the platform service lacks this call; it is ignored
                // and set-up carries on.
                mService.setBootLock(false);
            }
            catch (NoSuchMethodException nsme) {
                // No device 3LM 
            }
            
            // If there was a previous error, tell the user that it had problems before
            final ProvisionResponse pastResponse = mProvisionHelper.getPastProvisionResponse();
            if (pastResponse != null) {
                // The message is the resource string followed directly by the stored error text of
                // the earlier failed attempt.
                String msg = getString(R.string.provisioning_failed_previously) + pastResponse.errorString;
                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

            Debug3LM.spew(TAG, "Device manager has not been set up");
            // A null field means the hidden server field was never revealed in this instance, so
            // the default address is restored; a revealed field keeps whatever was typed.
            if (provServer == null) {
                DefaultProperties.resetProvisioningServerAddr();
            }

            // Only a property value of exactly 1 selects the KDDI layouts and the consumer track;
            // a missing property reads as 0.
            final boolean kddi = (SystemProperties.getInt("ro.3LM.extended", 0) == 1);

            /*
			 * Launch activity intros with two options for start-up, as we have
			 * two different provisioning tracks (enterprise and consumer)
			 */
            showIntroScreen(kddi);

			/*
			 * The consumer provisioning action goes straight to the consumer track.
			 */
            if ("com.braroria.action.PROVISION_CONSUMER".equals(getIntent().getAction())) {
                // The consumer action is only handled on KDDI devices; elsewhere the activity
                // closes without set-up.
                if (!kddi) {
                    finish();
                    return;
                }

                // Skip directly to consumer mode
                if (!mTosAcceptedAlready) {
                    showTosDialog(R.layout.kddi_consumer_tos, true);
                } else if (!mProvisionHelper.isProvisioning()) {
                    // With the terms already accepted, activation starts directly unless
                    // provisioning is already running, so resuming mid-provisioning does not start
                    // a second run.
                    tosAccepted(true);
                }
            }
        } else if (this.getCallingActivity() != null && this.getCallingActivity().getClassName()
                .equals(DeviceStatusActivity.class.getName())) {
            /*
			 * Make sure we don't get into a loop with DeviceStatusActivity as
			 * it starts DeviceManagerActivity
			 */
            finish();

            // Device manager has been set up successfully, so unlock it if locked
        } else {
            try {
                // Set-up is done, so the device is unlocked; a missing platform method is ignored
                // as above.
                mService.unlock();
            }
            catch (NoSuchMethodException nsme) {
                // No 3LM service
            }
            // A new activation ping is started on each resume of a provisioned device.
            ActivationPing activationPing = new ActivationPing(mContext, ActivationType.DEVICE_ACTIVATION);
            activationPing.start();

            Debug3LM.spew(TAG, "Device manager has already been set up");
            startServices();

            // showDeviceStatusScreen finishes this activity, so control does not come back here.
            showDeviceStatusScreen();
        }
    }

    private void showIntroScreen(final boolean kddi) {
        // KDDI devices use their own start-up layout
        int layout = R.layout.device_admin_startup;
        // Both layouts must contain Button01 and title; only the KDDI one may also hold the
        // consumer button Button02.
        if(kddi) {
                layout = R.layout.kddi_device_admin_startup;
        }

        setContentView(layout);

        View.OnClickListener enterpriseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A version above 0 opens the enterprise dialog; a version of 0 or less makes
                    // the tap do nothing, and a missing method falls back to the generic layout.
                    if (mService.getVersion() > 0) {
                        if (kddi) {
                            showTosDialog(R.layout.kddi_enterprise_tos, false);
                        } else {
                            showTosDialog(R.layout.tos, false);
                        }
                    }
                } catch (NoSuchMethodException notSupported) {
                    showTosDialog(R.layout.tos, false);
                }
            }
        };

        // all other carriers but KDDI
        if (!kddi) {
            // Button01 is a Button in the default layout but an ImageView in the KDDI layout, so
            // each cast must match the layout chosen above.
            Button startButton = (Button) findViewById(R.id.Button01);
            startButton.setOnClickListener(enterpriseListener);
        } else {
            ImageView startButton = (ImageView) findViewById(R.id.Button01);
            startButton.setOnClickListener(enterpriseListener);

            ImageView consumerButton = (ImageView) findViewById(R.id.Button02);
            // Checked for null because the consumer button is optional in the KDDI layout.
            if (consumerButton != null) {
                consumerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTosDialog(R.layout.kddi_consumer_tos, true);
                    }
                });
            }
        }

        // Tapping the title three times reveals the provisioning server field
        TextView title = (TextView) findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the third tap exactly adds the field, so later taps add no more fields;
                // KDDI devices never get it.
                hits++;
                if(!kddi && hits == 3) {
                    showProvServerChangeOptionInUi();
                }
            }
        });
    }

    private void showProvServerChangeOptionInUi() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.container);

        // The new field is appended to the container; its reference is read later by showTosDialog
        // and cleared after consumer provisioning.
        provServer = new EditText(this);
        provServer.setText("");
        provServer.setWidth(200);
        provServer.setVisibility(View.VISIBLE);
        layout.addView(provServer);
    }

    /**
     * Tap count for this instance, shared with showTosDialog, where a count above 2 enables
     * reading the server field.
     */
    int hits = 0;
    private EditText provServer = null;

    private void tosAccepted(boolean consumer) {
        // Setting the static flag first lets a later resume with the consumer action skip the
        // dialog; the OTA check runs on its own thread.
        mTosAcceptedAlready = true;
        mOtaManager.checkForCriticalOta();
        if (consumer) {
            // Request codes 1 and 2 are matched in onActivityResult to pick the consumer or
            // enterprise follow-up.
            startActivityForResult(mProvisionHelper.getDeviceAdminActivateIntent(), 1);
        } else {
            startActivityForResult(mProvisionHelper.getDeviceAdminActivateIntent(), 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled activation, ends this activity.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            switch (requestCode) {
                case 1:
                    mProvisionHelper.consumerProvision();
                    // Restoring the default and clearing the field means a later dialog reads
                    // empty text, which splits to [""] and leaves the default address untouched.
                    DefaultProperties.resetProvisioningServerAddr();
                    if (provServer != null) {
                        provServer.setText("");
                    }
                    break;
                case 2:
                    // The enterprise track continues in UserLoginActivity; this activity is not
                    // finished here.
                    startActivity(new Intent(mContext, UserLoginActivity.class));
                    break;
                default:
            }
        }
    }

    private void showDeviceStatusScreen() {
        mOtaManager.checkForCriticalOta();

        Intent intentStart = new Intent(this, DeviceStatusActivity.class);
        try {
            startActivity(intentStart);
        } catch (ActivityNotFoundException anfe) {
            Debug3LM.error(TAG, "Can't find DeviceStatusActivity", anfe);
        }
        // Finishes even when DeviceStatusActivity could not be started, which also stops onResume
        // from running this branch again.
        finish();
    }

    private void startServices() {
        Intent intent = new Intent(this, DeviceConnectionService.class);
        startService(intent);

    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();

        // Dismissing here keeps the dialog from staying attached to a stopped activity; onResume
        // rebuilds the intro screen when the user returns.
        if (mTosDialog != null && mTosDialog.isShowing()) {
            mTosDialog.dismiss();
        }

        if (mProvisionHelper != null) {
            mProvisionHelper.stop();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void showTosDialog(int resView, final boolean consumer) {

        // Use the "host:port" typed into the hidden field as provisioning server
        if (hits > 2 && provServer != null) {
            // Worked example: text "h:9000" sets address "h" and port "9000", "h" alone leaves the
            // port as it was, and ":9000" changes nothing because params[0] is empty; both values
            // are static and process-wide.
            String[] params = provServer.getText().toString().split(":");
            if (params.length > 0 && params[0].length() > 0) {
                DefaultProperties.PROVISIONING_SERVER_ADDR = params[0];
                if (params.length > 1 && params[1].length() > 0) {
                    DefaultProperties.PROVISIONING_SERVER_PORT = params[1];
                }
            }
        }

        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                tosAccepted(consumer);
            }
        };

        // Declining only closes the dialog, leaving the user on the intro screen with nothing
        // accepted.
        DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {}
        };

        View view = View.inflate(this, resView, null);

        // The generic layout has no web view; the other layouts load their terms text from a URL
        // resource chosen by the consumer flag.
        if (resView != R.layout.tos) {
            WebView wv = (WebView) view.findViewById(R.id.tos_text);
            if (consumer) {
                String consumer_url = getResources().getString(R.string.consumer_tos_url);
                wv.loadUrl(consumer_url);
            } else {
                String enterprise_url = getResources().getString(R.string.enterprise_tos_url);
                wv.loadUrl(enterprise_url);
            }
        }

        // Kept in a field so onStop can dismiss it.
        mTosDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.tos_title)
                .setPositiveButton(getString(R.string.accept), acceptListener)
                .setNegativeButton(getString(R.string.decline), declineListener)
                .create();
        mTosDialog.show();
    }

    public static String getDmPackageName(Context context) {
        String dmPkg = "com.braroria.dm";
        PackageManager pm = context.getPackageManager();
        // Lists every package sharing this process's UID; a single entry is taken as is, several
        // are searched for the first one starting with the default name, and no list or no match
        // keeps the default.
        String[] packages = pm.getPackagesForUid(android.os.Process.myUid());
        if (packages != null) {
            if (packages.length == 1) {
                dmPkg = packages[0];
            }
            else {
                for (String pkg : packages) {
                    if (pkg.startsWith(dmPkg)) {
                        dmPkg = pkg;
                        break;
                    }
                }
            }
        }
        return dmPkg;
    }
}
