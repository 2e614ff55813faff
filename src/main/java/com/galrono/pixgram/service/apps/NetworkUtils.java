/*
 * Keeps the more-apps list as a JSON array string in the default shared preferences, beside the
 * time of its last stored fetch and a seen flag. update runs on a background thread: it fetches
 * the array, compares its package names with the kept ones and stores it. getApps parses the kept
 * string into entries and sets the seen flag, which hasNewMoreApps reads back.
 */
package com.galrono.pixgram.service.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.galrono.pixgram.config.AppPrefs;
import com.galrono.sunflower.SunflowerUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One app of the more-apps list, and the list itself. update fetches the list from the apps
 * setting (AppPrefs.getAppsUrl), at most once a day unless forced, and keeps it; getApps reads the
 * kept list and marks it seen. hasNewMoreApps, the home screen's star badge, is true from an update
 * that brings an app the kept list did not hold until the list is next read.
 */
public class NetworkUtils {
    static final String TAG = NetworkUtils.class.getSimpleName();
    static final String KEY_APPS = "PREF_MORE_APPS";
    static final String KEY_UPDATED = "PREF_MORE_APPS_UPDATED";
    static final String KEY_ENTERED = "PREF_ENTERED_MORE_APP";
    /**
     * One thread serves all updates, so overlapping update calls run one after another and never
     * compare and write the kept list at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String packageName;
    private final String name;
    private final String text;
    private final String iconUrl;

    NetworkUtils(JSONObject json) {
        packageName = json.optString("package");
        name = json.optString("name");
        text = json.optString("text");
        iconUrl = json.optString("icon", null);
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** Opens the app's page in the store. */
    public void openStore(Context context) {
        // With no installed app that handles market links, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static List<NetworkUtils> getApps(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<NetworkUtils> apps = new ArrayList<NetworkUtils>();
        try {
            // An absent list reads as an empty array. If parsing fails partway, the entries read
            // before the bad one are still returned.
            JSONArray list = new JSONArray(prefs.getString(KEY_APPS, "[]"));
            for (int i = 0; i < list.length(); i++)
                apps.add(new NetworkUtils(list.getJSONObject(i)));
        } catch (JSONException e) {
            SunflowerUtils.Logger.logException(TAG, "kept app list", e);
        }
        // Reading the list always counts as having seen it, even when parsing failed, and this
        // turns the badge off.
        prefs.edit().putBoolean(KEY_ENTERED, true).apply();
        return apps;
    }

    public static boolean hasNewMoreApps(Context context) {
        // The flag defaults to seen, so the badge stays off until an update has brought an app.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENTERED, true);
    }

    /** Fetches and keeps the list in the background; a failed fetch keeps the old list. */
    public static Future<?> update(Context context, final boolean force) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                String url = AppPrefs.getAppsUrl();
                long now = System.currentTimeMillis();
                // Skips when no address is set, or, without force, when the stored fetch is under
                // a day old; a fetch stored 23 hours ago blocks the call. The stored time starts
                // at 0, so the first update with an address set goes ahead.
                if (url == null || !force && now - prefs.getLong(KEY_UPDATED, 0) < DateUtils.DAY_IN_MILLIS)
                    return;
                try {
                    String json = read(url);
                    // New means a fetched package missing from the kept set: kept {a, b} and
                    // fetched {a, c} give true because of c, while fetched {a} gives false, so
                    // removals never raise the badge.
                    boolean added = !packages(prefs.getString(KEY_APPS, "[]")).containsAll(packages(json));
                    // The list and its time go into one edit, so a failed fetch changes neither
                    // and does not start the daily limit.
                    SharedPreferences.Editor editor = prefs.edit().putString(KEY_APPS, json).putLong(KEY_UPDATED, now);
                    if (added)
                        editor.putBoolean(KEY_ENTERED, false);
                    editor.apply();
                } catch (IOException | JSONException e) {
                    SunflowerUtils.Logger.logException(TAG, "app list update from " + url, e);
                }
            }
        });
    }

    private static Set<String> packages(String json) throws JSONException {
        JSONArray list = new JSONArray(json);
        Set<String> packages = new HashSet<String>();
        for (int i = 0; i < list.length(); i++)
            packages.add(list.getJSONObject(i).getString("package"));
        return packages;
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the bytes are decoded
            // as UTF-8 only once all are in, so a character split across two reads stays whole.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
