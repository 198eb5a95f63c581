// Stands in for Tray's ContentProviderStorage (net.grandcentrix.tray): the store of one module,
// here the app's SharedPreferences file of that name.
package net.grandcentrix.tray.provider;

import android.content.Context;
import android.content.SharedPreferences;

public class ContentProviderStorage {
    public final SharedPreferences preferences;

    public ContentProviderStorage(Context context, String module) {
        preferences = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }
}
