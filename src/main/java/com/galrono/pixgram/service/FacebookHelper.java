package com.galrono.pixgram.service;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.sunflower.SunflowerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The Facebook sign-in session and the Graph requests for the user, the albums and their photos,
 * at the Graph URL setting.
 */
public class FacebookHelper {
    private static final String TAG = FacebookHelper.class.getSimpleName();
    static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_photos");

    public interface StatusCallback {
        void onStatusChanged(Session session, SessionState state, Exception exception);
    }

    public interface SessionListener {
        void onSessionStateChanged(Session session, SessionState state, Exception exception);
    }

    public interface UserCallback {
        void onUser(GraphUser user);
    }

    private static StatusCallback statusCallback;
    private static final List<SessionListener> listeners = new ArrayList<SessionListener>();

    public static void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    public static void registerSessionListener(SessionListener listener) {
        listeners.add(listener);
    }

    /** Whether a token is kept from an earlier sign-in. */
    public static boolean hasSession(Context context) {
        return new Session(context).getAccessToken().length() > 0;
    }

    public static boolean isLoggedIn(Context context) {
        return hasSession(context);
    }

    /**
     * Returns true when the session is open already; otherwise opens it, and the callbacks hear
     * whether it opened.
     */
    public static boolean openSession(Activity activity, boolean allowUi) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
            return true;
        session = new Session(activity);
        Session.setActiveSession(session);
        session.addCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (statusCallback != null)
                    statusCallback.onStatusChanged(session, state, exception);
                for (SessionListener listener : new ArrayList<SessionListener>(listeners))
                    listener.onSessionStateChanged(session, state, exception);
            }
        });
        session.open(allowUi, PERMISSIONS);
        return false;
    }

    public static boolean hasPermissions(Session session) {
        return session.getPermissions().containsAll(PERMISSIONS);
    }

    public static boolean isSessionValid(Session session) {
        return session != null && session.isOpened() && hasPermissions(session);
    }

    public static void logout() {
        Session session = Session.getActiveSession();
        if (session == null)
            session = new Session(PGApp.getInstance());
        session.closeAndClearTokenInformation();
    }

    /** Hands the signed-in user to the callback; a failed request is logged and hands nothing. */
    public static void requestUser(final UserCallback callback) {
        TaskCallback.run(new TaskCallback<String>() {
            @Override
            public void onStart() {}

            @Override
            public void onProgress(Long... values) {}

            @Override
            public void onComplete(final String name, String errorMessage) {
                if (name == null) {
                    SunflowerUtils.Logger.logError(TAG, errorMessage);
                    return;
                }
                callback.onUser(new GraphUser() {
                    @Override
                    public String getName() {
                        return name;
                    }
                });
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getJson(graphUrl("me")).getString("name");
            }
        });
    }

    public static void fetchAlbums(TaskCallback<ArrayList<Album>> callback) {
        TaskCallback.run(callback, new Callable<ArrayList<Album>>() {
            @Override
            public ArrayList<Album> call() throws Exception {
                JSONArray data = getJson(graphUrl("me/albums")).getJSONArray("data");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                ArrayList<Album> albums = new ArrayList<Album>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject a = data.getJSONObject(i);
                    String cover = a.optJSONObject("picture") == null ? ""
                            : a.getJSONObject("picture").getJSONObject("data").getString("url");
                    albums.add(new FacebookAlbum(a.getString("name"), a.getString("id"), cover, a.getInt("count"),
                            format.parse(a.getString("created_time")), format.parse(a.getString("updated_time"))));
                }
                return albums;
            }
        });
    }

    public static void fetchPhotos(final String albumId, TaskCallback<ArrayList<Photo>> callback) {
        TaskCallback.run(callback, new Callable<ArrayList<Photo>>() {
            @Override
            public ArrayList<Photo> call() throws Exception {
                JSONArray data = getJson(graphUrl(Uri.encode(albumId) + "/photos")).getJSONArray("data");
                ArrayList<Photo> photos = new ArrayList<Photo>();
                for (int i = 0; i < data.length(); i++)
                    photos.add(new Photo(data.getJSONObject(i).getString("source")));
                return photos;
            }
        });
    }

    private static String graphUrl(String path) {
        Session session = Session.getActiveSession();
        String token = session == null ? "" : session.getAccessToken();
        return AppPrefs.getGraphUrl() + "/" + path + "?access_token=" + Uri.encode(token);
    }

    /** GETs a JSON answer; an HTTP error throws with the answer's text. */
    static JSONObject getJson(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            Scanner scanner = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8");
            String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + body);
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }
}
