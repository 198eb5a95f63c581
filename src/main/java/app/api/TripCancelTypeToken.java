package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * NotificationHandler uses its getType() when reading operation 1 data as HashMap<String, Object>.
 */
public class TripCancelTypeToken extends TypeToken<HashMap<String, Object>> {
    public TripCancelTypeToken(NotificationHandler handler) {}
}
