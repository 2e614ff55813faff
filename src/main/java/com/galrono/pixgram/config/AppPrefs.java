package com.galrono.pixgram.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrono.pixgram.PGApp;

/**
 * The app's settings, kept in the default shared preferences that the settings screen writes too.
 */
public class AppPrefs {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(PGApp.getInstance());
    }

    /** Where the more-apps list is fetched; the code names no address, so there is none until set. */
    public static String getAppsUrl() {
        return prefs().getString("apps_url", null);
    }

    public static void setAppsUrl(String url) {
        prefs().edit().putString("apps_url", url).apply();
    }
}
