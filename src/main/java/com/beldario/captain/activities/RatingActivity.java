/*
 * Lets the driver rate the passenger after a trip: it shows the passenger's photo, name and the
 * amount due after any coupon, and posts the rating. Submit is refused until the user has touched
 * the rating bar. Back is blocked, so rating is the way to leave. On success it returns RESULT_OK
 * with the passenger's UserId. Driver, passenger details and the rated flag are restored from the
 * intent or the saved state, and from onNewIntent.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.screens.BaseActivity;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;
import app.utils.SessionTokenCache;

import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.UserDetails;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

public class RatingActivity extends BaseActivity implements ApiCallback {

    public TextView driverNameText, paymentText, couponText;
    public CircleImageView driverIcon;
    public RatingBar ratingBar;
    public EditText commentEdit;
    public Button submitButton;
    /**
     * Becomes true only when the user changes the rating bar, and is carried across recreation
     * through the saved state.
     */
    public boolean didRate = false;
    public ApiClient apiClient;

    public Driver driver;
    public UserDetails userDetails;

    @Override
    public void onError(ServerResponse response, String function) {
        // An unauthorized reply goes straight to the splash screen; every other failure shows the
        // no-connection snackbar on the UI thread.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            var intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        runOnUiThread(() -> {
            dismissProgress();
            // No internet connection
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    @Override
    public void onSuccess(ApiResponse resp, String function) {
        dismissProgress();
        runOnUiThread(() -> {
            // An error flag in a delivered response shows a dialog whose close is passed to
            // handleError.
            if (resp.isError()) {
                // error
                AppUtils.showDialog(this,
                        (dialog -> handleError(resp, dialog)),
                        R.string.app_name,
                        AppUtils.errorMessage(resp.getCode()));
                return;
            }

            Intent intent = new Intent();
            // Sends the rated passenger's id back to the caller together with RESULT_OK.
            intent.putExtra("UserId", userDetails.getUserId());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * For each of the driver and passenger details, an intent extra takes precedence over the
     * saved state; did_rate comes only from the saved state. onNewIntent calls this with a null
     * bundle, so a value missing from the new intent keeps its old value.
     */
    public final void restoreState(Intent intent, Bundle savedInstanceState) {
        if (intent != null && intent.hasExtra("signed_in_driver")) {
            driver = (Driver) intent.getSerializableExtra("signed_in_driver");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        }

        if (intent != null && intent.hasExtra("user_details")) {
            userDetails = (UserDetails) intent.getSerializableExtra("user_details");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("user_details")) {
            userDetails = (UserDetails) savedInstanceState.getSerializable("user_details");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("did_rate")) {
            didRate = savedInstanceState.getBoolean("did_rate", false);
        }
    }

    public void handleError(ApiResponse resp, DialogInterface dialog) {
        // An auth error goes to the splash screen and code -29 simply finishes. Any other error
        // just closes the dialog and leaves the screen open for another try.
        if (AppUtils.isAuthError(resp.getCode())) {
            var intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else if (resp.getCode() == -29) {
            finish();
        }
    }

    public void onSubmit(View view) {
        // didRate is the gate rather than the rating value, because it is set only by the user's
        // own touch on the bar.
        if (!didRate) {
            AppUtils.showDialog(this, null, R.string.app_name, R.string.error_rate);
            return;
        }

        showProgress(R.string.saving, false);

        var params = new HashMap<String /*key*/, String /*value*/>();
        params.put("Uid", driver.getUid());
        params.put("UserId", userDetails.getUserId());
        params.put("TripNumber", driver.getCurrentTrip().getTripNumber());
        // Locale.US keeps a dot as the decimal separator whatever the device locale is; a rating
        // of 4.5 is sent as "4.500000".
        params.put("Rating", String.format(Locale.US, "%f", ratingBar.getRating()));
        params.put("RatingComment", commentEdit.getText().toString());
        apiClient.postAsync(
                "Drivers",
                "RateUser",
                params,
                null);
    }

    /**
     * super is not called, so back does nothing except show this reminder.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.error_rate, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        restoreState(getIntent(), savedInstanceState);

        // Without both objects there is nothing to rate, so the caller gets RESULT_CANCELED.
        if (this.driver == null || this.userDetails == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        driverIcon = findViewById(R.id.driver_icon);
        driverNameText = findViewById(R.id.driver_name_text_view);
        ratingBar = findViewById(R.id.driver_rating_bar);
        commentEdit = findViewById(R.id.comment_edit_text);
        paymentText = findViewById(R.id.payment_text_view);
        couponText = findViewById(R.id.coupon_text_view);
        submitButton = findViewById(R.id.submit_button);

        var preferences = new AppPreferences(this);
        // Prefers the cached session token; otherwise it reads the stored one, or an empty string,
        // and caches that for later use.
        var sessionToken = SessionTokenCache.sessionToken;
        if (sessionToken == null || sessionToken.isEmpty()) {
            var token = preferences.getString("session_token", "");
            sessionToken = token == null ? "" : token;
            synchronized (SessionTokenCache.class) {
                SessionTokenCache.sessionToken = sessionToken;
            }
        }

        var picasso = AppUtils.getPicasso(this);
        // Any exception from building the image request, such as from a missing photo value, is
        // printed and the default image stays; the same default is also the placeholder and the
        // error image.
        try {
            picasso.load(Uri.parse(userDetails.getUserPhoto()))
                    .noFade().fit()
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user).into(driverIcon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        driverNameText.setText(userDetails.getUserName());

        if (userDetails.usedCoupon()) {
            couponText.setText(String.format(Locale.US, getString(R.string.user_applied_coupon), userDetails.getUserName(), userDetails.getCouponAmount()));
            couponText.setVisibility(View.VISIBLE);
            // The coupon is subtracted from the price: 50 minus 20 shows 30 due, while 20 minus 25
            // gives -5, which hides the payment line.
            float amountDue = userDetails.getPrice() - userDetails.getCouponAmount();
            if (amountDue > 0) {
                paymentText.setText(String.format(Locale.US, getString(R.string.payment_sentence), amountDue, getString(R.string.currency_symbol)));
                paymentText.setVisibility(View.VISIBLE);
            } else {
                paymentText.setVisibility(View.GONE);
            }
        } else {
            paymentText.setText(String.format(Locale.US, getString(R.string.payment_sentence), userDetails.getPrice(), getString(R.string.currency_symbol)));
            couponText.setVisibility(View.GONE);
            paymentText.setVisibility(View.VISIBLE);
        }

        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Programmatic rating changes report fromUser as false and so do not count as rating.
            if (fromUser) {
                didRate = true;
            }
        });
        submitButton.setOnClickListener(this::onSubmit);

        // Created last in onCreate; onSubmit uses this client for the RateUser post.
        apiClient = new ApiClient(this, sessionToken);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseViewTree(this.ratingBar);
        System.gc();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        restoreState(intent, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that restoreState reads.
        outState.putSerializable("signed_in_driver", driver);
        outState.putSerializable("user_details", userDetails);
        outState.putBoolean("did_rate", didRate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onProgress(int progress, String function) {
    }
}
