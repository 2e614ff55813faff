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
}
