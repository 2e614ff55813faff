package com.galrono.pixgram.service;

import android.net.Uri;

import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.task.TaskCallback;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The Instagram sign-in (the login page's redirect and its token) and the requests for the user
 * and the user's photos, at the Instagram URL setting.
 */
public class InstagramHelper {
    /** The redirect_uri that InstagramLoginActivity's login page names. */
    static final String REDIRECT_URL = "http://redirect.example/";
    private static String pendingToken;

    public static class User {
        private final String username;

        public User(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    public static class LoginResult {
        public final User user;

        LoginResult(User user) {
            this.user = user;
        }
    }

    /** Whether the url is the login's redirect carrying an access token, which completeLogin keeps. */
    public static boolean isRedirectUrl(String url) {
        int start = url.indexOf("access_token=");
        if (!url.startsWith(REDIRECT_URL) || start < 0)
            return false;
        pendingToken = url.substring(start + "access_token=".length()).split("&")[0];
        return true;
    }

    /** Keeps the redirect's token and the user it signs in. */
    public static void completeLogin(TaskCallback<LoginResult> callback) {
        final String token = pendingToken;
        TaskCallback.run(callback, new Callable<LoginResult>() {
            @Override
            public LoginResult call() throws Exception {
                AppPrefs.setInstagramToken(token);
                String name = FacebookHelper.getJson(apiUrl("users/self/")).getJSONObject("data").getString("username");
                AppPrefs.setInstagramName(name);
                return new LoginResult(new User(name));
            }
        });
    }

    public static boolean isLoggedIn() {
        return AppPrefs.isInstagramLoggedIn() && AppPrefs.getInstagramName().length() > 0;
    }

    public static User getUser() {
        return new User(AppPrefs.getInstagramName());
    }

    public static void fetchPhotos(TaskCallback<ArrayList<Photo>> callback) {
        TaskCallback.run(callback, new Callable<ArrayList<Photo>>() {
            @Override
            public ArrayList<Photo> call() throws Exception {
                JSONArray data = FacebookHelper.getJson(apiUrl("users/self/media/recent/")).getJSONArray("data");
                ArrayList<Photo> photos = new ArrayList<Photo>();
                for (int i = 0; i < data.length(); i++)
                    photos.add(new Photo(data.getJSONObject(i).getJSONObject("images")
                            .getJSONObject("standard_resolution").getString("url")));
                return photos;
            }
        });
    }

    private static String apiUrl(String path) {
        return AppPrefs.getInstagramUrl() + "/v1/" + path + "?access_token=" + Uri.encode(AppPrefs.getInstagramToken());
    }
}
