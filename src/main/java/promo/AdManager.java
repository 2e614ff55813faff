package promo;

import com.galrono.pixgram.service.ad.AdLoadListener;
import com.galrono.pixgram.service.ad.NativeAdProvider;
import com.galrono.pixgram.service.ad.ServerType;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Ads of the app: the AdMob native ads that load fetches and getNativeAds hands out, and the
 * Facebook native ad provider of each placement.
 */
public class AdManager {
    private final List<NativeAd> nativeAds = new ArrayList<NativeAd>();
    private final Map<ServerType.Kind, NativeAdProvider> providers =
            new EnumMap<ServerType.Kind, NativeAdProvider>(ServerType.Kind.class);

    public NativeAdProvider getNativeAdProvider(ServerType.Kind kind) {
        NativeAdProvider provider = providers.get(kind);
        if (provider == null)
            providers.put(kind, provider = new NativeAdProvider());
        return provider;
    }

    /** Loads up to count more AdMob native ads. */
    public void load(int count, final AdLoadListener listener) {
        NativeAd.load(count, new NativeAd.LoadListener() {
            @Override
            public void onLoaded(List<NativeAd> ads, String errorMessage) {
                nativeAds.addAll(ads);
                listener.onLoaded(errorMessage);
            }
        });
    }

    /** The loaded ads; with remove they are taken out, so no other list shows them. */
    public List<NativeAd> getNativeAds(boolean remove) {
        List<NativeAd> ads = new ArrayList<NativeAd>(nativeAds);
        if (remove)
            nativeAds.clear();
        return ads;
    }

    /** Lets go of an ad that a list no longer shows. */
    public void releaseAd(NativeAd ad) {
        nativeAds.remove(ad);
    }
}
