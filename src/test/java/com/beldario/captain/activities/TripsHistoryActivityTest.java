/*
 * Checks TripsHistoryActivity's paged list of finished trips on the test backend, and its state
 * when the server cannot be reached. The first page holds 10 trips with the newest first.
 * Scrolling to the end loads the rest, and a refresh drops what was loaded and starts again from
 * the newest.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.api.ApiClient;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class TripsHistoryActivityTest extends AppTestCase {

    public TripsHistoryActivity open(Driver driver) {
        Intent intent = new Intent(context, TripsHistoryActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(TripsHistoryActivity.class, intent).setup().get();
    }

    @Test
    public void pagesOnScrollAndRefreshStartsOver() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        List<BackendServer.Trip> trips = new ArrayList<>();
        // Twelve trips are more than one page of 10, so showing the last 2 needs a second request.
        for (int i = 0; i < 12; i++) {
            trips.add(finishedTrip(driver));
        }
        TripsHistoryActivity activity = open(driver);
        waitFor(() -> activity.tripsAdapter.getItemCount() == 10);
        // trips.get(11) is the last trip finished, and it heads the list.
        assertEquals(trips.get(11).id, activity.tripsAdapter.trips.get(0).getId());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // Scrolling far past the end asks for the next page. All 12 trips are then shown, with the
        // oldest last.
        activity.recyclerView.scrollBy(0, 100000);
        waitFor(() -> activity.tripsAdapter.getItemCount() == 12);
        assertEquals(trips.get(0).id, activity.tripsAdapter.trips.get(11).getId());

        BackendServer.Trip newest = finishedTrip(driver);
        // After a new trip, a refresh returns to a single page of 10 headed by that trip, instead
        // of adding to the 12 already shown.
        activity.refreshListener.onRefresh();
        waitFor(() -> activity.tripsAdapter.getItemCount() == 10);
        assertEquals(newest.id, activity.tripsAdapter.trips.get(0).getId());
    }

    @Test
    public void noConnectionShowsSnackbarAndEmptyView() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        String baseUrl = ApiClient.baseUrl;
        // baseUrl is static, so it is restored in finally.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        try {
            TripsHistoryActivity activity = open(driver);
            waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
            assertEquals(activity.getString(R.string.no_connection), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
            assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
            // The refresh spinner must be stopped after the failure.
            assertFalse(activity.swipeLayout.isRefreshing());
        } finally {
            ApiClient.baseUrl = baseUrl;
        }
    }
}
