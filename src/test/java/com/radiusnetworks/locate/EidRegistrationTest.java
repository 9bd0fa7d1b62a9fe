/*
 * Checks the account step of EddystoneEidRegistrationActivity. On start it asks for an account
 * with request code 1000. A picked account with a stored token leads to a success dialog whose
 * button finishes the screen. Cancelling the picker shows a toast, and cancelling request 1001
 * starts nothing further.
 */
package com.radiusnetworks.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EidRegistrationTest {
    private final EddystoneEidRegistrationActivity activity =
            Robolectric.buildActivity(EddystoneEidRegistrationActivity.class).setup().get();
    /**
     * Read right after setup, because the activity starts the account picker for result as it
     * opens; each test then answers it.
     */
    private final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

    @Test
    public void pickingAnAccountWithATokenAuthenticates() throws Exception {
        Account account = new Account("someone@example.com", "com.google");
        // A stored account and token in the shadow AccountManager let the token request succeed
        // without a network.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/userlocation.beacon.registry", "token-1");

        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", account.name));
        AlertDialog dialog = null;
        // The token arrives off the main thread, so the test polls up to 500 times at 10 ms each,
        // about five seconds, calling Radio.idle each time, until a dialog appears.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            Radio.idle(10);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Authentication Successful", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before checking that the screen is finishing.
        Radio.idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingThePickerAsksForAnAccount() {
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("You must pick an account", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decliningTheRecoveryScreenRequestsNoTokenAgain() {
        // Request 1001 with RESULT_CANCELED is the declined recovery screen; after it, no activity
        // may be started for result.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
