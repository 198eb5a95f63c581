/*
 * Robolectric tests for where the splash screen leads. On launch it checks the stored session
 * against the in-process backend and opens get-started, sign-up, documents or main in its own
 * place. Otherwise it shows a dialog for a pending account or an outdated app, or a snackbar
 * followed by a retry when the server cannot be reached. nextScreen waits for the started activity
 * and checks its class, that the splash is finishing and which driver it carries; dialogAfter
 * waits for a dialog newer than a given one. Tests that change backend.seed or ApiClient.baseUrl
 * set them back afterwards.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.SessionPreferences;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashScreenTest extends AppTestCase {

    private static SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    // Waits for the screen the splash opens in its place, carrying the driver when one is given
    private static Intent nextScreen(SplashScreen splash, Class<?> expected, Driver driver) {
        // The next screen is chosen after the reply arrives, so it is peeked until it exists and
        // only then taken.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        if (driver != null) {
            assertEquals(driver.getUid(), ((Driver) next.getSerializableExtra("signed_in_driver")).getUid());
        }
        return next;
    }

    private static AlertDialog dialogAfter(AlertDialog previous, int message) {
        // The latest dialog stays the earlier one until the new reply shows its own, so the wait
        // compares identity with the previous dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void noSessionOpensGetStarted() {
        // With no stored session, get-started is opened without a code.
        assertFalse(nextScreen(launch(), GetStartedActivity.class, null).hasExtra("code"));
    }

    @Test
    public void storedSessionOfApprovedDriverOpensMain() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        Intent next = nextScreen(launch(), MainActivity.class, driver);
        // Main also receives the public routes, which must not be empty.
        assertFalse(((java.util.List<?>) next.getSerializableExtra("public_routes")).isEmpty());
    }

    @Test
    public void unfinishedDriverGoesOnToSignUpOrDocuments() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        nextScreen(launch(), SignUpActivity.class, driver);
        driver = signedInDriver(true, false, false);
        nextScreen(launch(), DocumentsActivity.class, driver);
    }

    @Test
    public void pendingAccountAndOutdatedAppShowTheirDialogs() throws Exception {
        signedInDriver(true, true, false);
        SplashScreen splash = launch();
        AlertDialog pending = dialogAfter(null, R.string.error_pending_account);
        // The pending dialog keeps the splash open; only its positive button closes it and goes to
        // the home screen.
        assertFalse(splash.isFinishing());
        pending.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(splash::isFinishing);
        assertTrue(shadowOf(splash).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        int minimum = backend.seed.minimumAppVersion;
        // A minimum of 14 makes the backend treat this build as outdated, and the finally block
        // restores the seed for later tests.
        backend.seed.minimumAppVersion = 14;
        try {
            SplashScreen outdated = launch();
            AlertDialog update = dialogAfter(pending, R.string.error_outdated_app);
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(outdated::isFinishing);
            // The update button opens the store page for the app's package.
            assertEquals("market://details?id=com.beldario.captain", shadowOf(outdated).getNextStartedActivity().getDataString());
        } finally {
            backend.seed.minimumAppVersion = minimum;
        }
    }

    @Test
    public void sessionEndedRemotelyOpensGetStarted() throws Exception {
        signedInDriver(false, false, false);
        SessionPreferences session = new SessionPreferences(context);
        // An unknown Uid: the reply's code goes along to GetStarted
        session.setUid("unknown");
        assertEquals(-8, nextScreen(launch(), GetStartedActivity.class, null).getIntExtra("code", 0));
        // An unknown token: HTTP 401
        session.setSessionToken("ended");
        // A 401 reply sends no code along.
        assertFalse(nextScreen(launch(), GetStartedActivity.class, null).hasExtra("code"));
    }

    @Test
    public void noConnectionShowsSnackbarAndRetries() throws Exception {
        Driver driver = signedInDriver(false, false, false);
        // Port 1 on the loopback address refuses the connection, so the check fails and the
        // no-connection snackbar shows.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        SplashScreen splash = launch();
        waitFor(() -> splash.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        TextView text = splash.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(splash.getString(R.string.no_connection), text.getText().toString());
        // Pointing back at the backend lets the splash's own retry succeed without a new launch.
        ApiClient.baseUrl = backend.baseUrl();
        nextScreen(splash, SignUpActivity.class, driver);
    }
}
