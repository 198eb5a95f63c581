/*
 * Robolectric tests for the screen where a driver rates a trip's passenger. Each test builds a
 * signed-in driver with an accepted trip through the AppTestCase helpers and opens RatingActivity
 * with that driver and the trip's first passenger as extras. It then checks the views, the dialogs
 * and toasts, the activity result and the rating stored on the in-process backend. withCoupon
 * changes the backend first and then fetches the driver again through the Start call, so a screen
 * opened with its reply shows the new fare.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.api.SessionPreferences;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.UserDetails;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RatingActivityTest extends AppTestCase {

    /**
     * Both extras come from the same driver, since the passenger is read from its current trip.
     * setup() runs the activity up to resumed, so its views are bound when it is returned.
     */
    private RatingActivity open(Driver driver) {
        Intent intent = new Intent(context, RatingActivity.class).putExtra("signed_in_driver", driver)
                .putExtra("user_details", passenger(driver));
        return Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
    }

    // The driver as the backend now has it (Start), after a coupon of this amount
    private Driver withCoupon(Driver driver, float amount) {
        backend.applyCoupon(passenger(driver).getUserId(), amount);
        // Start, sent with the stored session token, returns the driver as the backend now holds
        // it, coupon included; the cast relies on the reply's data being a Driver.
        return (Driver) call(new SessionPreferences(context).getSessionToken(), "Start", params("Uid", driver.getUid(),
                "InstanceId", "iid", "AppVersion", "13", "DeviceType", "0"), null).getData();
    }

    // A star given as a user gives it (a key press), then submit
    private void rateAndSubmit(RatingActivity activity) {
        // In a right-to-left layout the rating bar grows with DPAD_LEFT, so the key is chosen by
        // layout direction; either way the press raises the rating above zero before submit is
        // tapped.
        int key = activity.ratingBar.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        activity.ratingBar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.submitButton.performClick();
    }

    private UserDetails passenger(Driver driver) {
        // Takes the first passenger of the current trip, so a trip with no passengers throws here.
        return driver.getCurrentTrip().getUsersDetails().get(0);
    }

    @Test
    public void showsPassengerPhotoPaymentAndCoupon() throws Exception {
        Driver driver = acceptedTrip(signedInDriver(true, true, true), 4);
        // Gives the passenger a photo URL so the screen has an image to load into its icon.
        passenger(driver).userPhoto = driver.getPhotoUrl();
        RatingActivity activity = open(driver);
        assertEquals("Huda", activity.driverNameText.getText().toString());
        assertEquals("Collect 60.00 SAR", activity.paymentText.getText().toString());
        assertEquals(View.GONE, activity.couponText.getVisibility());
        // The icon's drawable becomes a PicassoDrawable only once Picasso has set the loaded
        // image, so the wait ends on a finished load.
        waitForImage(() -> activity.driverIcon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        RatingActivity coupon = open(withCoupon(driver, 20));
        // A coupon of 20 on the 60.00 fare shows the coupon line and drops the amount to collect
        // to 40.00.
        assertEquals("Huda applied a coupon of 20.00 SAR", coupon.couponText.getText().toString());
        assertEquals(View.VISIBLE, coupon.couponText.getVisibility());
        assertEquals("Collect 40.00 SAR", coupon.paymentText.getText().toString());

        RatingActivity free = open(withCoupon(driver, 60));
        // When the coupon covers the fare, the coupon line still shows but the payment line is
        // hidden.
        assertEquals(View.VISIBLE, free.couponText.getVisibility());
        assertEquals(View.GONE, free.paymentText.getVisibility());
    }

    @Test
    public void submitNeedsStarsAndBackOnlyReminds() throws Exception {
        Driver driver = acceptedTrip(signedInDriver(true, true, true), 1);
        RatingActivity activity = open(driver);
        // Submitting with no stars only raises the error_rate dialog. Back then toasts the same
        // text without closing the screen, and the backend rating stays null, so nothing was sent.
        activity.submitButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_rate), shadowOf(dialog).getMessage().toString());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.error_rate), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(backend.drivers.get(driver.getUid()).currentTrip.passengers.get(0).rating);

        rateAndSubmit(activity);
        waitFor(activity::isFinishing);
        // A sent rating closes the screen with RESULT_OK and the passenger's UserId in the result.
        // The bar's value is stored exactly on the backend, with a delta of 0.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(passenger(driver).getUserId(), shadowOf(activity).getResultIntent().getStringExtra("UserId"));
        assertEquals(activity.ratingBar.getRating(), backend.drivers.get(driver.getUid()).currentTrip.passengers.get(0).rating, 0);
    }

    @Test
    public void alreadyRatedClosesWithoutResult() throws Exception {
        Driver driver = acceptedTrip(signedInDriver(true, true, true), 1);
        // The passenger is rated through the API first, so the screen's own submission gets the
        // already-rated reply.
        call(new SessionPreferences(context).getSessionToken(), "RateUser", params("Uid", driver.getUid(),
                "UserId", passenger(driver).getUserId(), "TripNumber", driver.getCurrentTrip().getTripNumber(), "Rating", "5"), null);
        RatingActivity activity = open(driver);
        rateAndSubmit(activity);
        // the reply's dialog, not the progress dialog shown while the request is on
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_already_rated), shadowOf(dialog).getMessage().toString());
        // Closing that dialog ends the screen with RESULT_CANCELED, not with the RESULT_OK a first
        // rating gives.
        dialog.dismiss();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
