/*
 * Shows a login form and hands a non-empty username and password to
 * ProvisionHelper.enterpriseProvision. A form with an empty field is kept on screen with an error
 * message instead. Each time the screen resumes, it asks KeyManager3LM to test the key store, and
 * if the result is 2 or 3 it opens CredentialsUnlockActivity first. When the screen is built, a
 * past provisioning response, if any, is reported as a toast. The nested receiver reopens this
 * activity when it receives its broadcast, and the helper is stopped whenever the activity stops.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.braroria.dm.components.Debug3LM;
import com.braroria.rpc.dm.ProvisionResponse;

public class UserLoginActivity extends Activity {
    private static final String TAG = UserLoginActivity.class.getSimpleName();
    private static final String URI = SettingsDirectory.URI_SETTINGS_SYNC;
    private static final int RESULT_ENABLE = 1;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private ProvisionHelper mProvisionHelper;
    private String mUsername, mPassword;

    public static final String ACTION_REQUIRE_STORAGE_CARD_ENCRYPTION_CHANGED = 
        "android.app.action.REQUIRE_STORAGE_CARD_ENCRYPTION_CHANGED";
    public static final String ACTION_REQUIRE_DEVICE_ENCRYPTION_CHANGED = 
        "android.app.action.REQUIRE_DEVICE_ENCRYPTION_CHANGED";
    public static final String ACTION_DEVICE_ENCRYPTION_ENABLED_CHANGED = 
        "android.app.action.DEVICE_ENCRYPTION_ENABLED_CHANGED";
    public static final String EXTRA_REQUIRE_STORAGE_CARD_ENCRYPTION = 
        "REQUIRE_STORAGE_CARD_ENCRYPTION";
    public static final String EXTRA_REQUIRE_DEVICE_ENCRYPTION = "REQUIRE_DEVICE_ENCRYPTION";
    public static final String EXTRA_DEVICE_ENCRYPTION_ENABLED = "DEVICE_ENCRYPTION_ENABLED";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The application context is kept rather than the activity itself, and it is used for the
        // KeyManager3LM lookups on each resume.
        mContext = this.getApplicationContext();
        // The helper is created once per activity instance, here in onCreate, while onStop stops
        // it without recreating it later.
        mProvisionHelper = new ProvisionHelper(this);
        showLoginScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, so coming back from the unlock screen tests the key
        // store again. It redirects again if the result is still 2 or 3.
        if ((KeyManager3LM.getInstance(mContext).testKeyStore() == 3)
                || KeyManager3LM.getInstance(mContext).testKeyStore() == 2) {
            Intent intent = new Intent(this, CredentialsUnlockActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Debug3LM.error(TAG, "Can't find CredentialsUnlockActivity", e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mProvisionHelper != null) {
            // The null check covers a stop before onCreate has assigned the helper.
            mProvisionHelper.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showLoginScreen() {
        setContentView(R.layout.device_login);
        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the username is trimmed, so a username of "  " becomes "" and fails the
                // empty check. A password made of spaces is kept as typed and passes.
                mUsername = ((TextView) findViewById(R.id.username)).getText().toString().trim();
                mPassword = ((TextView) findViewById(R.id.password)).getText().toString();
                //if username or password is null or empty, show error message
                if (mUsername == null || mPassword == null || mUsername.length() == 0 ||
                        mPassword.length() == 0) {
                    Debug3LM.spew(TAG, "Empty username and/or password");
                    // The error message stays on screen until the layout is replaced; a later
                    // valid submit does not hide it.
                    TextView loginError = (TextView) findViewById(R.id.login_error);
                    loginError.setText(getString(R.string.login_error_empty_txt));
                    loginError.setVisibility(View.VISIBLE);
                    return;
                }
                // username and password not empty, proceed with provisioning
                mProvisionHelper.enterpriseProvision(mUsername, mPassword);
           }
        });
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without starting provisioning.
                finish();
           }
       });

        // A non-null past response means an earlier attempt left a result behind. Its errorString
        // is appended directly to the localized prefix and shown for Toast.LENGTH_LONG, centred
        // vertically.
        ProvisionResponse resp = mProvisionHelper.getPastProvisionResponse();
        if ( resp != null) {
            CharSequence toastString = getString(R.string.provisioning_failed_previously) +
                    resp.errorString;
            Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Listens for keystore unlock notifications.
     */
    public static class CredStoreUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver's context is not an Activity, so the launch flag on the next line is
            // needed to start the activity from here.
            Intent startIntent = new Intent(context, UserLoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK replaces any flags the intent already had, since setFlags
            // overwrites rather than adds.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(startIntent);
            } catch (ActivityNotFoundException e) {
                Debug3LM.error(TAG, "Cant find credentials unlock activity.", e);
            }
        }
  }
}
