package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * NotificationHandler passes its getType() for operation 15 data, read as HashMap<String, Object>.
 */
public class ComingSoonTypeToken extends TypeToken<HashMap<String, Object>> {
    public ComingSoonTypeToken(NotificationHandler handler) {}
}
