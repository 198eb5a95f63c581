/*
 * Opens TransactionsActivity in Robolectric for a signed-in driver and checks its two tabs, the
 * dues and payments fragments, against transactions set up on the test backend. openLoaded waits
 * until the payments tab's net amount leaves its "-" placeholder, which marks the reply as shown.
 * Both tabs are expected to be filled from that one reply. Other tests cover recreating the
 * activity, a driver with no transactions, and the dialogs for an unknown driver and an
 * unreachable server.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TransactionsActivityTest extends AppTestCase {

    /**
     * Returns the activity straight after setup, before its request has been answered.
     */
    private TransactionsActivity open(Driver driver) {
        Intent intent = new Intent(context, TransactionsActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(TransactionsActivity.class, intent).setup().get();
    }

    private TransactionsActivity openLoaded(Driver driver) {
        TransactionsActivity activity = open(driver);
        waitFor(() -> !"-".equals(activity.paymentsFragment.netAmountText.getText().toString()));
        return activity;
    }

    private String firstRowAmount(RecyclerView list) {
        // Reads the amount of the first child view. The list must already be laid out with at
        // least one row, or getChildAt(0) gives null.
        return ((TextView) list.getChildAt(0).findViewById(R.id.amount_text_view)).getText().toString();
    }

    private String dialogMessage() {
        // the reply's dialog, not the progress dialog shown while the request is on
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // reset clears the shadow's record of the latest dialog. A later call then waits for a new
        // dialog instead of returning this one.
        ShadowAlertDialog.reset();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        // Idling the main looper lets the dismissal, and whatever it posts to the main thread, run
        // before the caller goes on. The error test reads the next started activity right after
        // this.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void bothTabsFilledFromOneReply() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        Driver inTrip = acceptedTrip(driver, 4);
        // The coupon of 2 goes to the trip's first passenger. Finishing the trip then leaves the
        // driver with one commission due and one coupon payment.
        backend.applyCoupon(inTrip.getCurrentTrip().getUsersDetails().get(0).getUserId(), 2);
        backend.finishTrip(driver.getUid());
        TransactionsActivity activity = openLoaded(driver);
        // The pager holds exactly two pages, one for dues and one for payments.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        // Dues rows are signed negative and payment rows positive, each with two decimals.
        assertEquals("-6.00", firstRowAmount(activity.duesFragment.recyclerView));
        assertEquals("+2.00", firstRowAmount(activity.paymentsFragment.recyclerView));
        assertEquals(View.GONE, activity.duesFragment.emptyView.getVisibility());
        assertEquals(View.GONE, activity.paymentsFragment.emptyView.getVisibility());
        assertEquals("2.0 SAR", activity.duesFragment.paymentsText.getText().toString());
        assertEquals("6.0 SAR", activity.duesFragment.duesText.getText().toString());
        // The net amount is payments less dues: 2.0 - 6.0 = -4.0. The same value appears in both
        // tabs.
        assertEquals("-4.0 SAR", activity.duesFragment.netAmountText.getText().toString());
        assertEquals("-4.0 SAR", activity.paymentsFragment.netAmountText.getText().toString());
        // A negative net is shown in light red.
        assertEquals(ContextCompat.getColor(activity, R.color.light_red), activity.duesFragment.netAmountText.getCurrentTextColor());
    }

    @Test
    public void recreatedScreenFillsTheRestoredTabs() throws Exception {
        Intent intent = new Intent(context, TransactionsActivity.class).putExtra("signed_in_driver", signedInDriver(false, false, false));
        ActivityController<TransactionsActivity> controller = Robolectric.buildActivity(TransactionsActivity.class, intent).setup();
        waitFor(() -> !"-".equals(controller.get().paymentsFragment.netAmountText.getText().toString()));
        // recreate destroys the activity and rebuilds it from its saved state. The restored
        // fragments must be attached again and filled by a new load, ending at 0.0 SAR.
        TransactionsActivity recreated = controller.recreate().get();
        assertTrue(recreated.duesFragment.isAdded() && recreated.paymentsFragment.isAdded());
        waitFor(() -> "0.0 SAR".equals(recreated.duesFragment.netAmountText.getText().toString()));
    }

    @Test
    public void noTransactionsShowEmptyViewsAndGreenNet() throws Exception {
        TransactionsActivity activity = openLoaded(signedInDriver(false, false, false));
        assertEquals(View.VISIBLE, activity.duesFragment.emptyView.getVisibility());
        assertEquals(View.VISIBLE, activity.paymentsFragment.emptyView.getVisibility());
        assertEquals("0.0 SAR", activity.paymentsFragment.netAmountText.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green), activity.paymentsFragment.netAmountText.getCurrentTextColor());
    }

    @Test
    public void errorAndNoConnectionShowTheirDialogs() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        String uid = driver.uid;
        // With an unknown uid, the backend answers with an error. The test expects the dialog to
        // show the app's unknown-driver string and the activity to move on to SplashScreen.
        driver.uid = "unknown";
        TransactionsActivity activity = open(driver);
        assertEquals(activity.getString(R.string.error_unknown_driver), dialogMessage());
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The real uid is put back, so the second half fails only because of the connection.
        driver.uid = uid;
        String baseUrl = ApiClient.baseUrl;
        // Port 1 on the loopback address is expected to refuse the connection, which gives the
        // no-connection dialog. baseUrl is static, so the finally block restores it for the tests
        // that follow.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        try {
            TransactionsActivity offline = open(driver);
            assertEquals(offline.getString(R.string.no_connection), dialogMessage());
            // After the failed load, the dues tab shows its empty view.
            assertEquals(View.VISIBLE, offline.duesFragment.emptyView.getVisibility());
        } finally {
            ApiClient.baseUrl = baseUrl;
        }
    }
}
