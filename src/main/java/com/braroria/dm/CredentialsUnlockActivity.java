/*
 * Gets the credential key store unlocked or created, then reports that to the connection service.
 * On SDK 14 and later it opens the settings unlock screen and rechecks in each onResume,
 * relaunching the screen while the store still reports locked or uninitialized. On older SDKs it
 * shows its own dialog and checks the password through the device manager: onClick records the
 * button and onDismiss acts on it, broadcasting the unlocked intent once the store is usable.
 * UserPresentReceiver starts the service on boot or user presence, and launches this activity when
 * the store still needs unlocking.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.braroria.dm.components.Debug3LM;
import com.braroria.dm.dcs.DeviceConnectionService;
import com.braroria.dm.platform.DeviceManager3LM;
import com.braroria.dm.platform.KeyStore;

public class CredentialsUnlockActivity extends Activity
    implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
  private static final String TAG = CredentialsUnlockActivity.class.getSimpleName();
  /**
   * New passwords shorter than this are rejected; for example, a 7-character entry shows the
   * too-short error.
   */
  private static final int MINIMUM_PASSWORD_LENGTH = 8;
  private Dialog mDialog;
  /**
   * Set by onClick and consumed by onDismiss. It is true only when the dismissing click was the
   * positive button.
   */
  private boolean mSubmit = false;
  /**
   * Lets the onResume that follows onCreate skip launching the settings screen a second time.
   */
  private boolean mUnlockStarted = false;
  /**
   * Set only on the pre-14 path, which is also the only path that shows the dialogs that later
   * read it.
   */
  private KeyStore mKeyStore;

  private Intent createCredentialsUnlockIntent() {
    Intent intent = new Intent("com.android.credentials.UNLOCK");
    // Explicitly targets the platform Settings credential storage activity.
    intent.setClassName("com.android.settings", "com.android.settings.CredentialStorage");
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if(Build.VERSION.SDK_INT >= 14 )
    {
      // Key store uninitialized (3) or locked (2)
      if( (KeyManager3LM.getInstance(this).testKeyStore() == 3) ||
              (KeyManager3LM.getInstance(this).testKeyStore() == 2) ){
        mUnlockStarted = true;
        startActivity(createCredentialsUnlockIntent());
      }
    }
    else {
      mKeyStore = KeyStore.getInstance();
      // Without the KeyStore class no dialog appears, and onStop later finishes the activity.
      if (mKeyStore == null) {
        Debug3LM.warn(TAG, "android.security.KeyStore class not found");
        return;
      }

      try {
        // Any status other than locked or uninitialized shows no dialog.
        int status = mKeyStore.test();
        // 2 = locked, 3 = uninitialized
        if (status == 2)
          showUnlockDialog();
        else if (status == 3)
          showInitDialog();
      } catch (NoSuchMethodException e) {
      }
    }
  }
  protected void onResume() {
    super.onResume();
    int version=0;
    // version is only used on the pre-14 path. There, 0 (also the result when getVersion is
    // unavailable) starts the generic unlock intent.
    DeviceManager3LM dm = DeviceManager3LM.getInstance();

    try {
      version = dm.getVersion();
    }
    catch (NoSuchMethodException e) {}

    if (Build.VERSION.SDK_INT >= 14 )
    {
       if (mUnlockStarted) {
           // onCreate has just launched the unlock screen.
           mUnlockStarted = false;
       }
       else if( (KeyManager3LM.getInstance(this).testKeyStore() == 3) ||
                   (KeyManager3LM.getInstance(this).testKeyStore() == 2) ){
           Debug3LM.warn(TAG, "Credentials still not unlocked");
           // Relaunches each time this activity resumes with the store still locked, so the prompt
           // repeats until the store is unlocked.
           startActivity(createCredentialsUnlockIntent());
       }
       else {
           Debug3LM.spew(TAG,"Credentials unlocked");
       }

    }
    else {
        if (version == 0) {
            Intent intent = new Intent("android.credentials.UNLOCK");
            startActivity(intent);
        }
    }
  }
  
  private void showUnlockDialog() {
      View view = View.inflate(this, R.layout.credentials_unlock_dialog, null);
      mDialog = new AlertDialog.Builder(this)
              .setView(view)
              .setTitle(R.string.credentials_unlock)
              .setPositiveButton(android.R.string.ok, this)
              .setNegativeButton(android.R.string.cancel, this)
              .create();
      mDialog.setOnDismissListener(this);
      mDialog.show();
  }

  private void showInitDialog() {
      View view = View.inflate(this, R.layout.credentials_password_dialog, null);
      mDialog = new AlertDialog.Builder(this)
              .setView(view)
              .setTitle(R.string.credentials_set_password)
              .setPositiveButton(android.R.string.ok, this)
              .setNegativeButton(android.R.string.cancel, this)
              .create();
      mDialog.setOnDismissListener(this);
      mDialog.show();
  }

  protected void onStop() {
      super.onStop();
      // Finishes whenever the activity stops being visible, so it does not stay in the background.
      finish();
  }

  protected void onDestroy() {
      super.onDestroy();
      if (mDialog != null) {
          // Just in case that onDismiss() is not called for some reason...
          mDialog.dismiss();
      }
  }

  public void onClick(DialogInterface dialog, int button)
  {
      // Any other button, including cancel, clears the flag, so onDismiss just finishes.
      mSubmit = (button == DialogInterface.BUTTON_POSITIVE);
  }

  public void onDismiss(DialogInterface dialog)
  {
      // isFinishing keeps a dismissal during teardown from starting the unlock work.
      if (mSubmit && !isFinishing()) {

          boolean failed = false;

          // Cleared first so a reshown dialog needs another positive click before the next check.
          mSubmit = false;
          if (!checkPassword((Dialog) dialog)) {
              try {
                  int status = mKeyStore.test();
                  // A failed check does not block the broadcast when the store now reports neither
                  // locked nor uninitialized.
                  failed = status == 2
                      || status == 3;

                  if (failed) {
                      // The key store is still locked, so show the
                      // dialog again and return.
                      ((Dialog) dialog).show();
                      return;
                  }
              } catch (NoSuchMethodException e) {
                  // status unknown, show the dialog again
                  ((Dialog) dialog).show();
                  return;
              }
          }

          // Key store is usable, so notify DeviceConnectionService
          Intent intent = new Intent();
          intent.setAction(DeviceManager.DEVICE_CRED_STORE_UNLOCKED_INTENT);
          intent.setComponent(
                  new ComponentName(getApplicationContext(), DeviceConnectionService.CredStoreUnlockedReceiver.class));
          sendBroadcast(intent);

        }
        // Reached on cancel, on success and when the store is already usable; only the reshow
        // paths above return without finishing.
        finish();
  }

  /**
   * Returns the key store's last error after the unlock attempt. If getLastError is unavailable it
   * returns 4, which checkError falls through to its final branch and treats as no error.
   */
  private int unlock(String password) {
    try {
        DeviceManager3LM.getInstance().keyStoreUnlock(password);
    } catch (NoSuchMethodException e) {
        Debug3LM.error(TAG,e);
    }
    int ret = 4;
    try {
        ret = mKeyStore.getLastError();
    } catch (NoSuchMethodException e) {
        Debug3LM.error(TAG,e);
    }
    return ret;
  }

  private boolean checkPassword(Dialog dialog) {
      // getText returns null for a missing or hidden field, and the layout decides which fields
      // exist. A null new password means unlock mode; a null old password means create mode.
      String oldPassword = getText(dialog, R.id.old_password);
      String newPassword = getText(dialog, R.id.new_password);
      String confirmPassword = getText(dialog, R.id.confirm_password);

      // An empty old password is rejected before any other check.
      if (oldPassword != null && oldPassword.length() == 0) {
          showError(dialog, R.string.credentials_password_empty);
      } else if (newPassword == null) {
          // unlock credential storage

          if (checkError(dialog, unlock(oldPassword)))
              return false;
          else
              return true;
      } else if (newPassword.length() == 0 || confirmPassword.length() == 0) {
          showError(dialog, R.string.credentials_passwords_empty);
      } else if (newPassword.length() < MINIMUM_PASSWORD_LENGTH) {
          // The length checks run only after both new fields are known to be non-empty.
          showError(dialog, R.string.credentials_password_too_short);
      } else if (!newPassword.equals(confirmPassword)) {
          showError(dialog, R.string.credentials_passwords_mismatch);
      } else if (oldPassword == null) {
          // create credential storage
          try {
              // Create mode sets the new password through the device manager; a missing method
              // falls through to return false.
              DeviceManager3LM.getInstance().keyStoreSetPassword(newPassword);
              return true;
          } catch (NoSuchMethodException e) {
              Debug3LM.error(TAG,e);
          }
      }

      // Every error branch ends here with false after writing its message, which makes onDismiss
      // test the store and reshow the dialog.
      return false;
  }

  /**
   * Returns true only when an error message was shown. For example, 1 or 3 returns false, 2 shows
   * the wrong-password text, and 5 reaches the final branch and returns false.
   */
  private boolean checkError(Dialog dialog, int error) {

      // 1 = no error, 3 = uninitialized
      if (error == 1 || error == 3)
          return false;

      // 2 = locked, 10 and above = wrong password attempts
      if (error == 2) {
          showError(dialog, R.string.credentials_wrong_password);
      } else if (error >= 10) {
          // Codes of 10 and above count attempts. For example, 10 gives count 1 and shows the
          // reset warning, and 13 gives count 4 and shows the wrong-password message. Every count
          // above 1 shows the wrong-password message.
          int count = error - 10 + 1;
          if (count > 1) {
              showError(dialog, R.string.credentials_wrong_password);
          } else if (count == 1) {
              showError(dialog, R.string.credentials_reset_warning);
          }
      } else {
          // Continue as if the password has been entered correctly.
          return false;
      }
      return true;
  }

  private String getText(Dialog dialog, int viewId) {

      TextView text = (TextView) dialog.findViewById(viewId);

      // Fields set to GONE count as absent; this is how checkPassword tells the unlock and create
      // forms apart.
      if (text != null && text.getVisibility() != View.GONE)
          return text.getText().toString();
      else
          return null;
  }

  private void showError(Dialog dialog, int stringId, Object... args) {

      TextView errorView = (TextView) dialog.findViewById(R.id.error);

      if (errorView != null) {

          // The string is formatted with args only when some are passed; every call in this class
          // passes none.
          if (args != null && args.length != 0) {
              CharSequence text = dialog.getContext().getString(stringId, args);
              errorView.setText(text);
          } else {
              errorView.setText(stringId);
          }

          // Made visible explicitly so the message shows even if the view started hidden.
          errorView.setVisibility(View.VISIBLE);
      }
  }

  public static class UserPresentReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The key store status is read once, before the service starts, and both branches reuse
        // it.
        int test = KeyManager3LM.getInstance(context).testKeyStore();

        // The connection service is started for every broadcast, whatever its action.
        DeviceConnectionService.launchService(context);

        if (intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED )) {
            // On boot, a store that is neither locked nor uninitialized is announced as unlocked
            // right away.
            if ( test != 2 && test != 3 )
            {
              // Send credential store unlocked intent
              Intent intentUnlocked = new Intent();
              intentUnlocked.setAction(DeviceManager.DEVICE_CRED_STORE_UNLOCKED_INTENT);
              intentUnlocked.setComponent(
                  new ComponentName(context, DeviceConnectionService.CredStoreUnlockedReceiver.class));
              context.sendBroadcast(intentUnlocked);
            }

        }

        else {

            Debug3LM.spew(TAG,"Received user present intent");
            // Both encryption flags default to 0 when unset.
            int sd_enabled = Settings.Secure.getInt(context.getContentResolver(), "sd_encryption", 0);
            int data_enabled = Settings.Secure.getInt(context.getContentResolver(), "data_encryption", 0);
            // Launches only when neither encryption flag is set, the store is locked or
            // uninitialized, and the provision state is 2.
            if ((sd_enabled == 0) && (data_enabled == 0) && ( (test == 2) || (test == 3))
                    && (SettingsDirectory.getInstance().getProvisionState(context) == 2))
            {
                Debug3LM.spew(TAG,"Launching credentials unlock in user present receiver");
                Intent launch = new Intent(context, CredentialsUnlockActivity.class);
                // NEW_TASK is needed because the activity is started from a receiver's context
                // rather than from an activity.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    context.startActivity(launch);
                }
                catch (ActivityNotFoundException e)
                {
                    Debug3LM.error(TAG,"Unable to launch CredentialsUnlockActivity", e);
                }
            }
        }
    }
  }
}
