package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * NotificationHandler uses its getType() when reading operation 2 data as HashMap<String, Object>.
 */
public class CouponTypeToken extends TypeToken<HashMap<String, Object>> {
    public CouponTypeToken(NotificationHandler handler) {}
}
