// Stands in for Tray's AppPreferences (net.grandcentrix.tray): the app's own preferences module,
// backed by SharedPreferences.
package net.grandcentrix.tray;

import android.content.Context;

import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.provider.ContentProviderStorage;

public class AppPreferences extends AbstractTrayPreference<ContentProviderStorage> {

    public AppPreferences(Context context) {
        super(new ContentProviderStorage(context, context.getPackageName()));
    }
}
