/*
 * Robolectric tests for the settings screen. Each opens SettingsActivity with a signed-in driver
 * from the AppTestCase helpers and checks the profile fields, the balance text and its colour, and
 * where its buttons lead. A last test covers the move to the splash screen when the session is not
 * known. The balance arrives after the screen opens, so tests that read it open through
 * openWithBalance, which waits until the text holds the currency.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.utils.SessionTokenCache;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTestCase {

    private SettingsActivity open(Driver driver) {
        Intent intent = new Intent(context, SettingsActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private SettingsActivity openWithBalance(Driver driver) {
        SettingsActivity activity = open(driver);
        // The balance is filled in after the profile fields, so reading it before "SAR" appears
        // could see text set before the reply.
        waitFor(() -> activity.balanceText.getText().toString().contains("SAR"));
        return activity;
    }

    @Test
    public void showsProfileAndZeroBalanceInGreen() throws Exception {
        Driver driver = signedInDriver(true, false, false);
        // An empty email must be shown as "-", the same mark the vehicle description shows for
        // this driver.
        driver.email = "";
        SettingsActivity activity = openWithBalance(driver);
        assertEquals("Sami Driver", activity.driverNameText.getText().toString());
        assertEquals(driver.getMobileNumber(), activity.mobileNumberText.getText().toString());
        assertEquals("KH 1234", activity.vehicleNumberText.getText().toString());
        assertEquals("-", activity.emailText.getText().toString());
        assertEquals("-", activity.vehicleDescriptionText.getText().toString());
        // The expected text is built with the app's own amount_desc format, so the check is on the
        // value and not the wording; a zero balance shows in green.
        assertEquals(String.format(activity.getString(R.string.amount_desc), 0.0), activity.balanceText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green), activity.balanceText.getCurrentTextColor());
    }

    @Test
    public void negativeBalanceInLightRed() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        // After one finished trip the backend reports a balance of -1.5, which the screen shows in
        // light red.
        finishedTrip(driver);
        SettingsActivity activity = openWithBalance(driver);
        assertEquals(String.format(activity.getString(R.string.amount_desc), -1.5), activity.balanceText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.light_red), activity.balanceText.getCurrentTextColor());
    }

    @Test
    public void paymentDetailsOpensTransactionsAndSignOutAsksFirst() throws Exception {
        Driver driver = signedInDriver(true, false, false);
        SettingsActivity activity = openWithBalance(driver);
        activity.paymentDetailsButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionsActivity.class.getName(), next.getComponent().getClassName());
        // The transactions screen gets the same driver, matched by uid.
        assertEquals(driver.getUid(), ((Driver) next.getSerializableExtra("signed_in_driver")).getUid());

        activity.signOutButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_sign_out), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Nothing closes until the confirmation's positive button is tapped; the screen then
        // returns RESULT_OK with request_result 2 to its caller.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("request_result", 0));
    }

    @Test
    public void unknownSessionGoesToSplash() throws Exception {
        Driver driver = signedInDriver(true, false, false);
        // Replaces the cached token with one the backend does not know. The screen is opened
        // without waiting for a balance, since none arrives.
        SessionTokenCache.sessionToken = "expired";
        SettingsActivity activity = open(driver);
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        // The splash screen must be started as a new task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
