/*
 * Tests the main map screen for a signed-in driver. It covers what the screen stores and starts
 * with and without a current trip, the passenger list and rating, pending requests clustered on
 * the map, status pushes shown as snackbars, destination search, and the menu. Drivers are
 * prepared on the backend and then loaded through the Start call as the splash screen would, which
 * also fills routes; open passes routes along as "public_routes". The activities are never
 * destroyed, so the @After clears MainActivity's static isActive and current.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.api.SessionPreferences;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.UserRequestItem;
import com.beldario.captain.services.BeldarioDriverMessagingService;
import com.beldario.captain.services.DriverMonitorService;
import com.beldario.captain.services.OnTaskRemovedService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivityTest extends AppTestCase {

    /**
     * Public routes from the latest Start reply, passed to the screen by open.
     */
    public ArrayList<?> routes;
    /**
     * User id of the passenger on the accepted trip made by driverOnTrip.
     */
    public String passengerId;

    // A working driver with Huda on the trip; Amal's request on the same route stays pending
    private Driver driverOnTrip() throws IOException {
        // started is called last, so the driver it returns has both the accepted trip and the
        // second, still pending request on its route.
        Driver driver = acceptedTrip(signedInDriver(true, true, true), 1);
        passengerId = driver.getCurrentTrip().getUsersDetails().get(0).getUserId();
        backend.requestTrip(driver.getUid(), 1, "Amal", 1, 1);
        return started(driver);
    }

    // Start as the splash screen calls it: the driver and the public routes
    private Driver started(Driver driver) {
        // Start is called with the session token stored when the driver signed in.
        ApiResponse reply = call(new SessionPreferences(context).getSessionToken(), "Start",
                params("Uid", driver.getUid(), "InstanceId", "iid", "AppVersion", "13", "DeviceType", "0"), null);
        // The reply's array data holds the routes and its data holds the driver.
        routes = reply.getArrayData();
        return (Driver) reply.getData();
    }

    // The screens are not destroyed: their statics go with them, as with the process
    @After
    public void dropMain() {
        MainActivity.isActive = false;
        MainActivity.current = null;
    }

    private MainActivity open(Driver driver) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("signed_in_driver", driver).putExtra("public_routes", routes);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs work the screen posted during setup before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Set<String> startedServices(Activity activity) {
        Set<String> names = new HashSet<>();
        // Each getNextStartedService call removes one intent from the queue, so the loop empties
        // it and collects the class names.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    private static void push(Map<String, String> message) {
        // Each push uses a new messaging service; idling lets the snackbar or navigation it posts
        // to the main thread take place.
        Robolectric.buildService(BeldarioDriverMessagingService.class).create().get().onMessageReceived(new RemoteMessage("backend", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbarText(Activity activity) {
        // Reads the text of the snackbar currently attached to the window's decor view.
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void driverOnTripIsMarkedWithPassengersAndRequests() throws Exception {
        Driver driver = driverOnTrip();
        MainActivity main = open(driver);
        SessionPreferences session = new SessionPreferences(context);
        assertTrue(session.isInTrip());
        assertEquals(driver.getCurrentTrip().getTripNumber(), session.preferences.getString("trip_number", ""));
        Set<String> services = startedServices(main);
        assertTrue(services.contains(DriverMonitorService.class.getName()));
        assertTrue(services.contains(OnTaskRemovedService.class.getName()));

        // The passenger's row opens the sheet; rating through RatingActivity marks them completed
        View row = main.passengersRecyclerView.getChildAt(0);
        assertEquals(1, main.passengersRecyclerView.getChildCount());
        assertEquals("Huda", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        row.performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.rate_button).performClick();
        Intent rateIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, rateIntent).setup().get();
        rating.ratingBar.setRating(4);
        // setRating reports the change as not coming from the user, so the listener is called
        // again with fromUser true, as a touch would.
        rating.ratingBar.getOnRatingBarChangeListener().onRatingChanged(rating.ratingBar, 4, true);
        rating.submitButton.performClick();
        waitFor(rating::isFinishing);
        // The two activities were built separately, so RatingActivity's result is handed back to
        // the main screen by hand.
        shadowOf(main).receiveResult(rateIntent, shadowOf(rating).getResultCode(), shadowOf(rating).getResultIntent());
        assertTrue(main.passengers.get(0).isCompleted());
        main.passengersRecyclerView.getChildAt(0).performClick();
        assertEquals(View.GONE, ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.rate_button).getVisibility());

        // The route's pending requests (Amal's among them) are clustered; tapping a marker selects its request
        GoogleMap map = main.map;
        int requests = driver.getCurrentTrip().getPublicRoute().getUsersRequests().size();
        assertTrue(requests > 0);
        assertEquals(requests, main.clusterManager.items.size());
        assertEquals(requests, map.markers.size());
        map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
        UserRequestItem item = main.clusterManager.markers.get(map.markers.get(0));
        assertTrue(item.isSelected());
        assertEquals(item.getPosition(), map.cameraTarget);
    }

    @Test
    public void driverWithoutTripClearsTripFlagsAndNoDriverGoesToSplash() throws Exception {
        Driver driver = started(signedInDriver(true, true, true));
        SessionPreferences session = new SessionPreferences(context);
        session.setInTrip(true);
        session.setTripNumber("77");
        MainActivity main = open(driver);
        assertFalse(session.isInTrip());
        assertEquals("", session.preferences.getString("trip_number", "x"));
        assertFalse(startedServices(main).contains(DriverMonitorService.class.getName()));

        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SplashScreen.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void statusPushesShowTheirTextAndTripEndReloads() throws Exception {
        Driver driver = driverOnTrip();
        MainActivity main = open(driver);
        assertTrue(MainActivity.isActive);
        push(backend.applyCoupon(passengerId, 5));
        assertEquals("Huda applied a coupon of 5.00 SAR", snackbarText(main));
        push(backend.cancelTrip(passengerId));
        assertEquals("Huda cancelled the trip", snackbarText(main));
        assertFalse(main.isFinishing());
        push(backend.finishTrip(driver.getUid()));
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void destinationSearchMovesMapToEndStation() throws Exception {
        // Typing fills the station adapter later, hence the wait. Exactly one station matches, and
        // choosing it moves the camera to that station.
        MainActivity main = open(started(signedInDriver(true, true, true)));
        main.destinationSearchText.setText("bahri");
        waitFor(() -> main.stationSearchAdapter.getCount() > 0);
        assertEquals(1, main.stationSearchAdapter.getCount());
        main.destinationSearchText.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(15.5880, main.map.cameraTarget.latitude, 1e-9);
        assertEquals(32.5346, main.map.cameraTarget.longitude, 1e-9);
    }

    @Test
    public void menuOpensEachScreenAndSettingsSignsOut() throws Exception {
        Driver driver = started(signedInDriver(true, true, true));
        MainActivity main = open(driver);
        int[] items = {R.id.action_statistics, R.id.action_trips_history, R.id.action_support, R.id.action_settings};
        Class<?>[] screens = {StatisticsActivity.class, TripsHistoryActivity.class, SupportActivity.class, SettingsActivity.class};
        Intent next = null;
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(driver.getUid(), ((Driver) next.getSerializableExtra("signed_in_driver")).getUid());
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings.signOutButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(next, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitFor(main::isFinishing);
        assertEquals("", new SessionPreferences(context).getUid());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
