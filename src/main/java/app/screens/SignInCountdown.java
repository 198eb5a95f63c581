/*
 * Drives the resend countdown on SignInActivity. Every tick writes the remaining time as minutes
 * and seconds into both the SMS and call countdown texts. On finish it hides those texts, resets
 * them to "2:00" and re-enables the resend SMS and call buttons.
 */
package app.screens;

import android.os.CountDownTimer;
import android.view.View;

import com.beldario.captain.activities.SignInActivity;

public class SignInCountdown extends CountDownTimer {
    public final SignInActivity activity;

    public SignInCountdown(SignInActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.smsCountText.setVisibility(View.INVISIBLE);
        activity.callCountText.setVisibility(View.INVISIBLE);
        // Both labels are reset to 2:00 so they read correctly if the countdown is shown again.
        String text = String.format("%d:%02d", 2L, 0);
        activity.smsCountText.setText(text);
        activity.callCountText.setText(text);
        activity.resendSmsButton.setEnabled(true);
        activity.callButton.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // For example, 95000 ms left gives 1 minute and 35 seconds, displayed as "1:35".
        long minute = millisUntilFinished / 60000L;
        long second = millisUntilFinished / 1000L % 60L;
        String text = String.format("%d:%02d", minute, second);
        activity.smsCountText.setText(text);
        activity.callCountText.setText(text);
    }
}
