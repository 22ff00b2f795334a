/*
 * Activity that, as soon as it is created, shows an alert dialog built from a custom layout with
 * two buttons. The negative button finishes the activity at once. The positive button goes through
 * sendIntentToStartService, which finishes the activity only the first time it is called, guarded
 * by a flag.
 */
package com.braroria.dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that asks the user to confirm starting SD card encryption.
 */
public class EncryptionConfirmDialog extends Activity {

  /**
   * TAG for logging
   **/
  private static final String TAG = EncryptionConfirmDialog.class.getSimpleName();
  private Context mContext;
  private DmSettingsUtil mDmSettingsUtil;
  /**
   * Set on the first positive click so that later clicks do not call finish again.
   */
  boolean mInitalized = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext =  getApplicationContext();
    mDmSettingsUtil = new DmSettingsUtil();
    // The dialog is shown from onCreate, so it appears again each time the activity is created.
    showUserConfirmDialog();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  private void showUserConfirmDialog() {
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        sendIntentToStartService();
      }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        finish();
      }
    };

    View view = View.inflate(this, R.layout.sd_encrypt_dialog, null);

    Dialog dialog = new AlertDialog.Builder(this)
    .setView(view)
    .setTitle(R.string.credentials_set_password)
    .setPositiveButton(getString(R.string.button_start_now), okListener)
    .setNegativeButton(getString(R.string.button_do_this_later), cancelListener)
    .create();
    dialog.show();
  }

  /**
   * Marks the activity as initialized and finishes it (only once).
   */
  private void sendIntentToStartService() {
    if(!mInitalized) {
      mInitalized = true;
      finish();
    }
  }

}
