package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Session (sign-in cannot be had here). The login UI is not
 * rebuilt: opening with the UI allowed signs in at once with a new token, which the session keeps
 * in the app's "facebook_session" preferences; without the UI only a kept token opens.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final SharedPreferences cache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    /** Opens with the kept token, or signs in with the given permissions when the UI is allowed. */
    public void open(boolean allowLoginUI, List<String> permissions) {
        if (getAccessToken().length() == 0) {
            if (!allowLoginUI)
                return;
            cache.edit().putString("token", UUID.randomUUID().toString())
                    .putString("permissions", TextUtils.join(",", permissions)).apply();
        }
        setState(SessionState.OPENED);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return cache.getString("token", "");
    }

    public List<String> getPermissions() {
        return Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ","));
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().apply();
        setState(SessionState.CLOSED);
    }

    /** No login screen is started by the stand-in, so no activity result is the session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
            callback.call(this, newState, null);
    }
}
