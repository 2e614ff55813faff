package com.galrono.pixgram.service.ad;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

/** The Facebook native ads of one placement: load fetches a batch, getAds hands them out. */
public class NativeAdProvider {
    static final int BATCH = 6;
    private final List<NativeAd> ads = new ArrayList<NativeAd>();

    /** Loads a batch, unless ads are still at hand and force is false. */
    public void load(boolean force, final AdLoadListener listener) {
        if (!force && !ads.isEmpty()) {
            if (listener != null)
                listener.onLoaded(null);
            return;
        }
        NativeAd.load(BATCH, new NativeAd.LoadListener() {
            @Override
            public void onLoaded(List<NativeAd> loaded, String errorMessage) {
                ads.addAll(loaded);
                if (listener != null)
                    listener.onLoaded(errorMessage);
            }
        });
    }

    /**
     * Up to max of the loaded ads. With remove they are taken out, so no other list shows them;
     * with reload a new batch is asked for once none are left.
     */
    public List<NativeAd> getAds(int max, boolean remove, boolean reload) {
        List<NativeAd> result = new ArrayList<NativeAd>(ads.subList(0, Math.min(max, ads.size())));
        if (remove)
            ads.removeAll(result);
        if (reload && ads.isEmpty())
            load(true, null);
        return result;
    }
}
