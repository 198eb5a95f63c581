package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.shared.common.utils.AppUtils;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.services.BeldarioDriverMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks both coming-soon screens for a signed-in, approved driver: the full screen that
 * SplashScreen opens while the backend is in coming-soon mode, and the alert that a coming-soon
 * push opens. alertFor delivers the push to a new messaging service and builds the alert from the
 * intent that the service started. Each test turns coming-soon mode off in finally, because the
 * backend flag outlives the test.
 */
public class ComingSoonActivityTest extends AppTestCase {

    // The alert a coming-soon push opens, shown, and the controller to close it with
    private ActivityController<ComingSoonAlertActivity> alertFor(boolean comingSoon) {
        Robolectric.buildService(BeldarioDriverMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("backend", backend.setComingSoon(comingSoon)));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The push must have started the alert activity, and its intent is reused so the alert
        // gets the same extras.
        assertEquals(ComingSoonAlertActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComingSoonAlertActivity.class, intent).setup();
    }

    @Test
    public void splashOnComingSoonShowsMessageAndCount() throws Exception {
        signedInDriver(true, true, true);
        backend.setComingSoon(true);
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(ComingSoonActivity.class.getName(), next.getComponent().getClassName());
            ComingSoonActivity soon = Robolectric.buildActivity(ComingSoonActivity.class, next).setup().get();
            // The expected message follows AppUtils.isArabic and picks the backend's Arabic or
            // English seed text.
            String message = AppUtils.isArabic() ? backend.seed.comingSoonArabicMessage : backend.seed.comingSoonEnglishMessage;
            assertEquals(message, soon.messageText.getText().toString());
            // The count shown is the ComingSoonCount extra that the splash screen passed, and it
            // must be positive.
            assertEquals(String.valueOf(next.getLongExtra("ComingSoonCount", -1)), soon.countText.getText().toString());
            assertTrue(next.getLongExtra("ComingSoonCount", 0) > 0);
        } finally {
            backend.setComingSoon(false);
        }
    }

    @Test
    public void alertTellsComingSoonOrOpenAndReloadsOnlyWhenOpen() throws Exception {
        signedInDriver(true, true, true);
        try {
            ActivityController<ComingSoonAlertActivity> soon = alertFor(true);
            // isShowing is a static flag that is true while the alert is up and false again after
            // destroy.
            assertTrue(ComingSoonAlertActivity.isShowing);
            assertEquals(context.getString(R.string.coming_soon_alert), soon.get().messageText.getText().toString());
            soon.get().closeButton.performClick();
            assertTrue(soon.get().isFinishing());
            // Closing the coming-soon alert only finishes it and starts nothing.
            assertNull(shadowOf(soon.get()).getNextStartedActivity());
            soon.pause().stop().destroy();
            assertFalse(ComingSoonAlertActivity.isShowing);
        } finally {
            backend.setComingSoon(false);
        }
        // When the service is open, the alert says so, and closing it starts SplashScreen again.
        ActivityController<ComingSoonAlertActivity> open = alertFor(false);
        assertEquals(context.getString(R.string.service_open_alert), open.get().messageText.getText().toString());
        open.get().closeButton.performClick();
        assertEquals(SplashScreen.class.getName(), shadowOf(open.get()).getNextStartedActivity().getComponent().getClassName());
        open.pause().stop().destroy();
    }
}
