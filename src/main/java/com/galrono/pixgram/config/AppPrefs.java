package com.galrono.pixgram.config;

import android.content.SharedPreferences;
import android.graphics.Color;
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

    /** The colour behind the photos of the video. */
    public static int getBackgroundColor() {
        return prefs().getInt("background_color", Color.BLACK);
    }

    public static void setBackgroundColor(int color) {
        prefs().edit().putInt("background_color", color).apply();
    }

    /** The width / height of the video's frame, which each photo's region of interest fills. */
    public static float getAspectRatio() {
        return prefs().getFloat("aspect_ratio", 1f);
    }
}
