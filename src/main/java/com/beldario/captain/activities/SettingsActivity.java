/*
 * Shows the signed-in driver's profile and fetches their current balance from the server. onCreate
 * takes the Driver from the launching intent or, failing that, from saved state. It fills the text
 * views, shows a loading view and posts a GetBalance request. The ApiClient later reports back
 * through onSuccess or onError, which update the balance or show an error. The payment-details
 * button passes the driver field on to TransactionsActivity, and onSaveInstanceState stores it for
 * recreation. Signing out just hands a result back to the calling screen and finishes.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.screens.BaseActivity;
import app.api.SessionPreferences;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class SettingsActivity extends BaseActivity implements ApiCallback {
    public SessionPreferences session;
    public ApiClient apiClient;
    /**
     * Stays null until onCreate restores it; the click handler and onSaveInstanceState read
     * whatever value it holds at that moment.
     */
    public Driver driver;

    public TextView progressBarTitle;
    public ProgressBar progressBar;
    public ScrollView contentScrollView;

    public CircleImageView accountIcon;
    public TextView driverNameText;
    public TextView mobileNumberText;
    public TextView balanceText;
    public TextView emailText;
    public TextView vehicleNumberText;
    public TextView vehicleDescriptionText;

    public Button paymentDetailsButton;
    public Button signOutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        session = new SessionPreferences(this);
        apiClient = new ApiClient(this, session.getSessionToken());

        progressBarTitle = findViewById(R.id.progress_bar_title);
        progressBar = findViewById(R.id.progress_bar);

        contentScrollView = findViewById(R.id.input_scroll_view);

        accountIcon = findViewById(R.id.account_icon);
        driverNameText = findViewById(R.id.driver_name_text_view);
        mobileNumberText = findViewById(R.id.mobile_number_text_view);
        balanceText = findViewById(R.id.balance_text_view);
        emailText = findViewById(R.id.email_text_view);
        vehicleNumberText = findViewById(R.id.vehicle_number_text_view);
        vehicleDescriptionText = findViewById(R.id.vehicle_description_text_view);

        paymentDetailsButton = findViewById(R.id.payment_details_button);
        signOutButton = findViewById(R.id.sign_out_button);

        // The lambda reads the driver field only when tapped, so it sees the value assigned
        // further down in onCreate.
        paymentDetailsButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TransactionsActivity.class);
            intent.putExtra("signed_in_driver", driver);
            startActivity(intent);
        });

        signOutButton.setOnClickListener(v ->
                AppUtils.showConfirmDialog(this, (dialog, i) -> {
                    Intent intent = new Intent();
                    // The caller gets RESULT_OK with request_result set to 2; what it does with
                    // that value is up to the caller.
                    intent.putExtra("request_result", 2);
                    setResult(RESULT_OK, intent);
                    finish();
                }, null, R.string.app_name, R.string.confirm_sign_out));

        Intent intent = getIntent();
        // The intent extra wins over saved state, so a recreated activity still launched with the
        // extra reloads the driver from the intent.
        if (intent != null && intent.hasExtra("signed_in_driver"))
            driver = (Driver)intent.getSerializableExtra("signed_in_driver");
        else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver"))
            driver = (Driver)savedInstanceState.getSerializable("signed_in_driver");

        // Without a driver the screen closes at once, so no views are filled and no balance
        // request is sent.
        if (driver == null)
            finish();
        else {
            if (driver.getPhotoUrl() != null)
                Picasso.get()
                        .load(driver.getPhotoUrl())
                        .noFade()
                        .fit()
                        .placeholder(R.drawable.default_user)
                        .error(R.drawable.default_user)
                        .into(accountIcon);
            driverNameText.setText(driver.getName());
            mobileNumberText.setText(driver.getMobileNumber());
            vehicleNumberText.setText(driver.getVehicleNumber());
            // Null or empty optional fields are shown as a dash rather than left blank.
            vehicleDescriptionText.setText(driver.getVehicleDescription() == null || driver.getVehicleDescription().isEmpty() ? "-" : driver.getVehicleDescription());
            emailText.setText(driver.getEmail() == null || driver.getEmail().isEmpty() ? "-" : driver.getEmail());
            // The answer arrives later in onSuccess or onError, which hide the progress again.
            showProgress(R.string.loading, false);
            HashMap<String, String> data = new HashMap<>();
            data.put("Uid", this.driver.getUid());
            apiClient.postAsync("Drivers", "GetBalance", data, null);
        }
    }

    @Override
    public void onProgress(int progress, String function) {

    }

    @Override
    public void onError(ServerResponse error, String function) {
        // A 401 sends the user to SplashScreen in a new task and closes this screen. Any other
        // error hides the loading state and shows an indefinite no-connection snackbar on the UI
        // thread.
        if (error.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else
            runOnUiThread(() -> {
                setLoading(false);
                dismissProgress();
                showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
            });
    }

    @Override
    public void onSuccess(ApiResponse response, String function) {
        // ApiClient callbacks may arrive off the main thread, so every view change is posted with
        // runOnUiThread.
        runOnUiThread(() -> {
            setLoading(false);
            dismissProgress();
            if (function == "GetBalance" && !response.isError() && response.getValue() != null) {
                // The Data entry is cast straight to Double. A zero or positive balance is
                // coloured green and a negative one light red, so a balance of -5.0 shows in
                // light_red.
                double balance = (Double)response.getValue().get("Data");
                int colorId = balance >= 0 ? R.color.green : R.color.light_red;
                int color = ContextCompat.getColor(this, colorId);
                balanceText.setText(String.format(getString(R.string.amount_desc), balance));
                balanceText.setTextColor(color);
            } else
                balanceText.setText("-");
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the loaded photo from the image view before the activity goes away.
        accountIcon.setImageBitmap(null);
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so onCreate can restore the driver when a recreated intent lacks the
        // extra.
        outState.putSerializable("signed_in_driver", driver);
        super.onSaveInstanceState(outState);
    }

    /**
     * Swaps the content and the progress views: loading hides the scroll view and shows the
     * progress bar and its title, and false does the reverse.
     */
    public final void setLoading(boolean loading){
        contentScrollView.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressBarTitle.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
