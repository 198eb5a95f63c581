/*
 * Tests the alert a driver sees for an incoming trip request. A trip request made on the backend
 * is pushed through the messaging service, which starts the alert activity. The alert shows the
 * request, rings, vibrates, counts down and maps the passenger. Accept, reject, timeout, a
 * withdrawn request and a refused session each lead to the main screen or the splash screen. When
 * an alert is already in front or a call is ringing, the service posts notifications instead of
 * starting the activity. The alert helper records passengerId so later backend calls in a test can
 * act on the same passenger.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import app.shared.common.utils.AppUtils;
import app.utils.SessionTokenCache;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.TripRequestModel;
import com.beldario.captain.services.BeldarioDriverMessagingService;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriverAlertActivityTest extends AppTestCase {

    /**
     * User id of the passenger in the most recent request made by alert.
     */
    public String passengerId;

    @Before
    public void playableRingtone() {
        // Robolectric's media player only plays sources it has media info for. Giving every source
        // a 3000 ms duration lets the ringtone start, so isPlaying can be asserted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void noAlertInFront() {
        // Resets the static isForeground flag, so an alert from one test cannot make the service
        // in the next test post a notification instead of opening the screen.
        DriverAlertActivity.isForeground = false;
    }

    // Huda's request on route 1 pushed to the driver; the alert it opens, shown
    private ActivityController<DriverAlertActivity> alert(Driver driver, int gender) {
        // Route 1, passenger gender as given, and two passengers; the test checks the alert's
        // passenger count text against that 2.
        Map<String, String> request = backend.requestTrip(driver.getUid(), 1, "Huda", gender, 2);
        // The request's "Data" value is a JSON string, parsed here only to read the passenger's
        // UserId.
        passengerId = JsonParser.parseString(request.get("Data")).getAsJsonObject().get("UserId").getAsString();
        messaging().onMessageReceived(new RemoteMessage("/topics/drivers", request));
        // The service starts the alert from the application context, so the intent is read from
        // the application's shadow and then replayed to build the activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DriverAlertActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DriverAlertActivity.class, intent).setup();
    }

    private static BeldarioDriverMessagingService messaging() {
        // A new service instance is created for each call; none is destroyed here.
        return Robolectric.buildService(BeldarioDriverMessagingService.class).create().get();
    }

    /**
     * Leaving the alert in any way must also stop the vibration.
     */
    private static void assertBackToSplash(DriverAlertActivity alert) {
        assertEquals(SplashScreen.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alert.isFinishing());
        assertFalse(shadowOf(alert.vibrator).isVibrating());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void requestRingsCountsDownAndMapsThePassenger() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(15.5107);
        here.setLongitude(32.5599);
        here.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DriverAlertActivity alert = alert(signedInDriver(true, true, true), 2).get();
        assertEquals("Huda", text(alert.passengerNameText));
        assertEquals(alert.getString(R.string.female_request_type), text(alert.requestTypeText));
        assertEquals(String.format(alert.getString(R.string.number_of_passengers), 2), text(alert.passengersText));
        // The fare is formatted as the float 30, so the expected text follows the resource's float
        // format.
        assertEquals(String.format(alert.getString(R.string.amount_desc), 30f), text(alert.fareText));
        assertEquals(String.format(alert.getString(R.string.from_desc), "Khartoum Central Station"), text(alert.startText));
        int left = Integer.parseInt(text(alert.timerText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(left - 10, Integer.parseInt(text(alert.timerText)));
        assertTrue(alert.ringtonePlayer.isPlaying());
        assertTrue(shadowOf(alert.vibrator).isVibrating());

        // The map is ready only later, so the test waits until it exists and has a marker.
        waitFor(() -> alert.map != null && !alert.map.markers.isEmpty());
        Marker marker = alert.map.markers.get(0);
        assertEquals("Huda", marker.options.title);
        assertEquals(15.5007, marker.getPosition().latitude, 1e-9);
        assertEquals(32.5599, marker.getPosition().longitude, 1e-9);
        float[] meters = new float[1];
        // The expected distance comes from the same platform call and is truncated to whole
        // meters, so no literal distance is hard-coded.
        Location.distanceBetween(15.5107, 32.5599, 15.5007, 32.5599, meters);
        assertEquals(String.format(alert.getString(R.string.distance_desc), (int) meters[0]), text(alert.distanceText));
    }

    @Test
    public void acceptOpensMainWithTheDriverOnTheTrip() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        DriverAlertActivity alert = alert(driver, 1).get();
        assertEquals(alert.getString(R.string.general_request_type), text(alert.requestTypeText));
        alert.acceptButton.performClick();
        assertFalse(shadowOf(alert.vibrator).isVibrating());
        waitFor(() -> shadowOf(alert).peekNextStartedActivity() != null);
        Intent main = shadowOf(alert).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Driver accepted = (Driver) main.getSerializableExtra("signed_in_driver");
        assertEquals(driver.getUid(), accepted.getUid());
        assertEquals(passengerId, accepted.getCurrentTrip().getUsersDetails().get(0).getUserId());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void withdrawnRequestShowsItsErrorThenSplashAndEndedSessionGoesToSplash() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        ActivityController<DriverAlertActivity> withdrawn = alert(driver, 2);
        DriverAlertActivity alert = withdrawn.get();
        backend.cancelTrip(passengerId);
        alert.acceptButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(alert.getString(AppUtils.errorMessage(-13)), text(dialog.findViewById(android.R.id.message)));
        assertNull(shadowOf(alert).peekNextStartedActivity());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertBackToSplash(alert);
        withdrawn.pause().stop().destroy();

        // the session ended remotely: the server refuses the token
        DriverAlertActivity refused = alert(driver, 2).get();
        SessionTokenCache.sessionToken = "expired";
        refused.acceptButton.performClick();
        waitFor(() -> shadowOf(refused).peekNextStartedActivity() != null);
        assertBackToSplash(refused);
    }

    @Test
    public void rejectAndCountdownEndReturnToSplash() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        ActivityController<DriverAlertActivity> rejected = alert(driver, 2);
        rejected.get().rejectButton.performClick();
        assertBackToSplash(rejected.get());
        rejected.pause().stop().destroy();

        DriverAlertActivity ignored = alert(driver, 2).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(ignored).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertBackToSplash(ignored);
    }

    @Test
    public void alertInFrontOrRingingCallPostsNotificationInstead() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        ActivityController<DriverAlertActivity> first = alert(driver, 2);
        messaging().onMessageReceived(new RemoteMessage("/topics/drivers", backend.requestTrip(driver.getUid(), 1, "Amal", 1, 1)));
        first.pause().stop().destroy();
        BeldarioDriverMessagingService service = messaging();
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        service.onMessageReceived(new RemoteMessage("/topics/drivers", backend.requestTrip(driver.getUid(), 1, "Sara", 1, 1)));

        // The first alert's intent was already taken by alert, so any intent left here would come
        // from the later pushes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        Set<String> opened = new HashSet<>();
        for (Notification notification : posted) {
            assertEquals(context.getString(R.string.new_trip_request), notification.extras.getString(Notification.EXTRA_TEXT));
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(DriverAlertActivity.class.getName(), open.getComponent().getClassName());
            opened.add(((TripRequestModel) open.getSerializableExtra("trip_model")).getUserName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Amal", "Sara")), opened);
    }
}
