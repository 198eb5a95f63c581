/*
 * Robolectric tests for signing in with a code sent by SMS or by call. A number typed on the first
 * page is confirmed in a dialog, the backend sends a code and the view pager moves to the code
 * page, item 1. A two-minute countdown locks the resend and call buttons, and a verified code
 * stores the session and opens the screen that fits the driver's state. The helpers build on each
 * other: request fills and confirms the number, codePage waits for the page change, and verify
 * reads the code the backend sent. Replies arrive asynchronously, so each step waits for its
 * dialog, page or started activity before checking.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.api.SessionPreferences;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class SignInActivityTest extends AppTestCase {

    // The message of the dialog showing now or next
    private static String dialog() {
        // A dialog counts only while it shows; until the reply arrives, the latest one may be null
        // or an earlier, dismissed dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Taps the button, checks the confirmation's message and confirms it
    private static void confirm(SignInActivity activity, int button, int message, String mobile) {
        activity.findViewById(button).performClick();
        // The expected message is formatted with the number. A message without a placeholder
        // ignores the extra argument, which lets the cancel test pass an empty string.
        assertEquals(activity.getString(message, mobile), dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work the positive button posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens sign-in and asks for a code by SMS for the number, typed without +249
    private static SignInActivity request(String mobile) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // substring(4) drops the four characters of +249, so +249912345678 is typed as 912345678.
        activity.mobileNumberEdit.setText(mobile.substring(4));
        confirm(activity, R.id.sign_in_button, R.string.confirm_verification, mobile);
        return activity;
    }

    private static SignInActivity codePage(String mobile) {
        SignInActivity activity = request(mobile);
        waitFor(() -> activity.viewPager.getCurrentItem() == 1);
        return activity;
    }

    private static void countdown(SignInActivity activity, long millis, String text) {
        // idleFor moves the main looper's clock forward, so the countdown ticks without real
        // waiting; the times add up across calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals(text, activity.smsCountText.getText().toString());
        assertEquals(text, activity.callCountText.getText().toString());
    }

    @Test
    public void wrongNumberIsFlaggedAndCancelReturnsToGetStarted() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // A number that is too short and one with a letter are both marked on the field, and
        // neither opens a confirmation, as the null dialog below shows.
        for (String number : new String[]{"91234567", "91234567a"}) {
            activity.mobileNumberEdit.setText(number);
            activity.signInButton.performClick();
            assertEquals(activity.getString(R.string.error_main_mobile_number), activity.mobileNumberEdit.getError().toString());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        confirm(activity, R.id.cancel_sign_in, R.string.confirm_cancel_sign_in, "");
        assertEquals(GetStartedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsAndCallRequestsMoveToCodePageAndRunTheCountdown() {
        String mobile = newMobileNumber();
        SignInActivity activity = codePage(mobile);
        assertEquals(activity.getString(R.string.sms_sent, mobile), activity.smsSentText.getText().toString());
        assertFalse(activity.resendSmsButton.isEnabled() || activity.callButton.isEnabled());
        // Two minutes: 1:29 left after 30.5 s, locked at 0:00, then back at 2:00 with resend on
        countdown(activity, 30_500, String.format("%d:%02d", 1, 29));
        // After 30.5 s, 89.5 s are left and shown as 1:29, with the seconds cut down. After 119.5
        // s half a second is left and shows 0:00, and at 120.5 s the timer has reset.
        countdown(activity, 89_000, String.format("%d:%02d", 0, 0));
        assertFalse(activity.resendSmsButton.isEnabled());
        countdown(activity, 1000, String.format("%d:%02d", 2, 0));
        assertTrue(activity.resendSmsButton.isEnabled() && activity.callButton.isEnabled());

        confirm(activity, R.id.call_button, R.string.confirm_call, mobile);
        // Asking for a call disables the call button and replaces the sent text with the
        // called_number message.
        waitFor(() -> !activity.callButton.isEnabled());
        assertEquals(activity.getString(R.string.called_number, mobile), activity.smsSentText.getText().toString());
    }

    @Test
    public void verifyStoresSessionAndOpensScreenByCode() throws Exception {
        SignInActivity activity = codePage(newMobileNumber());
        // A three-digit code is refused on the field before any request is made, while a
        // five-digit one is sent, as the wrong-code test shows.
        activity.verificationCodeEdit.setText("123");
        activity.sendCodeButton.performClick();
        assertEquals(activity.getString(R.string.error_verification_code), activity.verificationCodeEdit.getError().toString());
        // A new number has no driver, so it leads to sign-up. The two signed-in drivers, made with
        // different state flags, lead to documents and to main.
        verify(activity, SignUpActivity.class);
        verify(codePage(backend.drivers.get(signedInDriver(true, false, false).getUid()).mobileNumber), DocumentsActivity.class);
        verify(codePage(backend.drivers.get(signedInDriver(true, true, true).getUid()).mobileNumber), MainActivity.class);
    }

    // Types the code sent to the number the SignIn reply stored; checks the session and next screen
    private static void verify(SignInActivity activity, Class<?> expected) {
        SessionPreferences session = new SessionPreferences(activity);
        // The code is looked up for the mobile_number preference the SignIn reply stored, which is
        // the number the backend sent it to.
        activity.verificationCodeEdit.setText(backend.lastCode(session.preferences.getString("mobile_number", null)));
        activity.sendCodeButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        String uid = ((Driver) next.getSerializableExtra("signed_in_driver")).getUid();
        // The stored uid and the backend's owner of the stored token must both be the driver
        // handed to the next screen.
        assertEquals(uid, session.getUid());
        assertEquals(uid, backend.tokens.get(session.getSessionToken()));
    }

    @Test
    public void tooManyCodesAndWrongCodeShowTheirDialogs() {
        String mobile = newMobileNumber();
        // Five SignIn requests are made directly for this number first. The one sent through the
        // screen is then refused with error_max_sms, and the pager stays on page 0.
        for (int i = 0; i < 5; i++) {
            call(null, "SignIn", params("MobileNumber", mobile, "Channel", "sms"), null);
        }
        SignInActivity activity = request(mobile);
        assertEquals(activity.getString(R.string.error_max_sms), dialog());
        assertEquals(0, activity.viewPager.getCurrentItem());

        activity = codePage(newMobileNumber());
        // A well-formed code that is not the one sent gets the wrong-code dialog, and the screen
        // stays open.
        activity.verificationCodeEdit.setText("00000");
        activity.sendCodeButton.performClick();
        assertEquals(activity.getString(R.string.error_wrong_code), dialog());
        assertFalse(activity.isFinishing());
    }
}
