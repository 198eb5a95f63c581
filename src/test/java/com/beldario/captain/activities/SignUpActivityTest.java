/*
 * Robolectric tests for the driver sign-up form. Fields are set directly, the photo is chosen by
 * answering the chooser intent with a file URI, and the submit button is tapped. Field errors are
 * set on the fields first; after that a missing photo, then a missing city, each raise a dialog. A
 * valid form is posted to the in-process backend, which stores the profile and photo, and the
 * signed-up dialog leads to documents or main depending on the driver. submitValid and signUp are
 * the shared steps of the posting tests.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.api.SessionPreferences;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class SignUpActivityTest extends AppTestCase {

    public SignUpActivity open(Driver driver) {
        Intent intent = new Intent(context, SignUpActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    // Taps the photo and answers the chooser with the file
    public void pickPhoto(SignUpActivity activity, File file) {
        activity.accountIcon.performClick();
        // The tap starts a chooser for a result, and receiveResult hands the file URI back to the
        // activity as the picked image.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    public void fill(SignUpActivity activity, String name, String neighborhood, String vehicle, String whatsApp, String email) {
        activity.fullNameEditText.setText(name);
        activity.neighborhoodEditText.setText(neighborhood);
        activity.vehicleNumberEditText.setText(vehicle);
        activity.whatsAppNumberEditText.setText(whatsApp);
        activity.emailEditText.setText(email);
    }

    public String submitForDialog(SignUpActivity activity) {
        activity.signUpButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The dialog is closed before returning, so the next submission starts from the form
        // alone.
        dialog.dismiss();
        return message;
    }

    public SignUpActivity submitValid(Driver driver) throws Exception {
        SignUpActivity activity = open(driver);
        fill(activity, "Sami Driver", "Riyadh", "KH 1234", driver.getMobileNumber(), "sami@example.com");
        pickPhoto(activity, imageFile("face"));
        // Spinner position 2 reaches the backend as city "2".
        activity.citiesSpinner.setSelection(2);
        // Checking the terms box is what enables the sign-up button.
        activity.termsCheckBox.performClick();
        activity.signUpButton.performClick();
        return activity;
    }

    // A valid form posted; returns the screen opened after the "signed up" dialog
    public Intent signUp(Driver driver) throws Exception {
        SignUpActivity activity = submitValid(driver);
        // The post is asynchronous, so the signed-up dialog shows only once the reply is in.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.signed_up), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling runs the handling that follows the dismissal, which must have finished this
        // screen and started the next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void badFieldsAreFlaggedAndMissingPhotoOrCityShowDialogs() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        SignUpActivity activity = open(driver);
        // The button stays disabled until the terms are accepted, and unchecking the box at the
        // end disables it again.
        assertFalse(activity.signUpButton.isEnabled());
        activity.termsCheckBox.performClick();
        assertTrue(activity.signUpButton.isEnabled());

        // Empty or blank-only fields each get their own error, while an empty email is allowed and
        // gets none.
        fill(activity, "", " ", "", "", "");
        activity.signUpButton.performClick();
        assertEquals(activity.getString(R.string.error_name), activity.fullNameEditText.getError().toString());
        assertEquals(activity.getString(R.string.error_neighborhood), activity.neighborhoodEditText.getError().toString());
        assertEquals(activity.getString(R.string.error_vehicle_number), activity.vehicleNumberEditText.getError().toString());
        assertEquals(activity.getString(R.string.error_mobile_number), activity.whatsAppNumberEditText.getError().toString());
        assertNull(activity.emailEditText.getError());

        // A two-letter name and this email are also refused on their fields; while field errors
        // remain, no dialog is shown.
        fill(activity, "Al", "Riyadh", "KH 1", "+249912345678", "sami@example");
        activity.signUpButton.performClick();
        assertEquals(activity.getString(R.string.error_full_name), activity.fullNameEditText.getError().toString());
        assertEquals(activity.getString(R.string.error_email), activity.emailEditText.getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With valid fields, the missing photo is reported first, and the missing city only after
        // a photo is picked.
        fill(activity, "Ali", "Riyadh", "KH 1", "+249912345678", "");
        assertEquals(activity.getString(R.string.error_photo), submitForDialog(activity));
        pickPhoto(activity, imageFile("face"));
        assertEquals(activity.getString(R.string.error_city), submitForDialog(activity));

        activity.termsCheckBox.performClick();
        assertFalse(activity.signUpButton.isEnabled());
        // The form stays on screen after these refusals.
        assertEquals(View.VISIBLE, activity.inputScrollView.getVisibility());
    }

    @Test
    public void validFormPostsPhotoAndOpensDocumentsOrMain() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        Intent next = signUp(driver);
        assertEquals(DocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(driver.getUid(), ((Driver) next.getSerializableExtra("signed_in_driver")).getUid());
        BackendServer.Driver stored = backend.drivers.get(driver.getUid());
        assertEquals("Sami Driver", stored.name);
        // The city comes from the spinner position, and the photo is stored under the driver's uid
        // as photo.jpg.
        assertEquals("2", stored.city);
        assertEquals("sami@example.com", stored.email);
        assertEquals(2015, stored.modelYear);
        assertNotNull(backend.files.get(driver.getUid() + "/photo.jpg"));

        // A driver whose flags are all set is sent to main instead of documents.
        Driver approved = signedInDriver(true, true, true);
        assertEquals(MainActivity.class.getName(), signUp(approved).getComponent().getClassName());
    }

    @Test
    public void unauthorizedReplyClosesScreen() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        // With a token the backend does not know, posting closes the screen and nothing from the
        // form is stored.
        new SessionPreferences(context).setSessionToken("expired");
        SignUpActivity activity = submitValid(driver);
        waitFor(activity::isFinishing);
        assertNull(backend.drivers.get(driver.getUid()).name);
    }
}
