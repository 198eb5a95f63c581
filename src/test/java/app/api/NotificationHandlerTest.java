/*
 * Feeds pushes built by BackendServer into the messaging service and checks the results through
 * Robolectric's shadows: posted notifications, started activities, broadcasts and stored session
 * values. deliver creates a new service for each push. Trip news is posted only when both the
 * stored uid and the stored trip number match. Announcements follow the default locale.
 * Coming-soon pushes start an alert and clear the showcase flag. Pushes without a numeric
 * Operation are dropped.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.activities.ComingSoonAlertActivity;
import com.beldario.captain.models.Driver;
import com.beldario.captain.services.BeldarioDriverMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationHandlerTest extends AppTestCase {

    // The push as the host hands it to the app's messaging service
    private static BeldarioDriverMessagingService deliver(Map<String, String> push) {
        BeldarioDriverMessagingService service = Robolectric.buildService(BeldarioDriverMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("/topics/drivers", push));
        return service;
    }

    private List<Notification> posted() {
        // Every notification posted so far in this test, read from the shadow of the notification
        // manager.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one and
        // gets null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tripNewsIsNotifiedOnlyForTheCurrentTripAndUid() throws Exception {
        Driver driver = acceptedTrip(signedInDriver(true, true, true), 1);
        String tripNumber = driver.getCurrentTrip().getTripNumber();
        String passengerId = driver.getCurrentTrip().getUsersDetails().get(0).getUserId();
        Map<String, String> coupon = backend.applyCoupon(passengerId, 5), cancel = backend.cancelTrip(passengerId);
        Map<String, String> support = backend.supportReply(driver.getUid(), "Hello");
        SessionPreferences session = new SessionPreferences(context);
        session.setTripNumber(tripNumber);
        // A matching trip number under a different uid must post nothing, and that includes the
        // support reply.
        session.setUid("another-driver");
        for (Map<String, String> push : Arrays.asList(coupon, cancel, support)) deliver(push);
        session.setUid(driver.getUid());
        // Next, the right uid with a wrong trip number must also post nothing for the coupon and
        // cancel pushes.
        session.setTripNumber("1");
        deliver(coupon);
        deliver(cancel);
        // None of the five deliveries so far posted anything.
        assertEquals(0, posted().size());

        session.setTripNumber(tripNumber);
        deliver(coupon);
        deliver(cancel);
        List<String> texts = new ArrayList<>();
        for (Notification notification : posted()) texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        // Sorted so that the check does not depend on the order in which the manager returns
        // notifications.
        texts.sort(null);
        assertEquals(Arrays.asList("Huda applied a coupon of 5.00 SAR", "Huda cancelled the trip"), texts);
        // Trip news reaches the driver only as notifications, and no broadcast is sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void newsComesInTheAppLanguageElseDefaultWithItsLink() {
        BeldarioDriverMessagingService service = deliver(backend.announce("Roads closed", "الطرق مغلقة", null));
        Locale language = Locale.getDefault();
        // The default locale is French only for the second delivery and is restored in finally, so
        // later tests keep their language.
        Locale.setDefault(Locale.FRENCH);
        try {
            service.onMessageReceived(new RemoteMessage("/topics/drivers", backend.announce("New route", "خط جديد", "https://example.org/route")));
        } finally {
            Locale.setDefault(language);
        }
        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            // The two notifications are told apart by their content intent. Under the starting
            // locale, the announcement without a link shows its Arabic text. Under French, the
            // linked one shows its English text and opens its link with ACTION_VIEW.
            if (notification.contentIntent == null) {
                assertEquals("الطرق مغلقة", notification.extras.getString(Notification.EXTRA_TEXT));
            } else {
                assertEquals("New route", notification.extras.getString(Notification.EXTRA_TEXT));
                Intent link = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals(Intent.ACTION_VIEW, link.getAction());
                assertEquals(Uri.parse("https://example.org/route"), link.getData());
            }
        }
    }

    @Test
    public void comingSoonClearsTheShowcaseAndOpensNoSecondAlert() {
        // The backend's coming-soon flag is shared across tests, so its value is saved here and
        // restored in finally.
        boolean comingSoon = backend.comingSoon;
        SessionPreferences session = new SessionPreferences(context);
        session.setDriverShowcase(true);
        try {
            deliver(backend.setComingSoon(false));
            // A push saying the service is open starts an activity with ComingSoonAlert false and
            // leaves the showcase flag set.
            assertFalse(nextStarted().getBooleanExtra("ComingSoonAlert", true));
            assertTrue(session.preferences.getBoolean("beldario_driver_showcase", false));
            deliver(backend.setComingSoon(true));
            Intent alert = nextStarted();
            assertEquals(ComingSoonAlertActivity.class.getName(), alert.getComponent().getClassName());
            assertTrue(alert.getBooleanExtra("ComingSoonAlert", false));
            // A coming-soon push starts ComingSoonAlertActivity with the extra true and clears the
            // stored showcase flag.
            assertFalse(session.preferences.getBoolean("beldario_driver_showcase", true));

            // While that alert is shown, another coming-soon push starts nothing, so no second
            // alert opens on top of it.
            ActivityController<ComingSoonAlertActivity> shown = Robolectric.buildActivity(ComingSoonAlertActivity.class, alert).setup();
            deliver(backend.setComingSoon(true));
            assertNull(nextStarted());
            // Destroying the controller runs the alert's teardown, so its showing state does not
            // carry into later tests.
            shown.pause().stop().destroy();
        } finally {
            backend.setComingSoon(comingSoon);
        }
    }

    @Test
    public void messageWithoutOperationNumberIsDroppedAndNewTokenIsStored() {
        Map<String, String> news = backend.announce("Roads closed", "الطرق مغلقة", null);
        // A non-numeric Operation, and then no Operation at all, both make the service drop the
        // push without posting anything.
        news.put("Operation", "four");
        deliver(news);
        news.remove("Operation");
        BeldarioDriverMessagingService service = deliver(news);
        assertEquals(0, posted().size());

        // onNewToken stores the new token as the instance id in SessionPreferences.
        service.onNewToken("token-2");
        assertEquals("token-2", new SessionPreferences(context).getInstanceId());
    }
}
