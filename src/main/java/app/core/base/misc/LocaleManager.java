package app.core.base.misc;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies the app's language (Arabic) to a context, whatever the device language is.
 */
public class LocaleManager {

    public static final String LANGUAGE = "ar";

    /**
     * Sets the default locale and returns a context whose resources use it. The given context
     * itself is not changed.
     */
    public Context setLocale(Context context) {
        Locale locale = new Locale(LANGUAGE);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
