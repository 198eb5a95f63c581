package app.api;

import c.d.b.c.EwWPtk7DMTZp9j0iETOf;

import java.util.HashMap;

/**
 * NotificationHandler uses its b field when reading operation 2 data as HashMap<String, Object>.
 */
public class CouponTypeToken extends EwWPtk7DMTZp9j0iETOf<HashMap<String, Object>> {
    public CouponTypeToken(NotificationHandler handler) {}
}
