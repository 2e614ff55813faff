package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Audience Network native ad. No ad network can be reached here, so a
 * load never fills: it answers its listener on the main thread with no ads and an error.
 */
public abstract class NativeAd {

    public interface LoadListener {
        void onLoaded(List<NativeAd> ads, String errorMessage);
    }

    public static void load(int count, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new ArrayList<NativeAd>(), "no fill: no ad network here");
            }
        });
    }

    public abstract String getAdTitle();

    public abstract String getAdBody();
}
