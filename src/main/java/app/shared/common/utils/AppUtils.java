/*
 * Static helpers for the app's screens and services. getGson builds the Gson used for API JSON.
 * The dialog methods show alerts, and errorMessage turns backend error codes into message strings.
 * Other methods hand image-picker work to EasyImage and check network state, location state and
 * distances. The class has no fields and each call works only from its arguments, system services
 * and the default locale. handleGpsStatusChange links location to the driver monitor by calling
 * isLocationEnabled and then startDriverMonitor.
 */
package app.shared.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.inputmethod.InputMethodManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.beldario.captain.misc.CustomDeserializer;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.DefinedLocation;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beldario.captain.services.DriverMonitorService;
import com.squareup.picasso.Picasso;

import app.core.base.misc.Exclude;
import app.core.base.misc.LocaleManager;
import com.beldario.captain.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.EasyImage;

/**
 * Helpers shared by the screens and services.
 */
public class AppUtils {

    // JSON
    public static Gson getGson() {
        // The API writes PascalCase keys ("ArrayData") for the camelCase fields, and dates as
        // yyyy-MM-dd'T'HH:mm:ss. Fields marked @Exclude are skipped both ways.
        ExclusionStrategy exclude = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // A field is skipped only when it carries @Exclude, so unmarked fields of the same
                // class are still read and written.
                return f.getAnnotation(Exclude.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No whole class is ever skipped; exclusion is decided field by field.
                return false;
            }
        };
        // Each call builds a new Gson. With UPPER_CAMEL_CASE a field arrayData maps to the key
        // "ArrayData" in both directions, and ApiResponse is read through CustomDeserializer.
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(ApiResponse.class, new CustomDeserializer())
                .setExclusionStrategies(exclude)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    // Dialogs and messages
    public static void showDialog(Context context, DialogInterface.OnDismissListener onDismiss, int title, int message) {
        // Resolves the string resource here and hands off to the String overload, so both
        // overloads show the same dialog.
        showDialog(context, onDismiss, title, context.getString(message));
    }

    public static void showDialog(Context context, DialogInterface.OnDismissListener onDismiss, int title, String message) {
        // One OK button; the listener runs however the dialog goes away (OK, back or outside tap)
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel, int title, int message) {
        // The cancel listener is adapted to the click listener, so back or an outside tap reaches
        // onCancel as if Cancel had been pressed with BUTTON_NEGATIVE. A null onCancel leaves
        // cancelling without a callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .setOnCancelListener(onCancel == null ? null : dialog -> onCancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE))
                .show();
    }

    public static void showConfirmationDialog(Context context, DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel, DialogInterface.OnDismissListener onDismiss, int title, String message, int confirmText) {
        // onDismiss also runs after either button is pressed, not only after back or an outside
        // tap. Code there cannot tell which choice was made; onConfirm and onCancel carry that.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, onConfirm)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public static void showUpdateDialog(Context context, DialogInterface.OnClickListener onUpdate, DialogInterface.OnClickListener onCancel, int title, int message, int updateText) {
        // Not cancelable: one of the two buttons decides what happens next
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(updateText, onUpdate)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    /**
     * The message for an error code the backend sends; any other code gets the general one.
     */
    public static int errorMessage(int code) {
        // Codes not listed, including zero and positive values, fall to the general message. For
        // example, -11 and -13 both give error_request_unavailable, while -7 gives error_general.
        switch (code) {
            case -3:
                return R.string.error_outdated_app;
            case -4:
                return R.string.error_pending_account;
            case -5:
                return R.string.error_session_ended;
            case -6:
                return R.string.error_wrong_code;
            case -8:
                return R.string.error_unknown_driver;
            case -11:
            case -13:
                return R.string.error_request_unavailable;
            case -9:
                return R.string.error_sign_up_required;
            case -10:
                return R.string.error_documents_required;
            case -12:
                return R.string.error_no_trip;
            case -27:
                return R.string.error_max_sms;
            case -29:
                return R.string.error_already_rated;
            default:
                return R.string.error_general;
        }
    }

    // -5: the session was ended by the server, -8: the driver is unknown. Both need a new sign-in.
    public static boolean isAuthError(int code) {
        return code == -5 || code == -8;
    }

    public static void hideKeyboard(Activity activity) {
        // The decor view's window token is used so the keyboard hides whichever view in the
        // activity holds focus.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // The app's language is set by LocaleManager
    public static boolean isArabic() {
        // Reads the process default locale, so the result follows LocaleManager.setLocale only
        // after that has run; before then it reflects the device language.
        return Locale.getDefault().getLanguage().equals(LocaleManager.LANGUAGE);
    }

    // Images and the image picker
    // The picker itself is EasyImage; these hand the work on to it.
    public static Intent createChooserIntent(Context context, String title, boolean showGallery, int type) throws IOException {
        // Any IOException from EasyImage is passed on to the caller.
        return EasyImage.createChooserIntent(context, title, showGallery, type);
    }

    public static void configureImagePicker(Context context) {
        EasyImage.configure(context);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        // Takes the activity's result arguments unchanged; the picked image is reported through
        // callback.
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, callback);
    }

    // A file is an image when its header decodes to a width and a height.
    public static boolean isValidImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated. When decoding fails,
        // outWidth and outHeight are set to -1, and the > 0 test then rejects the file.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static File getLastCameraPhoto(Context context) {
        return EasyImage.lastCameraPhoto(context);
    }

    // Network, location and the driver monitor
    public static void startDriverMonitor(Context context) {
        // A foreground service from API 26, a plain started service below
        ContextCompat.startForegroundService(context, new Intent(context, DriverMonitorService.class));
    }

    public static boolean isLocationEnabled(Context context) {
        // LocationManagerCompat also answers on API levels where LocationManager has no
        // isLocationEnabled.
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public static void handleGpsStatusChange(Context context) {
        // The receiver calls this only in a trip; location back on restarts the monitor
        if (isLocationEnabled(context)) {
            // Nothing happens when location is off, so the monitor is left as it was.
            startDriverMonitor(context);
        }
    }

    public static float distanceMeters(DefinedLocation from, DefinedLocation to) {
        // distanceBetween writes the distance in meters into results[0]. One slot is enough
        // because bearings are written only into longer arrays. Two points one degree of latitude
        // apart give about 111,000.
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        return results[0];
    }

    public static Picasso getPicasso(Context context) {
        // The context is not used; Picasso.get() returns the library's shared instance.
        return Picasso.get();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means no connection. Otherwise the network must report
        // isConnected, which is false while it is still connecting.
        return info != null && info.isConnected();
    }
}
