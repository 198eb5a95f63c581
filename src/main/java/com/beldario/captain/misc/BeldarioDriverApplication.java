/*
 * Sets up the application object. attachBaseContext wraps the base context with a locale from a
 * static LocaleManager and installs MultiDex. onCreate registers lifecycle callbacks that count
 * activity starts, resumes, pauses and stops, then starts Crashlytics through Fabric. If Play Core
 * reports missing required splits, or that check throws, onCreate returns at once and none of the
 * later setup runs.
 */
package com.beldario.captain.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import app.core.base.misc.LocaleManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

import io.fabric.sdk.android.Fabric;

/**
 * Main application instance
 */
public class BeldarioDriverApplication extends Application {
    public final String tag = BeldarioDriverApplication.class.getSimpleName();
    /**
     * Static so other code can reach it; it is first assigned in attachBaseContext, which runs
     * before onCreate and onConfigurationChanged.
     */
    public static LocaleManager localeManager;
    /**
     * The four counters only grow and are never reset here, so comparing a pair shows current
     * state: startedCount 3 with stoppedCount 2 means one activity has been started and not yet
     * stopped.
     */
    public int pausedCount = 0;
    public int resumedCount = 0;
    public int stoppedCount = 0;
    public int startedCount = 0;

    //places the base context into a wrapper
    @Override
    public void attachBaseContext(Context base) {
        // Created before super.attachBaseContext so that the context the application keeps is
        // already the locale-wrapped one.
        localeManager = new LocaleManager();
        super.attachBaseContext(localeManager.setLocale(base));
        // MultiDex needs the base context attached, and must run before classes from secondary dex
        // files are loaded.
        MultiDex.install(this);
        Log.d(tag, "attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the LocaleManager's locale to this application after a configuration change.
        localeManager.setLocale(this);
        Log.d(tag, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    @Override
    public void onCreate() {
        try {
            boolean disabled = MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits();
            if (disabled) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        super.onCreate();

        //registers a custom activity lifecycle callbacks
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount += 1;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedCount += 1;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pausedCount += 1;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                stoppedCount += 1;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        Fabric.with(this, new Crashlytics());
    }


}
