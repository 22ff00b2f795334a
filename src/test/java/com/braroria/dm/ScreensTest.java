/*
 * Runs four screens under Robolectric and checks what each shows on a device that has not been
 * provisioned. Each test builds its activity with setup(), which takes it through create, start
 * and resume, and then reads its views or the dialog that ShadowDialog last saw. The login test
 * clicks with empty fields and expects the error text, no dialog, and a provision state still at
 * 0. The encryption test runs once for each dialog button, each time on a new activity.
 */
package com.braroria.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** The app's screens on a new device (intro, empty login, the update and encryption screens). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void launcherShowsTheIntroWithItsStartButton() {
        // Because setup() has already inflated the layout, findViewById finds the button here.
        Activity intro = Robolectric.buildActivity(DeviceManager.class).setup().get();
        Button start = (Button) intro.findViewById(R.id.Button01);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(intro.getString(R.string.app_name), ((TextView) intro.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void emptyLoginShowsTheErrorAndDoesNotProvision() {
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.findViewById(R.id.button_login).performClick();
        TextView error = (TextView) login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.login_error_empty_txt), error.getText().toString());
        // Null means that no dialog was shown at all, so the empty click started nothing.
        assertNull(ShadowDialog.getLatestDialog());
        // The stored state stays at 0, the value it has before any provisioning step has written
        // it.
        assertEquals(0, SettingsDirectory.getInstance().getProvisionState(login));
    }

    @Test
    public void updateScreenShowsTheCriticalUpdateProgress() {
        Activity update = Robolectric.buildActivity(DeviceManagerOta.DeviceManagerOtaActivity.class).setup().get();
        // The cast expects the last dialog to be the progress dialog opened during setup; any
        // other dialog shown after it would fail here with a ClassCastException.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(update.getString(R.string.critical_update), shadowOf(progress).getMessage().toString());
    }

    @Test
    public void encryptionConfirmEndsOnStartNowAndOnLater() {
        // Each button gets a new activity, because after the first click the first activity is
        // already finishing.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Activity confirm = Robolectric.buildActivity(EncryptionConfirmDialog.class).setup().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // The click's handling may be posted to the main looper, so it is drained before
            // isFinishing is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(confirm.isFinishing());
        }
    }
}
