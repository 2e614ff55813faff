/*
 * Builds a list of apps from NetworkUtils.getApps and native ads from the MOREAPP ad manager, each
 * group under its own header row. onCreate runs setupView, which finds the views, creates a
 * main-thread handler and a one-shot runnable, then starts loading. Loading posts that runnable
 * with a 16 second delay and also asks the ad manager to load, with the load callback running the
 * same runnable. Whichever fires first calls reloadItems to fill the list, and the second call
 * does nothing. The lifecycle methods forward pause, resume and release to every list item, and
 * onDestroy cancels the pending timeout.
 */
package com.galrono.pixgram.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrono.pixgram.R;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.ad.AdLoadListener;
import com.galrono.pixgram.service.ad.ServerType;
import com.galrono.pixgram.service.apps.NetworkUtils;
import com.galrono.sunflower.SunflowerUtils;

import items.ItemContext;
import items.ItemContextFactory;

import java.util.ArrayList;
import java.util.List;

import promo.AdManager;
import promo.ListItem;
import promo.MoreAppItem;
import promo.MoreAppViewHolder;

public class MoreAppActivityV2 extends BaseActivity {
    static final String TAG = MoreAppActivityV2.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View backButton;

    private ItemAdapter adapter;
    /**
     * 16 * 1000 = 16000 ms, so the list is filled after 16 seconds even if the ad callback never
     * comes.
     */
    private final long timeoutMillis = 16 * 1000;

    private Handler handler;
    /**
     * Stays null until setupListeners runs; registerAdListener calls run() on it, so
     * setupListeners must come before startLoading.
     */
    private Runnable timeoutRunnable = null;

    /**
     * Adds nothing and returns false when the ad manager has no ads. Otherwise it adds one header
     * followed by one AdItem per ad, in list order.
     */
    private boolean addAdmobItems(ItemAdapter adapter) {
        List<NativeAd> admobNativeAds = PGApp.getInstance().getAdManager(ServerType.Kind.MOREAPP).getNativeAds(true);
        if(admobNativeAds == null || admobNativeAds.isEmpty())
            return false;

        SunflowerUtils.Logger.log(TAG, "moreapp nativeAd, displayAdmobNativeAds : " + admobNativeAds.size());

        ItemContext itemContext = ItemContextFactory.with(this);
        String text = getString(R.string.native_ads_header);
        adapter.addItem(new HeaderItem(text, itemContext));
        for(NativeAd nativeAd: admobNativeAds) {
            adapter.addItem(new AdItem(nativeAd, itemContext));
        }

        return true;
    }

    /**
     * Same pattern as addAdmobItems: nothing is added when the app list is null or empty, else a
     * header and one MoreAppItem per app.
     */
    private boolean addMoreAppItems(ItemAdapter adapter) {
        ItemContext itemContext = ItemContextFactory.with(this);

        List<NetworkUtils> apps = NetworkUtils.getApps(getActivity());
        if(apps == null || apps.isEmpty())
            return false;

        String text = getString(R.string.more_apps_header);
        adapter.addItem(new HeaderItem(text, itemContext));
        for(NetworkUtils app: apps) {
            adapter.addItem(new MoreAppItem(app, itemContext));
        }

        return true;
    }

    /**
     * Rebuilds the list from scratch, with apps before ads. For example, 2 apps and 3 ads give 7
     * rows: header, 2 apps, header, 3 ads. With neither source giving anything, the count is 0 and
     * both the spinner and the list end hidden.
     */
    private void reloadItems() {
        if (isClosing())
            return;

        // Clearing first means a second call would not duplicate rows.
        adapter.clearItems();

        addMoreAppItems(adapter);
        addAdmobItems(adapter);

        if (adapter.getItemCount() > 0) {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

        }
    }

    /**
     * Order matters: findViews sets backButton and recyclerView used by the next two steps, and
     * setupListeners creates the handler and runnable that startLoading posts.
     */
    private void setupView() {
        findViews();
        setupListeners();
        startLoading();
    }

    private void registerAdListener() {

        // The callback reuses the timeout runnable, so a callback after the timeout has already
        // filled the list is a no-op.
        PGApp.getInstance().getAdManager(ServerType.Kind.MOREAPP).load(3, new AdLoadListener() {
            @Override
            public void onLoaded(String msg) {
                SunflowerUtils.Logger.log(TAG, "moreapp nativeAd onLoaded, msg : " + msg);
                timeoutRunnable.run();
            }
        });
    }

    private void setupListeners() {
        if (handler == null) {
            // Bound to the main looper so the delayed runnable, and with it reloadItems, runs on
            // the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }

        if (timeoutRunnable != null) {
            // Cancels a runnable posted earlier before it is replaced, so an older instance cannot
            // fire later.
            handler.removeCallbacks(timeoutRunnable);
        }

        // Fills the list once, whichever comes first: the ad load callback or the timeout
        timeoutRunnable = new Runnable() {
            // Belongs to this runnable instance only; a newly created runnable starts again at
            // false.
            private boolean started = false;

            @Override
            public void run() {
                if(started)
                    return;

                started = true;
                reloadItems();
            }
        };
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void startLoading() {
        // The adapter starts empty and is attached at once; rows appear only when reloadItems adds
        // them and notifies.
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);

        // Posted before the ad request so the timeout is already pending if the callback never
        // arrives.
        handler.postDelayed(timeoutRunnable, timeoutMillis);

        registerAdListener();
    }

    private void findViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        backButton = findViewById(R.id.back_button);

        // Spinner shown and list hidden until reloadItems decides which to show.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    private Activity getActivity() {
        return this;
    }

    @Override
    protected boolean isAdEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);
        setupView();
    }

    @Override
    protected void onDestroy() {
        // A non-null runnable implies a handler, since setupListeners creates the handler first.
        // Removing it keeps reloadItems from running after destruction.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        if (adapter != null) {
            // Releasing lets each AdItem hand its ad back to the ad manager. Nulling the adapter
            // makes later onPause or onResume calls skip item forwarding.
            adapter.releaseItems();
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adapter != null) {
            adapter.pauseItems();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adapter != null) {
            adapter.resumeItems();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen.
        NetworkUtils.update(MoreAppActivityV2.this, false);
    }

    @Override
    protected String getScreenName() {
        return "MoreApp";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Holds the rows as ListItem objects and leaves binding to each item, choosing the holder
     * class from the item's type.
     */
    private class ItemAdapter extends RecyclerView.Adapter {
        List<ListItem> items = new ArrayList<>();

        public void releaseItems() {
            if (items == null || items.isEmpty())
                return;

            for (ListItem item : items) {
                item.release();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Headers map to 0, apps to 1 and ads to 3; any other ListItem subclass falls back to
            // 1 and gets an app holder.
            ListItem listItem = items.get(position);
            if (listItem instanceof HeaderItem) {
                return 0;
            } else if (listItem instanceof MoreAppItem) {
                return 1;
            } else if(listItem instanceof AdItem) {
                return 3;
            }
            return 1;
        }

        public void pauseItems() {
            if (items == null || items.isEmpty())
                return;

            for (ListItem item : items) {
                item.pause();
            }
        }

        public void resumeItems() {
            if (items == null || items.isEmpty())
                return;

            for (ListItem item : items) {
                item.resume();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem listItem = items.get(position);
            // The item itself fills the holder, so adapter code needs no per-type binding.
            listItem.bind(holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0: {
                    // Inflated with attachToRoot false because RecyclerView attaches item views
                    // itself.
                    View view = HeaderItem.inflate(parent);
                    holder = new TitleViewHolder(view);
                    break;
                }
                case 1: {
                    View view = MoreAppItem.inflate(parent);
                    holder = new MoreAppViewHolder(view);
                    break;
                }
                case 2: {
                    View view = MoreAppItem.inflate(parent);
                    holder = new MoreAppViewHolder(view);
                    break;
                }
                case 3: {
                    View view = AdItem.inflate(parent);
                    holder = new AdViewHolder(view);
                    break;
                }
            }

            return holder;
        }

        public void addItem(ListItem item) {
            items.add(item);
        }

        public void clearItems() {
            items.clear();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id, so an id changes whenever rows before it are
            // added or removed.
            return position;
        }
    }

    private static class HeaderItem extends ListItem {
        private String text;

        public HeaderItem(String theText, ItemContext itemContext) {
            super(itemContext);

            text = theText;
        }

        public static View inflate(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_app_header, parent, false);
        }

        @Override
        public void bind(RecyclerView.ViewHolder holder, int position) {
            // A holder of another type is left unchanged rather than cast.
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).bindText(text);
            }
        }
    }

    private static class AdItem extends ListItem {
        private NativeAd nativeAd;

        AdItem(NativeAd nativeAd, ItemContext itemContext) {
            super(itemContext);
            this.nativeAd = nativeAd;
        }

        public static View inflate(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_app_native_ad, parent, false);
        }

        @Override
        public void release() {
            // Hands the ad back to the MOREAPP ad manager, skipped when getAdManager returns null.
            AdManager adLoader = PGApp.getInstance().getAdManager(ServerType.Kind.MOREAPP);
            if(adLoader != null) {
                adLoader.releaseAd(nativeAd);
            }
        }

        @Override
        public void pause() {

        }

        @Override
        public void bind(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AdViewHolder) {
                ((AdViewHolder) holder).bind(nativeAd);
            }
        }

        @Override
        public void resume() {

        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        private NativeAdView adView;

        AdViewHolder(View container) {
            super(container);
            // Each asset view is registered with the NativeAdView so the SDK knows which child
            // shows which part of the ad.
            adView = (NativeAdView) container.findViewById(R.id.native_ad_view);
            adView.setMediaView((MediaView) container.findViewById(R.id.ad_media));
            adView.setHeadlineView(container.findViewById(R.id.ad_headline));
            adView.setBodyView(container.findViewById(R.id.ad_body));
            adView.setCallToActionView(container.findViewById(R.id.ad_call_to_action));
            adView.setIconView(container.findViewById(R.id.ad_icon));
            adView.setPriceView(container.findViewById(R.id.ad_price));
            adView.setStarRatingView(container.findViewById(R.id.ad_stars));
            adView.setStoreView(container.findViewById(R.id.ad_store));
            adView.setAdvertiserView(container.findViewById(R.id.ad_advertiser));
        }

        void bind(NativeAd nativeAd) {
            // A missing ad leaves the recycled views as they were.
            if (adView == null || nativeAd == null) {
                return;
            }

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            NativeAd.Image icon = nativeAd.getIcon();

            if (icon == null) {
                // Optional assets that are null are made INVISIBLE rather than GONE, so the row
                // keeps its layout size whether or not each asset is present.
                adView.getIconView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Called after the asset views are filled, so they already show this ad's content when
            // it is attached to the view.
            adView.setNativeAd(nativeAd);
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            // The title view is looked up once per holder and reused on every bind.
            titleView = (TextView) view.findViewById(R.id.header_title);
        }

        public void bindText(String text) {
            titleView.setText(text);
        }
    }
}
