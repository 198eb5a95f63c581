/*
 * Keeps session values such as the uid, token, trip state, instance id and device id in an
 * AppPreferences store. The session token and device id are also cached in static fields, so
 * repeated reads skip the store.
 */
package app.api;

import android.content.Context;

import java.util.UUID;

import app.utils.SessionTokenCache;

import net.grandcentrix.tray.AppPreferences;

//
// Saving of user info in preferences to be used later
//

public class SessionPreferences {

    public final AppPreferences preferences;

    public static String uniqueId = null;

    public SessionPreferences(Context context) {
        preferences = new AppPreferences(context);
    }

    public String getInstanceId() {
        return preferences.getString("instance_id", "");
    }

    public String getSessionToken() {

        // Use the cached token if present
        String cached = SessionTokenCache.sessionToken;
        // An empty cached token counts as absent, so an empty token is reread from the store on
        // every call.
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }

        String token = preferences.getString("session_token", "");
        if (token == null) token = "";
        // The cache is written under the SessionTokenCache class lock, the same lock that
        // setSessionToken takes.
        synchronized (SessionTokenCache.class) {
            SessionTokenCache.sessionToken = token;
        }
        return token;
    }

    public String getUid() {
        String userid = preferences.getString("uid", "");
        // A null value becomes an empty string, so callers can call equals on the result directly.
        if (userid == null) userid = "";
        return userid;
    }
    public boolean isInTrip() {
        return preferences.getBoolean("is_in_trip", false);
    }

    public void setTripNumber(String tripNumber) {
        preferences.put("trip_number", tripNumber);
    }

    public void setInstanceId(String instanceId) {
        preferences.put("instance_id", instanceId);
    }

    public void setInTrip(boolean inTrip) {
        preferences.put("is_in_trip", inTrip);
    }

    public void setDriverShowcase(boolean showcase) {
        preferences.put("beldario_driver_showcase", showcase);
    }

    public void setMobileNumber(String number) {
        preferences.put("mobile_number", number);
    }

    public void setSessionToken(String token) {
        synchronized (SessionTokenCache.class) {
            SessionTokenCache.sessionToken = token;
        }
        // The cache is updated before the store, so later getSessionToken calls see the new token
        // at once.
        preferences.put("session_token", token);
    }

    public void setUid(String uid) {
        preferences.put("uid", uid);
    }

    /**
     * The first call reads the stored id. If none is stored, it creates a random UUID and saves
     * it, so the same id is returned across instances and later launches.
     */
    public synchronized String getUniqueId() {

        // Cached in a static variable after the first read
        if (uniqueId == null) {

            uniqueId = preferences.getString("PREF_UNIQUE_ID", null);
            if (uniqueId == null) {

                // Generate the uid if not already generated
                uniqueId = UUID.randomUUID().toString();
                preferences.put("PREF_UNIQUE_ID", uniqueId);
            }
        }
        return uniqueId;
    }
}
