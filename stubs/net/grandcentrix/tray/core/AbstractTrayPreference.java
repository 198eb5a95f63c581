// Stands in for Tray's AbstractTrayPreference (net.grandcentrix.tray): values kept as strings in
// the storage's SharedPreferences; putting null removes the key.
package net.grandcentrix.tray.core;

import net.grandcentrix.tray.provider.ContentProviderStorage;

/**
 * Values go straight to SharedPreferences with synchronous commits, unlike Tray, which stores them
 * through a ContentProvider-backed database.
 */
public abstract class AbstractTrayPreference<T extends ContentProviderStorage> {
    public final T storage;

    public AbstractTrayPreference(T storage) {
        this.storage = storage;
    }

    public String getString(String key, String defaultValue) {
        return storage.preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = storage.preferences.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean put(String key, String value) {
        if (value == null) {
            return storage.preferences.edit().remove(key).commit();
        }
        return storage.preferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }
}
