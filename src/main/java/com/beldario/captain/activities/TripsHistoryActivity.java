package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.TripAdapter;
import app.api.ApiClient;
import app.screens.BaseActivity;
import com.app.network.common.ApiCallback;
import app.utils.ItemSpacingDecoration;
import app.utils.SessionTokenCache;

import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;
import com.beldario.captain.models.BeldarioModel;
import com.beldario.captain.models.Trip;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.provider.ContentProviderStorage;

/**
 * Paged trip history. Each further page is requested with the id of the last trip shown.
 */
public class TripsHistoryActivity extends BaseActivity implements TripAdapter.TripClickListener, ApiCallback {

    /**
     * Model representing the application's user.
     */
    public Driver driver;

    /**
     * A utility instance used to perform network requests to the server.
     */
    public ApiClient apiClient;

    /*
     * Views.
     */
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public TripAdapter tripsAdapter;
    public View emptyView;

    /*
     * Local variables.
     */
    public boolean loading = false;

    /*
     * Overrides from Activity.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips_history);

        /*
         * Setup the views and listeners.
         */
        swipeLayout = findViewById(R.id.swipe_layout);
        emptyView = findViewById(R.id.empty);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        refreshListener = this::clearAndReload;
        swipeLayout.setOnRefreshListener(refreshListener);

        // Initialize the layout manager.
        recyclerView = swipeLayout.findViewById(R.id.my_recycler_view);
        // setHasFixedSize(true) tells RecyclerView its own size does not change with the adapter's
        // contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(this));

        // Create an empty list of trips.
        ArrayList<Trip> trips = new ArrayList<>();

        // Initialize the adapter.
        tripsAdapter = new TripAdapter(trips, this);
        recyclerView.setAdapter(tripsAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls page; layout passes report dy == 0 and never trigger a
                // request.
                if (dy > 0 ) {
                    int lastItemVisible = layoutManager.findLastVisibleItemPosition();

                    // The next page is requested once the last item is visible and no request is
                    // pending. Example: with 20 trips, position 19 becoming visible requests the
                    // page after trips.get(19).
                    if (!loading && lastItemVisible == tripsAdapter.getItemCount() - 1) {
                        // Show the progress indicator loading items.
                        showProgress(R.string.loading, false);

                        // Submit a request to get more trips.
                        loadTrips(tripsAdapter.trips.get(lastItemVisible).getId());
                    }
                }
            }
        });

        /*
         * Get the signed-in driver that was passed as a parameter.
         */
        Intent intent = getIntent();
        // The launching intent wins over saved state. The saved copy is used only when the intent
        // carries no driver.
        if (intent != null && intent.hasExtra("signed_in_driver")) {
            driver = (Driver) intent.getSerializableExtra("signed_in_driver");

        } else if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        }

        if (driver == null) {
            finish();
            return;
        }

        /*
         * Get the token used for network requests, caching it once read from the preferences.
         */
        AbstractTrayPreference<ContentProviderStorage> preferences = new AppPreferences(this);
        // Same cache rule as elsewhere: an empty or null cached token forces a preference read,
        // and "" is cached when nothing is stored.
        String token = SessionTokenCache.sessionToken;
        if (token == null || token.isEmpty()) {
            String storedToken = preferences.getString("session_token", "");
            token = storedToken == null ? "" : storedToken;
            synchronized (SessionTokenCache.class) {
                SessionTokenCache.sessionToken = token;
            }
        }
        apiClient = new ApiClient(this, token);

        /*
         * Load trips.
         */
        if (savedInstanceState != null) {
            // Get the data to load into the view.
            if (savedInstanceState.containsKey("list_state")) {
                Parcelable listState = savedInstanceState.getParcelable("list_state");
                layoutManager.onRestoreInstanceState(listState);
            }

            // onSaveInstanceState always writes this key. An empty saved list is treated like no
            // data and triggers a refresh.
            List<Trip> models = (ArrayList<Trip>) savedInstanceState.getSerializable("list_data");

            if (models != null && !models.isEmpty()) {
                tripsAdapter.trips.clear();
                tripsAdapter.trips.addAll(models);
                tripsAdapter.notifyDataSetChanged();

            } else {
                // Trigger the swipe layout to update.
                swipeLayout.post(() -> {
                    swipeLayout.setRefreshing(true);
                    refreshListener.onRefresh();
                });
            }
        } else {
            // Let the user know the system is processing something.
            showProgress(R.string.loading, false);

            /*
             * Get the trips from the server.
             */
            loadTrips("");
        }
    }

    @Override
    public void onDestroy() {
        // swipeLayout is assigned before the early finish in onCreate, so it is non-null here even
        // when the activity closed for lack of a driver.
        super.onDestroy();

        // Release the view hierarchy referenced by this activity.
        releaseViewTree(swipeLayout.getRootView());

        // Request a garbage collection.
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the driver to be retained on activity recreation.
        outState.putSerializable("signed_in_driver", driver);

        // Store the current state of the list layout.
        outState.putParcelable("list_state", layoutManager.onSaveInstanceState());

        // Store the list data.
        outState.putSerializable("list_data", tripsAdapter.trips);

        super.onSaveInstanceState(outState);
    }

    /*
     * Implementations of interfaces.
     */

    @Override
    public void onProgress(int progress, String function) {}

    @Override
    public void onError(ServerResponse response, String function) {
        // Reset the loading flag.
        loading = false;

        // Dismiss the progress dialog.
        dismissProgress();

        // Check session validity.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Update the empty state of the list.
        runOnUiThread(() -> {
            // This also stops the refresh spinner.
            updateEmptyState();

            // Let the user know that something went wrong.
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    @Override
    public void onSuccess(ApiResponse response, String function) {
        // Reset the loading flag.
        loading = false;

        // Dismiss the progress dialog.
        dismissProgress();

        // addTrips touches the adapter and views, so it runs on the UI thread.
        runOnUiThread(() -> addTrips(response));
    }

    public void redirectIfSessionExpired(ApiResponse response, DialogInterface dialog) {
        if (AppUtils.isAuthError(response.getCode())) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Trip taps are ignored on this screen.
     */
    @Override
    public void onTripClicked(Trip model) {}

    /*
     * Methods.
     */

    /**
     * Clears the list and reloads list data.
     */
    public void clearAndReload() {
        // The list is emptied before the first page is requested, so addTrips' append yields only
        // fresh data.
        tripsAdapter.trips.clear();
        tripsAdapter.notifyDataSetChanged();
        loadTrips("");
    }

    public void addTrips(ApiResponse response) {
        if (response.isError()) {
            // Stops the refresh spinner too.
            updateEmptyState();
            AppUtils.showDialog(this, dialog -> redirectIfSessionExpired(response, dialog), R.string.app_name, AppUtils.errorMessage(response.getCode()));

        } else {
            // Get the data from the response.
            List<BeldarioModel> data = response.getArrayData();

            // A null payload counts as an empty page, so the empty state and spinner are still
            // updated.
            if (data == null) {
                data = new ArrayList<>();
            }

            // The response items are the adapter's trips.
            tripsAdapter.trips.addAll((List) data);
            tripsAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /*
     * Ajax calls.
     */

    public final void loadTrips(String lastTripId) {
        // Set before the request. onScrolled issues no further page until a callback clears it.
        loading = true;

        // Create the ajax parameters.
        HashMap<String, String> params = new HashMap<>();
        params.put("Uid", driver.getUid());
        // "" for the first page, otherwise the id of the last trip shown.
        params.put("Data", lastTripId);

        // Submit the request.
        apiClient.postAsync("Drivers", "GetTrips", params, null);
    }

    /**
     * Updates the layout to show the proper views based on the items in the adapter.
     */
    public final void updateEmptyState() {
        // Empty means zero items; the empty view then replaces the list.
        boolean empty = tripsAdapter.getItemCount() < 1;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Reset the refreshing state.
        swipeLayout.setRefreshing(false);
    }
}
