package com.galrono.pixgram;

import android.app.Application;
import android.widget.ImageView;

import java.util.EnumMap;
import java.util.Map;

import com.galrono.pixgram.service.ad.ServerType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import promo.AdManager;

/**
 * The application: sets up the image loader at start and hands out the app-wide services.
 */
public class PGApp extends Application {
    private static PGApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static PGApp getInstance() {
        return instance;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static void displayImage(String uri, ImageView imageView) {
        getImageLoader().displayImage(uri, imageView);
    }

    private final AdManager adManager = new AdManager();
    private final Map<ServerType.Kind, AdManager> placementAdManagers = new EnumMap<>(ServerType.Kind.class);

    /** The app's ad manager, which hands out each placement's Facebook native ad provider. */
    public static AdManager getAdManager() {
        return getInstance().adManager;
    }

    /** The ad manager of one placement, whose AdMob native ads are its own. */
    public AdManager getAdManager(ServerType.Kind placement) {
        AdManager manager = placementAdManagers.get(placement);
        if (manager == null)
            placementAdManagers.put(placement, manager = new AdManager());
        return manager;
    }
}
