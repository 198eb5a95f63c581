/*
 * Shows a driver's statistics for one chosen day. The driver comes from the launching intent or
 * saved state; without a driver the screen closes at once. The date picker stores the chosen day
 * in the shared StatisticsModel, and the get-statistics button posts it with the driver's uid and
 * a show-trips flag. The reply arrives through onSuccess, which swaps in the returned model and
 * draws it with populateStatistics, or through onError. Authentication failures restart the app at
 * SplashScreen. The model and the list's scroll state are saved across recreation, so a rotation
 * redraws without a new request.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.screens.BaseActivity;
import app.adapters.TripAdapter;
import app.api.SessionPreferences;
import app.api.ApiClient;
import com.app.network.common.ApiCallback;
import app.utils.ItemSpacingDecoration;

import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.StatisticsModel;
import com.beldario.captain.models.Trip;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * TripClickListener is implemented only because TripAdapter needs one; trip clicks do nothing
 * here.
 */
public class StatisticsActivity extends BaseActivity implements ApiCallback, TripAdapter.TripClickListener {

    /**
     * The model carries the picked date as well as the server's figures. Each successful reply
     * replaces it whole, so afterwards the shown date is the one in the returned model.
     */
    public StatisticsModel statistics = new StatisticsModel();

    public ProgressBar progressBar;
    public ScrollView scrollView;
    public CardView guaranteeCard;
    public TextView guaranteeText;
    public CheckBox showTripsCheckBox;
    public TextView pickedDateText;
    public Button setDateButton;
    public Button getStatisticsButton;
    public CardView statisticsCard;
    public TextView statisticsTitleText;
    public TextView acceptanceRateText;
    public TextView totalWorkHoursText;
    public TextView requestsText;
    public TextView rejectedRequestsText;
    public TextView passengersText;
    public TextView totalEarningsText;
    public CardView tripsCard;
    public TextView tripsTitleText;
    public RecyclerView tripsRecyclerView;
    public View emptyView;
    public LinearLayoutManager layoutManager;
    public TripAdapter tripsAdapter;

    public Driver driver;
    public ApiClient apiClient;
    public SessionPreferences sessionStore;
    /**
     * The pattern drops leading zeros, so day 5 of March is written "5/3/" followed by the
     * four-digit year. The same text is shown to the user and sent as the Date argument.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy", Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Cache data from storage
        sessionStore = new SessionPreferences(this);
        // We use the cached session data to create this instance.
        apiClient = new ApiClient(this, sessionStore.getSessionToken());

        // Cache views
        progressBar = findViewById(R.id.progress_bar);
        scrollView = findViewById(R.id.scroll_view);
        guaranteeCard = findViewById(R.id.guarantee_text_card_view);
        guaranteeText = findViewById(R.id.guarantee_text_view);
        showTripsCheckBox = findViewById(R.id.show_trips_check_box);
        pickedDateText = findViewById(R.id.set_date_text_view);
        setDateButton = findViewById(R.id.set_date_button);
        getStatisticsButton = findViewById(R.id.get_statistics_button);
        statisticsCard = findViewById(R.id.statistics_card_view);
        statisticsTitleText = findViewById(R.id.statistics_title_text_view);
        acceptanceRateText = findViewById(R.id.acceptance_rate_text_view);
        totalWorkHoursText = findViewById(R.id.total_work_hours_text_view);
        tripsTitleText = findViewById(R.id.trips_title_text_view);
        requestsText = findViewById(R.id.number_of_requests_text_view);
        rejectedRequestsText = findViewById(R.id.number_of_rejected_requests_text_view);
        passengersText = findViewById(R.id.number_of_passengers_text_view);
        totalEarningsText = findViewById(R.id.total_earnings_text_view);
        tripsCard = findViewById(R.id.trips_card_view);
        tripsRecyclerView = findViewById(R.id.my_recycler_view);
        emptyView = findViewById(R.id.empty);

        tripsRecyclerView.setHasFixedSize(true); // Set this if we have a guarantee that the layout size is never changed because of the items in the container
        layoutManager = new LinearLayoutManager(this);
        tripsRecyclerView.setLayoutManager(layoutManager); // Set the layout manager for the container to use as it handles how container behave when items are scrolling.
        tripsRecyclerView.addItemDecoration(new ItemSpacingDecoration(this));
        tripsAdapter = new TripAdapter(new ArrayList<>(), StatisticsActivity.this);
        tripsRecyclerView.setAdapter(tripsAdapter); // Set the adapter that contains the data

        // Set listeners
        setDateButton.setOnClickListener(this::showDatePicker);
        getStatisticsButton.setOnClickListener(this::requestStatistics);

        // Check if this activity was started with data.
        Intent receivedIntent = getIntent();
        // A driver passed in the intent takes priority over one saved in the instance state.
        if (receivedIntent != null && receivedIntent.hasExtra("signed_in_driver")) {
            driver = (Driver) receivedIntent.getSerializableExtra("signed_in_driver");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        }

        // Verify that we have data, if we do not then our session may not persist until now.
        if (driver == null) {
            finish();
        }
        else {
            if (savedInstanceState != null) {
                // The scroll position is restored on the layout manager before any trips are shown
                // again.
                if (savedInstanceState.containsKey("list_state")) {
                    Parcelable state = savedInstanceState.getParcelable("list_state");
                    layoutManager.onRestoreInstanceState(state);
                }
                // The saved model keeps the picked date. Statistics that were shown for a date are
                // shown again without a new request.
                StatisticsModel statisticsData = (StatisticsModel) savedInstanceState.getSerializable("statistics_data");
                if (statisticsData != null) {
                    statistics = statisticsData;
                    // Saved statistics are redrawn only when they hold a date, because
                    // populateStatistics formats that date.
                    if (statistics.getPickedDate() != null) {
                        populateStatistics();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The driver, the list scroll position, and the current model are saved together, so
        // onCreate can rebuild the screen from them.
        outState.putSerializable("signed_in_driver", driver);
        outState.putParcelable("list_state", layoutManager.onSaveInstanceState());
        outState.putSerializable("statistics_data", statistics);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSuccess(ApiResponse response, String function) {
        // Loading is marked finished first, so the progress bar hides whether the reply is an
        // error or data.
        runOnUiThread(() -> {
            StatisticsActivity.this.setLoaded(true);
            if (response.isError()) {
                // The message comes from the error code. handleErrorDialog runs when the dialog is
                // closed.
                AppUtils.showDialog(
                        StatisticsActivity.this,
                        dialog -> handleErrorDialog(response, dialog),
                        R.string.app_name,
                        AppUtils.errorMessage(response.getCode())
                );
            }
            else {
                statistics = (StatisticsModel) response.getData();
                populateStatistics();
            }
        });
    }

    @Override
    public void onError(ServerResponse response, String function) {
        // A 401 restarts the app at SplashScreen in a new task and closes this screen.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            //If the server responded with unauthorized then the session has ended remotely, so we take the user to login.
            Intent intent = new Intent(StatisticsActivity.this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {
            runOnUiThread(() -> {
                // The content is shown again so the user can retry with the same date.
                StatisticsActivity.this.setLoaded(true);
                showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
            });
        }
    }

    @Override
    public void onProgress(int progress, String function) {
        // We do not have events to handle in this screen
    }

    @Override
    public void onTripClicked(Trip trip) {
        // Clicks are disabled in this screen
    }

    public void handleErrorDialog(ApiResponse response, DialogInterface dialog) {
        // Only errors that require signing in again restart the app from the splash screen.
        if (AppUtils.isAuthError(response.getCode())) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public final void populateStatistics() {
        statisticsCard.setVisibility(View.VISIBLE);
        tripsCard.setVisibility(statistics.isShowTrips()? View.GONE : View.VISIBLE);

        // Set the Guarantee Text values
        if (statistics.getGuaranteeText() != null && !statistics.getGuaranteeText().isEmpty()) {
            guaranteeText.setText(statistics.getGuaranteeText());
            guaranteeCard.setVisibility(View.VISIBLE);
        }
        else {
            guaranteeCard.setVisibility(View.GONE);
        }

        // The model's date must be non-null here, or formatting fails.
        String dateText = dateFormat.format(statistics.getPickedDate());

        // Set the statistics values
        statisticsTitleText.setText(String.format(Locale.US, getString(R.string.day_statistics), dateText));
        acceptanceRateText.setText(String.format(Locale.US, getString(R.string.acceptance_rate), statistics.getAcceptanceRate()));

        // Calculate and set total work hours in the day
        long minutes = (statistics.getTotalWorkSeconds()/60) % 60;
        long hours = (statistics.getTotalWorkSeconds()/60) / 60;
        totalWorkHoursText.setText(String.format(Locale.US, getString(R.string.total_work_hours), hours, minutes));

        requestsText.setText(String.format(Locale.US, getString(R.string.total_requests), statistics.getNumberOfRequests()));
        rejectedRequestsText.setText(String.format(Locale.US, getString(R.string.total_rejected_requests), statistics.getNumberOfRejectedRequests()));
        passengersText.setText(String.format(Locale.US, getString(R.string.total_passengers), statistics.getNumberOfPassengers()));
        tripsTitleText.setText(String.format(Locale.US, getString(R.string.day_trips), dateText));
        totalEarningsText.setText(String.format(Locale.US, getString(R.string.total_earnings), statistics.getTotalEarnings()));

        if (statistics.isShowTrips()) {
            tripsCard.setVisibility(View.VISIBLE);
            // Populate the trips data container
            tripsAdapter.replaceTrips(statistics.getTrips(), true);

            // The empty view shows only when the adapter has no trips after the replace.
            emptyView.setVisibility(tripsAdapter.getItemCount() >= 1? View.GONE : View.VISIBLE);
        }
        else {
            tripsCard.setVisibility(View.GONE);
        }

        // Scroll the layout to the top
        scrollView.smoothScrollTo(0,0);
    }

    public void showDatePicker(View view) {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            // Set the default locale to Arabic before showing the DatePicker.
            Locale.setDefault(new Locale("ar"));
            final Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The picker opens on today. Calendar months are zero-based both when passed in and
            // when set back, so the chosen month carries through unchanged. Only the date fields
            // are set, so the stored date keeps the current time of day.
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    this,
                    (datePicker, yearSelected, monthSelected, daySelected) -> {
                        calendar.set(yearSelected, monthSelected, daySelected);
                        statistics.setPickedDate(calendar.getTime());
                        pickedDateText.setText(dateFormat.format(statistics.getPickedDate()));
                    },
                    year, month, day
            );
            // Limiting the maximum to now stops future dates from being picked.
            datePickerDialog.getDatePicker().setMaxDate(now.getTime());
            datePickerDialog.show();
        }
    }

    public void requestStatistics(View view) {
        // Verify that we have chosen a date to fetch statistics for.
        if (statistics.getPickedDate() == null) {
            AppUtils.showDialog(
                    this,
                    null,
                    R.string.app_name,
                    R.string.error_select_date
            );
        }
        else {
            // false shows the progress bar until a reply calls setLoaded(true).
            setLoaded(false);
            // The checkbox state goes to the server as "true" or "false".
            boolean fetchTrips = showTripsCheckBox.isChecked();
            String date = dateFormat.format(statistics.getPickedDate());
            HashMap<String, String> arguments = new HashMap<>();
            arguments.put("Uid", driver.getUid());
            arguments.put("ShowTrips", Boolean.toString(fetchTrips));
            arguments.put("Date", date);
            // Make a call to this API endpoint, replies will be returned through the onSuccess or onError callbacks
            apiClient.postAsync("Drivers", "GetStatistics", arguments, null);
        }
    }

    /**
     * Exactly one of the content and the progress bar is visible at a time.
     */
    public final void setLoaded(boolean isLoaded) {
        scrollView.setVisibility(isLoaded? View.VISIBLE : View.GONE);
        progressBar.setVisibility(isLoaded? View.GONE : View.VISIBLE);
    }
}
