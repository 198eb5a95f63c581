package app.api;

import c.d.b.c.EwWPtk7DMTZp9j0iETOf;

import java.util.HashMap;

/**
 * Its b field types operation 4 data as a map of language codes to text.
 */
public class TranslatedMessageTypeToken extends EwWPtk7DMTZp9j0iETOf<HashMap<String, String>> {
    public TranslatedMessageTypeToken(NotificationHandler handler) {}
}
