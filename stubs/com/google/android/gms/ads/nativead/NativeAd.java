package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads native ad. No ad network can be reached here, so a load
 * never fills: it answers its listener on the main thread with no ads and an error.
 */
public abstract class NativeAd {

    public interface LoadListener {
        void onLoaded(List<NativeAd> ads, String errorMessage);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public static void load(int count, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(new ArrayList<NativeAd>(), "no fill: no ad network here");
            }
        });
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract String getPrice();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();
}
