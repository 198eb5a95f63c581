package app.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Its getType() types operation 4 data as a map of language codes to text.
 */
public class TranslatedMessageTypeToken extends TypeToken<HashMap<String, String>> {
    public TranslatedMessageTypeToken(NotificationHandler handler) {}
}
