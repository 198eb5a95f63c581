package app.api;

import c.d.b.c.EwWPtk7DMTZp9j0iETOf;

import java.util.HashMap;

/**
 * NotificationHandler passes its b field for operation 15 data, read as HashMap<String, Object>.
 */
public class ComingSoonTypeToken extends EwWPtk7DMTZp9j0iETOf<HashMap<String, Object>> {
    public ComingSoonTypeToken(NotificationHandler handler) {}
}
