/*
 * Runs phone-number sign-in in two steps on a two-page ViewPager. The first page takes a local
 * number and asks the server to send a code by SMS or call. After confirmation, requestCode posts
 * SignIn, and onSuccess then stores the number, moves to the verification page and starts a
 * two-minute countdown. The second page sends the code with a push instance token as Verify. The
 * response stores the session token and uid and opens the next screen chosen by the result code.
 * The channel field carries the chosen delivery method from the click handler into requestCode,
 * and setLoading hides the pager while a request is running.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.screens.SignInCountdown;
import app.screens.BaseActivity;
import app.api.SessionPreferences;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class SignInActivity extends BaseActivity implements View.OnClickListener, ApiCallback {
    public SessionPreferences session;
    public ApiClient apiClient;
    public Pattern phonePattern;
    /**
     * Holds at most one countdown: a new one cancels the previous, and onDestroy cancels any that
     * is left.
     */
    public CountDownTimer resendTimer;
    /**
     * Set by onClick just before requestCode reads it; either "sms" or "call".
     */
    public String channel;

    public TextView progressBarTitle;
    public ProgressBar progressBar;
    public ViewPager viewPager;
    public TextView cancelSignInText;
    public EditText mobileNumberEdit;
    public Button signInButton;
    public TextView smsSentText;
    public EditText verificationCodeEdit;
    public TextView smsCountText;
    public TextView callCountText;
    public Button resendSmsButton;
    public Button callButton;
    public Button sendCodeButton;
    public SignInPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // After "+" the pattern requires at least six digits, optionally followed by an x and more
        // digits.
        String pattern = "^(\\+[0-9]{2,}[0-9]{4,}[0-9]*)(x?[0-9]{1,})?$";
        phonePattern = Pattern.compile(pattern);

        session = new SessionPreferences(this);
        apiClient = new ApiClient(this, session.getSessionToken());

        progressBarTitle = findViewById(R.id.progress_bar_title);
        progressBar = findViewById(R.id.progress_bar);
        viewPager = findViewById(R.id.view_pager);

        mobileNumberEdit = findViewById(R.id.mobile_number_edit_text);
        signInButton = findViewById(R.id.sign_in_button);
        smsSentText = findViewById(R.id.sms_sent_text_view);
        verificationCodeEdit = findViewById(R.id.verification_code_edit_text);
        smsCountText = findViewById(R.id.sms_count_text_view);
        callCountText = findViewById(R.id.call_count_text_view);
        resendSmsButton = findViewById(R.id.resend_sms_button);
        callButton = findViewById(R.id.call_button);
        sendCodeButton = findViewById(R.id.send_code_button);
        cancelSignInText = findViewById(R.id.cancel_sign_in);

        signInButton.setOnClickListener(this);
        resendSmsButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        cancelSignInText.setOnClickListener(this);

        pagerAdapter = new SignInPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onProgress(int progress, String function) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The sign-in and resend buttons both ask for an SMS, and only the call button
            // switches the channel.
            case R.id.sign_in_button:
                channel = "sms";
                requestCode();
                break;
            case R.id.resend_sms_button:
                channel = "sms";
                requestCode();
                break;
            case R.id.call_button:
                channel = "call";
                requestCode();
                break;
            case R.id.send_code_button:
                AppUtils.hideKeyboard(this);
                // A number saved by an earlier SignIn reply takes priority over the edit box, so
                // verification uses the number the server confirmed.
                String phoneNumber = session.preferences.getString("mobile_number", "");
                String code = String.format(Locale.US, "%s", verificationCodeEdit.getText().toString().trim());
                phoneNumber = phoneNumber.isEmpty() ? String.format(Locale.US, "+249%s", mobileNumberEdit.getText().toString().trim()) : phoneNumber;

                // Codes shorter than four characters after trimming are rejected locally and never
                // sent.
                if (code.length() < 4) {
                    verificationCodeEdit.setError(getString(R.string.error_verification_code));
                } else {
                    verificationCodeEdit.setError(null);
                    progressBarTitle.setText(R.string.verifying);
                    setLoading(true);
                    Map<String, String> data = new HashMap<>();
                    data.put("MobileNumber", phoneNumber);
                    data.put("VerificationCode", code);

                    // A cached instance token is sent straight away. Otherwise one is fetched from
                    // Firebase, cached in the session and then sent, and the Verify request is
                    // posted only if that token is non-empty.
                    String token = session.getInstanceId();
                    if (token != null && !token.isEmpty()) {
                        data.put("Data", token);
                        apiClient.postAsync("Drivers", "Verify", data, null);
                    } else {
                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceResult -> {
                            if (instanceResult.getToken() != null && !instanceResult.getToken().isEmpty()) {
                                session.setInstanceId(instanceResult.getToken());
                                data.put("Data", instanceResult.getToken());
                                apiClient.postAsync("Drivers", "Verify", data, null);
                            }
                        });
                    }
                }
                break;
            case R.id.cancel_sign_in:
                // Confirming the cancel returns to GetStartedActivity and closes this screen.
                AppUtils.showConfirmDialog(this, (dialog, id) -> {
                    Intent intent = new Intent(SignInActivity.this, GetStartedActivity.class);
                    startActivity(intent);
                    finish();
                }, null, R.string.app_name, R.string.confirm_cancel_sign_in);
        }
    }

    @Override
    public void onError(ServerResponse error, String function) {
        // Every failure, whatever its function or status, shows the same indefinite no-connection
        // snackbar.
        runOnUiThread(() -> {
            setLoading(false);
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    @Override
    public void onSuccess(ApiResponse response, String function) {
        runOnUiThread(() -> {
            setLoading(false);
            // Error code -27 gets its own message, and every other code is mapped through
            // AppUtils.errorMessage.
            if (response.isError())
                AppUtils.showDialog(this, null, R.string.app_name,
                        response.getCode() == -27 ? getString(R.string.error_max_sms)
                                : getString(AppUtils.errorMessage(response.getCode())));
            else
                switch (function){
                    case "SignIn":
                        // The reply's number is saved to the session and later read back by the
                        // send-code handler.
                        String mobileNumber = (String)response.getValue().get("MobileNumber");
                        String replyChannel = (String)response.getValue().get("Channel");
                        String message = "";
                        session.setMobileNumber(mobileNumber);
                        switch (replyChannel){
                            case "sms":
                                message = String.format(getString(R.string.sms_sent), mobileNumber);
                                break;
                            case "call":
                                message = String.format(getString(R.string.called_number), mobileNumber);
                        }
                        smsSentText.setText(message);
                        viewPager.setCurrentItem(1);
                        // Both countdown labels start at "2:00", matching the 2 * 60 * 1000 ms
                        // timer below.
                        smsCountText.setText(String.format("%d:%02d", 2, 0));
                        callCountText.setText(String.format("%d:%02d", 2, 0));
                        // Resend and call stay disabled here, and the countdown, created with this
                        // activity, is what drives the wait.
                        resendSmsButton.setEnabled(false);
                        callButton.setEnabled(false);
                        smsSentText.setVisibility(View.VISIBLE);
                        smsCountText.setVisibility(View.VISIBLE);
                        callCountText.setVisibility(View.VISIBLE);
                        resendSmsButton.setVisibility(View.VISIBLE);
                        callButton.setVisibility(View.VISIBLE);

                        if (resendTimer != null) {
                            resendTimer.cancel();
                            resendTimer = null;
                        }
                        // The countdown runs 120000 ms with a 100 ms tick interval.
                        resendTimer = new SignInCountdown(this, 2 * 60 * 1000, 100);
                        resendTimer.start();
                        break;
                    case "Verify":
                        String authorizationToken = (String)response.getValue().get("AuthorizationToken");
                        session.setSessionToken(authorizationToken);
                        Driver signedInDriver = (Driver)response.getData();
                        session.setUid(signedInDriver.getUid());
                        Class nextActivityClass = null;
                        // Result code 1 opens MainActivity, -9 opens SignUpActivity and -10 opens
                        // DocumentsActivity.
                        switch (response.getCode()){
                            case 1:
                                nextActivityClass = MainActivity.class;
                                break;
                            case -9:
                                nextActivityClass = SignUpActivity.class;
                                break;
                            case -10:
                                nextActivityClass = DocumentsActivity.class;
                                break;
                        }

                        Intent intent = new Intent(SignInActivity.this, nextActivityClass);
                        // The driver is passed on under the same key that SettingsActivity reads.
                        intent.putExtra("signed_in_driver", signedInDriver);
                        startActivity(intent);
                        finish();
                }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        releaseViewTree(viewPager);
        // Cancelling stops further timer ticks after the activity is gone.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    /**
     * While loading, the pager and cancel link are hidden and the progress bar with its title is
     * shown; false reverses this.
     */
    public final void setLoading(boolean loading){
        viewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
        cancelSignInText.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBarTitle.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public final void requestCode(){
        AppUtils.hideKeyboard(this);
        // The +249 prefix is added to the trimmed input, so the 13-character check below means
        // exactly nine typed characters. For example, typing 9 digits gives 4 + 9 = 13.
        String phoneNumber = String.format(Locale.US, "+249%s", mobileNumberEdit.getText().toString().trim());

        if (phoneNumber.length() != 13 || !phonePattern.matcher(phoneNumber).matches())
            mobileNumberEdit.setError(getString(R.string.error_main_mobile_number));
        else {
            mobileNumberEdit.setError(null);
            String message = String.format(Locale.US, getString(channel == "call" ?
                    R.string.confirm_call : R.string.confirm_verification), phoneNumber);
            // Skips the dialog when the activity is already finishing.
            if (!isFinishing())
                AppUtils.showConfirmationDialog(this, (dialog, id) -> {
                    progressBarTitle.setText(R.string.signing_in);
                    setLoading(true);
                    // The map is built only after the user confirms, so it captures the channel as
                    // it stands at that moment.
                    Map<String, String> data = new HashMap<>();
                    data.put("MobileNumber", phoneNumber);
                    data.put("DeviceId", session.getUniqueId());
                    data.put("Channel", channel);
                    // Only "ar" or "en" is ever sent, depending on AppUtils.isArabic.
                    data.put("Locale", AppUtils.isArabic() ? "ar" : "en");
                    apiClient.postAsync("Drivers", "SignIn", data, null);
                }, null, null, R.string.app_name, message, R.string.confirm);
        }
    }

    /**
     * Both pages already exist in the activity layout, so instantiateItem looks them up by id
     * instead of inflating them.
     */
    public class SignInPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public int getCount() {
            // Page 0 is the number entry and page 1 is verification, which onSuccess selects after
            // SignIn.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int id = 0;
            switch (position) {
                case 0:
                    id = R.id.sign_in_container;
                    break;
                case 1:
                    id = R.id.verification_container;
            }

            // Any position other than 0 or 1 leaves id at 0.
            return findViewById(id);
        }
    }
}
