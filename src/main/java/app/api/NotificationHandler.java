/*
 * Turns a push message into app behaviour by switching on its operation number. Trip cancellation
 * and coupon messages are checked against the stored uid and current trip, then broadcast and
 * shown as a notification. Trip requests either open the alert screen or post a notification.
 * Translated messages pick their text by device language, while support, status and coming-soon
 * messages send broadcasts or start screens. Session values come from the SessionPreferences built
 * in the constructor, and each case catches its own exceptions, so a malformed message is printed
 * and dropped. Notifications get random ids, so separate messages usually stack rather than
 * replace one another.
 */
package app.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import app.shared.common.utils.AppUtils;

import com.beldario.captain.R;
import com.beldario.captain.activities.ComingSoonAlertActivity;
import com.beldario.captain.activities.DriverAlertActivity;
import com.beldario.captain.activities.MainActivity;
import com.beldario.captain.activities.SupportActivity;
import com.beldario.captain.misc.BeldarioDriverApplication;
import com.beldario.captain.models.NotificationMessage;
import com.beldario.captain.models.TripRequestModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

//
// Class to handle the messages received from push notifications
//
public class NotificationHandler {

    /**
     * Action used by every status broadcast sent here; receivers read the Operation extra and,
     * when present, the Data extra.
     */
    private static final String STATUS_CHANGED_ACTION = "com.beldario.captain.STATUS_CHANGED_ACTION";

    public SessionPreferences preferences;
    /**
     * Shared by all handlers and used only to draw notification ids.
     */
    public static Random random = new Random();

    public Context context;
    public NotificationMessage notificationMessage;

    public NotificationHandler(Context context, NotificationMessage notificationMessage) {
        this.context = context;
        this.notificationMessage = notificationMessage;
        preferences = new SessionPreferences(context);
    }

    /**
     * Broadcasts the status change while the main activity is active
     * and returns whether the app is visible
     */
    public boolean broadcastStatus(int operation, Serializable data) {

        // Get application instance
        BeldarioDriverApplication application = (BeldarioDriverApplication) context.getApplicationContext();

        // Calculate set of resumed activities
        boolean visible = application.resumedCount > application.pausedCount;

        // Send intent broadcast if the main activity is active
        if (MainActivity.isActive) {
            // The broadcast goes out only while MainActivity.isActive is set, but visibility is
            // computed and returned either way. For example, two resumes against one pause counts
            // as visible.
            Intent intent = new Intent(STATUS_CHANGED_ACTION);
            intent.putExtra("Operation", operation);
            intent.putExtra("Data", data);
            context.sendBroadcast(intent);
        }

        // Return visibility status
        return visible;
    }

    /**
     * Function to handle the general notification received
     * from the server
     */
    public void handleOperation() {

        // Operation numbers with no case below are ignored.
        switch (notificationMessage.getOperation()) {

            //
            // Notification for cancelled trip
            //
            case 1:
                try {
                    // The message uid must equal the stored uid, so a message addressed to another
                    // account is dropped.
                    if (isUidValid(notificationMessage.getUid(), true)) {
                        // Decode the json data
                        HashMap<String, Object> fields = AppUtils.getGson().fromJson(notificationMessage.getData(), new TripCancelTypeToken(this).getType());

                        // Get contents from the data
                        String tripNumber = (String) fields.get("TripNumber");
                        // These casts assume both values arrive as JSON strings; any other type
                        // throws and is caught below.
                        String userName = (String) fields.get("Name");

                        // Do nothing if not current trip
                        if (!isCurrentTrip(tripNumber)) return;

                        // Show the string
                        String userCancelledString = String.format(Locale.US, context.getString(R.string.user_cancelled_trip), userName);
                        // The notification is posted whether or not the broadcast actually went
                        // out, since broadcastStatus only sends while MainActivity is active. The
                        // return in the guard above leaves handleOperation entirely, not just the
                        // switch.
                        broadcastStatus(1, userCancelledString);
                        showNotification(null, userCancelledString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //
            // Notification for coupon use
            //
            case 2:
                try {
                    if (isUidValid(notificationMessage.getUid(), true)) {
                        // Decode the json data
                        HashMap<String, Object> fields = AppUtils.getGson().fromJson(notificationMessage.getData(), new CouponTypeToken(this).getType());

                        // Get contents from the data
                        String tripNumber = (String) fields.get("TripNumber");
                        String userName = (String) fields.get("Name");

                        // Do nothing if not current trip
                        if (!isCurrentTrip(tripNumber)) return;

                        // Show the string
                        float amount = Float.parseFloat((String) fields.get("Amount"));
                        // Amount must arrive as a JSON string. Gson reads JSON numbers into Object
                        // values as Double, so the String cast would throw and the catch would
                        // drop the message. The parsed float fills the format's second argument
                        // after the user name.
                        String userAppliedCouponString = String.format(Locale.US, context.getString(R.string.user_applied_coupon), userName, amount);
                        broadcastStatus(2, userAppliedCouponString);
                        showNotification(null, userAppliedCouponString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //
            // New trip request
            //
            case 3: {
                try {
                    // Passing false skips the uid comparison, so a trip request is accepted
                    // whatever uid is stored.
                    if (isUidValid("", false)) {
                        TripRequestModel model = AppUtils.getGson().fromJson(notificationMessage.getData(), TripRequestModel.class);
                        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // The alert screen opens directly only when it is not already in front and
                        // the phone has no ringing or active call. Otherwise the request becomes a
                        // notification, so it neither restarts the current alert nor interrupts a
                        // call.
                        if (!DriverAlertActivity.isForeground && telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            Intent intent = new Intent(context, DriverAlertActivity.class);
                            intent.putExtra("trip_model", model);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        } else {
                            Intent viewIntent = new Intent(context, DriverAlertActivity.class);
                            viewIntent.putExtra("trip_model", model);
                            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Each trip's request code comes from its id, so each notification
                            // opens its own request; the pending intent can be sent only once.
                            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, model.getId().hashCode(),
                                    viewIntent, PendingIntent.FLAG_ONE_SHOT);
                            showNotification(viewPendingIntent, context.getString(R.string.new_trip_request));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            //
            // Notification for translated message
            //
            case 4:
                try {
                    if (isUidValid("", false)) {
                        // Decode the json data
                        HashMap<String, String> message = AppUtils.getGson().fromJson(notificationMessage.getData(), new TranslatedMessageTypeToken(this).getType());
                        // Keys are bare language codes such as "en". If the device language has no
                        // entry, the "default" entry is used; if that is also absent, content
                        // stays null.
                        String currentLanguage = Locale.getDefault().getLanguage();
                        String content = null;
                        if (message.containsKey(currentLanguage)) {
                            content = message.get(currentLanguage);
                        } else {
                            content = message.get("default");
                        }
                        PendingIntent pi = null;
                        if (message.containsKey("link")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(message.get("link")));
                            // Tapping the notification sends an ACTION_VIEW intent for the link's
                            // URI, opening it in whatever app handles that URI; the pending intent
                            // can fire once.
                            pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        }
                        showNotification(pi, content);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //
            // Notification for new support message
            //
            case 5:
                try {
                    if (isUidValid(notificationMessage.getUid(), true)) {
                        // While the support screen is resumed, it gets a broadcast with no data
                        // instead of a notification. This broadcast is sent directly, so unlike
                        // broadcastStatus it does not depend on MainActivity being active.
                        if (SupportActivity.isResumed) {
                            Intent intent = new Intent(STATUS_CHANGED_ACTION);
                            intent.putExtra("Operation", 5);
                            context.sendBroadcast(intent);
                        } else {
                            showNotification(null, context.getString(R.string.new_support_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 14:
                try {
                    // Operation 14 carries no data; it only signals receivers of the status
                    // action.
                    broadcastStatus(14, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 15:

                try {

                    // No uid comparison is made here; the message is skipped only when the
                    // coming-soon screen is already showing.
                    if (!isUidValid("", false) || ComingSoonAlertActivity.isShowing)
                        return;

                    // Decode the json data
                    HashMap<String, Object> fields = AppUtils.getGson().fromJson(notificationMessage.getData(), new ComingSoonTypeToken(this).getType());
                    // Gson reads a JSON true or false into Object as a Boolean, which unboxes
                    // here. A missing key gives null, and the unboxing throws, so the message is
                    // dropped.
                    boolean isComingSoonAlertVisible = (boolean) fields.get("ComingSoonAlert");

                    if (isComingSoonAlertVisible) {
                        // A true flag also turns off the stored driver showcase preference; false
                        // leaves that preference unchanged.
                        preferences.setDriverShowcase(false);
                    }

                    Intent intent = new Intent(context, ComingSoonAlertActivity.class);
                    intent.putExtra("ComingSoonAlert", isComingSoonAlertVisible);
                    // NEW_TASK is needed because the context held here need not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);

                } catch (Exception e) {

                    e.printStackTrace();
                }
                break;

        }
    }

    //
    // Show the actual notification with a pending intent
    //
    public void showNotification(PendingIntent viewPendingIntent, String content) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "beldario_driver_notifications_channel");

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);

        notificationBuilder.setStyle(style);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(content);
        // The pattern waits 100 ms, then vibrates for 500 ms.
        notificationBuilder.setVibrate(new long[]{100, 500});
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // setAutoCancel is true only when there is no content intent. The flag added after build,
        // however, makes every notification dismiss itself on tap in both cases.
        notificationBuilder.setAutoCancel(viewPendingIntent == null);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // With a content intent, all system defaults apply; without one, the fixed defaults value
        // below is used.
        if (viewPendingIntent != null) {
            notificationBuilder.setContentIntent(viewPendingIntent);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            notificationBuilder.setDefaults(20);
        }

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // nextInt(8999) returns 0 to 8998, so ids range from 1000 to 9998. Two messages that draw
        // the same id replace each other.
        notificationManager.notify(random.nextInt(8999) + 1000 /* id */, notification);
    }

    /**
     * With checkUid false, this returns true without comparing anything. getUid never returns
     * null, so the equals call needs no null guard.
     */
    public boolean isUidValid(String uid, boolean checkUid) {
        String userUid = preferences.getUid();
        return !checkUid || userUid.equals(uid);
    }

    /**
     * Gives out if a trip number is indeed the current trip
     */
    public boolean isCurrentTrip(String tripNumber) {
        // Reads trip_number straight from the underlying store, the key that setTripNumber writes.
        // A null trip number in the message never matches.
        String currentTripNumber = preferences.preferences.getString("trip_number", "");
        return (tripNumber != null) && currentTripNumber.equals(tripNumber);
    }
}
