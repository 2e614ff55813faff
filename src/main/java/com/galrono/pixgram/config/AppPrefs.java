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

    /** The store page that "rate" opens. */
    public static final String RATE_URL = "market://details?id=com.galrono.pixgram";

    /** The settings screen's Facebook switch. */
    public static boolean isFacebookLoggedIn() {
        return prefs().getBoolean("preferenceSocialFbLogin", false);
    }

    public static String getFacebookName() {
        return prefs().getString("facebookName", "");
    }

    public static void setFacebookName(String name) {
        prefs().edit().putString("facebookName", name).apply();
    }

    /** The settings screen's Instagram switch. */
    public static boolean isInstagramLoggedIn() {
        return prefs().getBoolean("preferenceSocialIgLogin", false);
    }

    public static void setInstagramLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean("preferenceSocialIgLogin", loggedIn).apply();
    }

    public static String getInstagramName() {
        return prefs().getString("instagramName", "");
    }

    public static void setInstagramName(String name) {
        prefs().edit().putString("instagramName", name).apply();
    }

    public static String getInstagramToken() {
        return prefs().getString("instagramToken", "");
    }

    public static void setInstagramToken(String token) {
        prefs().edit().putString("instagramToken", token).apply();
    }

    public static String getInstagramUrl() {
        return prefs().getString("instagramUrl", "https://api.instagram.com");
    }

    public static void setInstagramUrl(String url) {
        prefs().edit().putString("instagramUrl", url).apply();
    }

    public static String getGraphUrl() {
        return prefs().getString("graphUrl", "https://graph.facebook.com");
    }

    public static void setGraphUrl(String url) {
        prefs().edit().putString("graphUrl", url).apply();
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

    /** Where the more-apps list is fetched; the code names no address, so there is none until set. */
    public static String getAppsUrl() {
        return prefs().getString("apps_url", null);
    }

    public static void setAppsUrl(String url) {
        prefs().edit().putString("apps_url", url).apply();
    }
}
