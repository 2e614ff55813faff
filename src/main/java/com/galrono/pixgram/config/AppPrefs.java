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

    /** The music catalogue's address; by default the stand-in server of the README on this machine. */
    public static String getMusicUrl() {
        return prefs().getString("music_url", "http://localhost:8765");
    }

    public static void setMusicUrl(String url) {
        prefs().edit().putString("music_url", url).apply();
    }
}
