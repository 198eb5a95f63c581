/*
 * Robolectric tests for the statistics screen. A date is picked in the date dialog and
 * GetStatistics is posted with the show-trips box checked or not. Once the reply is in, a card
 * with work time, passengers and earnings appears, and the trips list shows only when asked for.
 * request hides the card first, so its wait sees the new reply and not the earlier one.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StatisticsActivityTest extends AppTestCase {

    public StatisticsActivity open(Driver driver) {
        Intent intent = new Intent(context, StatisticsActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
    }

    // Posts GetStatistics and waits for the figures
    public void request(StatisticsActivity activity, boolean showTrips) {
        // Hiding the card first ties the visibility wait below to this request's reply.
        activity.statisticsCard.setVisibility(View.GONE);
        activity.showTripsCheckBox.setChecked(showTrips);
        activity.getStatisticsButton.performClick();
        waitFor(() -> activity.statisticsCard.getVisibility() == View.VISIBLE);
    }

    @Test
    public void askingWithoutDateShowsDialogAlsoAfterRecreation() throws Exception {
        Intent intent = new Intent(context, StatisticsActivity.class).putExtra("signed_in_driver", signedInDriver(true, true, true));
        // recreate() rebuilds the activity, and asking with no date must still give the
        // select-date dialog and no figures.
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().recreate().get();
        assertEquals(View.GONE, activity.statisticsCard.getVisibility());
        activity.getStatisticsButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_select_date), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, activity.scrollView.getVisibility());
    }

    @Test
    public void pickedDayShowsFiguresAndTripsWhenAsked() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        BackendServer.Trip trip = finishedTrip(driver);
        // Ends the trip 3723 s after its start, that is 1 h 2 min 3 s, which must show as "1 h 2
        // min" with the seconds dropped.
        trip.ended = trip.started + 3723 * 1000L;
        StatisticsActivity activity = open(driver);
        activity.setDateButton.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the picker's preset date fills the picked-date text, which the wait below
        // checks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.pickedDateText.getText().length() > 0);

        request(activity, true);
        assertEquals("Work time: 1 h 2 min", activity.totalWorkHoursText.getText().toString());
        assertEquals("Passengers: 1", activity.passengersText.getText().toString());
        // 15.00 SAR is the earnings figure the backend reports for this one finished trip.
        assertEquals("Earnings: 15.00 SAR", activity.totalEarningsText.getText().toString());
        assertEquals(View.VISIBLE, activity.tripsCard.getVisibility());
        assertEquals(1, activity.tripsAdapter.getItemCount());
        assertEquals(trip.tripNumber, activity.tripsAdapter.trips.get(0).getTripNumber());
        // With one trip in the list, the empty view stays hidden.
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        request(activity, false);
        // Unchecking the box hides the trips card on the next request.
        assertEquals(View.GONE, activity.tripsCard.getVisibility());
    }
}
