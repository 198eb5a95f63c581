/*
 * Drives SupportActivity in Robolectric against the test backend. Each test signs a driver in,
 * opens the activity with that driver in the "signed_in_driver" extra, and waits for the chat
 * adapter or the finishing state to change. Support replies are made on the backend, and pushReply
 * hands them to the messaging service as a RemoteMessage, so the activity learns of them only
 * through that service. The tests cover loading and sending, a push while resumed against one
 * while paused, a reload on a connectivity broadcast, and a dead session token leading to
 * SplashScreen.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import app.adapters.MessageAdapter;
import app.api.SessionPreferences;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.Message;
import com.beldario.captain.services.BeldarioDriverMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SupportActivityTest extends AppTestCase {

    /**
     * setup runs create, start and resume. The controller is returned rather than the activity so
     * that a test can pause it later.
     */
    public ActivityController<SupportActivity> open(Driver driver) {
        Intent intent = new Intent(context, SupportActivity.class).putExtra("signed_in_driver", driver);
        return Robolectric.buildActivity(SupportActivity.class, intent).setup();
    }

    // The support team answers; the push reaches the app as the host delivers it
    public void pushReply(Driver driver, String text) {
        // backend.supportReply does two things: it stores the admin message on the server, and it
        // returns the push map. That map becomes the data of the RemoteMessage sent to the drivers
        // topic.
        RemoteMessage message = new RemoteMessage("/topics/drivers", backend.supportReply(driver.getUid(), text));
        // A new service is built and created for each push, and onMessageReceived is called on it
        // directly.
        Robolectric.buildService(BeldarioDriverMessagingService.class).create().get().onMessageReceived(message);
    }

    /**
     * The newest message is the adapter's last item. With an empty adapter the index is -1 and get
     * fails, so callers wait for a count first.
     */
    public Message last(SupportActivity activity) {
        return activity.chatAdapter.messages.get(activity.chatAdapter.getItemCount() - 1);
    }

    @Test
    public void chatLoadsAndSendingAppendsTheMessage() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        // The greeting is backdated one year and written in the backend's TIME_FORMAT. This makes
        // its row show a date part, while the fresh reply's row does not.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        backend.addMessage(backend.drivers.get(driver.getUid()), "Hello", true).createdAt
                = new SimpleDateFormat(BackendServer.TIME_FORMAT, Locale.US).format(lastYear.getTime());
        backend.supportReply(driver.getUid(), "Welcome");
        SupportActivity activity = open(driver).get();
        // Two rows are expected: the backdated greeting at position 0 and the support reply at
        // position 1.
        waitFor(() -> activity.chatAdapter.getItemCount() == 2);
        assertTrue(last(activity).isAdmin());
        assertEquals("Welcome", last(activity).getMessageContent());
        // With the input still empty, the send button starts disabled.
        assertFalse(activity.sendButton.isEnabled());
        // sent today: the time alone, without the day and month
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // RecyclerView binds view holders only after layout, so the list is measured and laid out
        // at 480 by 800 before findViewHolderForAdapterPosition can return them.
        activity.recyclerView.layout(0, 0, 480, 800);
        String time = ((MessageAdapter.MessageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(1)).timeText.getText().toString();
        assertFalse(time.isEmpty() || time.contains(","));
        // a year ago on this day: the day and month come first
        assertTrue(((MessageAdapter.MessageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(0)).timeText.getText().toString().contains(","));

        // Typing text is what enables the button.
        activity.messageEditText.setText("My fare is wrong");
        assertTrue(activity.sendButton.isEnabled());
        activity.sendButton.performClick();
        // The sent text comes back as a third row that is not from an admin. After that the input
        // is cleared and enabled again.
        waitFor(() -> activity.chatAdapter.getItemCount() == 3);
        assertFalse(last(activity).isAdmin());
        assertEquals("My fare is wrong", last(activity).getMessageContent());
        assertEquals("", activity.messageEditText.getText().toString());
        assertTrue(activity.messageEditText.isEnabled());
    }

    @Test
    public void pushWhileResumedAndConnectivityReloadTheChat() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        ActivityController<SupportActivity> controller = open(driver);
        SupportActivity activity = controller.get();
        // An enabled input is taken as the sign that the first chat load has ended.
        waitFor(() -> activity.messageEditText.isEnabled());

        pushReply(driver, "We are checking");
        // While the activity is resumed, the push reloads the chat, which now holds the one reply.
        waitFor(() -> activity.chatAdapter.getItemCount() == 1);
        assertEquals("We are checking", last(activity).getMessageContent());

        // After pause, a second push must leave the list at one row and add exactly one
        // notification. Counting the notifications first keeps the check independent of any shown
        // earlier.
        controller.pause();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = shadowOf(notifications).size();
        pushReply(driver, "Fixed");
        // The condition holds at once. The next line checks that the paused chat did not take the
        // "Fixed" reply.
        waitFor(() -> true);
        assertEquals(1, activity.chatAdapter.getItemCount());
        assertEquals(shown + 1, shadowOf(notifications).size());

        // The connectivity broadcast makes the chat reload and pick up the reply it missed while
        // paused.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> activity.chatAdapter.getItemCount() == 2);
        assertEquals("Fixed", last(activity).getMessageContent());
    }

    @Test
    public void sessionEndedRemotelyGoesToSplash() throws Exception {
        Driver driver = signedInDriver(true, true, true);
        // The stored token is replaced with one the backend never issued. The chat request is then
        // refused, and the activity finishes and starts SplashScreen.
        new SessionPreferences(context).setSessionToken("ended");
        SupportActivity activity = open(driver).get();
        waitFor(activity::isFinishing);
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
