package app.api;

import c.d.b.c.EwWPtk7DMTZp9j0iETOf;

import java.util.HashMap;

/**
 * NotificationHandler uses its b field when reading operation 1 data as HashMap<String, Object>.
 */
public class TripCancelTypeToken extends EwWPtk7DMTZp9j0iETOf<HashMap<String, Object>> {
    public TripCancelTypeToken(NotificationHandler handler) {}
}
