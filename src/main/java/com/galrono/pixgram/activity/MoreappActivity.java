/*
 * Shows a list of other apps followed by native ads on the "more apps" screen. loadApps shows a
 * progress bar, arms an 8-second timeout and asks the MOREAPP native ad provider to load. The ad
 * callback and the timeout run the same runnable, and its executed flag lets showContent run only
 * once, whichever comes first. showContent fills MoreappAdapter with app items and then ad items,
 * and swaps the progress bar for the list. onStart asks NetworkUtils to update on each start, and
 * onDestroy cancels any pending timeout.
 */
package com.galrono.pixgram.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAd;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.service.apps.NetworkUtils;
import com.galrono.pixgram.service.ad.AdLoadListener;
import com.galrono.pixgram.service.ad.AdapterItem;
import com.galrono.pixgram.service.ad.AppItem;
import com.galrono.pixgram.service.ad.NativeAdItem;
import com.galrono.pixgram.service.ad.NativeAdProvider;
import com.galrono.pixgram.service.ad.ServerType;
import com.galrono.sunflower.SunflowerUtils;

import java.util.ArrayList;
import java.util.List;

public class MoreappActivity extends BaseActivity{
    static final String TAG = MoreappActivity.class.getSimpleName();
    
    private ProgressBar progressBar;
    private ListView listView;
    private MoreappAdapter adapter;
    private Handler handler;
    /**
     * Fallback delay: if ads have not loaded within 8000 ms, the list is shown anyway with
     * whatever is available.
     */
    private final long timeoutMillis = 8000L;
    private Runnable timeoutRunnable = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.moreapp_activity);
        setTitle(R.string.setting_more_app_title);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        loadApps();
    }

    @Override
    protected boolean shouldShowBack() {
        return false;
    }

    private void loadApps() {
        progressBar = (ProgressBar)findViewById(R.id.progress_loading);
        listView = (ListView)findViewById(R.id.listview_moreapp);
        adapter = new MoreappAdapter();
        listView.setAdapter(adapter);
        
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        
        if(handler == null) {
            // Bound to the main looper, so the delayed timeout runs on the UI thread where the
            // views are touched.
            handler = new Handler(Looper.getMainLooper());
        }
        //prepare timeout
        if(timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);
        
        // The ad callback below calls run directly while the delayed post may still fire later, or
        // the other way round. The executed flag turns the second call into a no-op, so items are
        // never added twice.
        timeoutRunnable = new Runnable() {
            private boolean executed = false;
            public void run() {
                if(!executed){
                    executed = true;
                    MoreappActivity.this.showContent();
                }
            }
        };
        handler.postDelayed(timeoutRunnable, timeoutMillis);
        // Resolves the same provider that showContent reads ads from afterwards.
        NativeAdProvider nap = PGApp.getAdManager().getNativeAdProvider(ServerType.Kind.MOREAPP);
        nap.load(false, new AdLoadListener() {
                
            @Override
            public void onLoaded(String errorMessage) {
                SunflowerUtils.Logger.log(TAG, "moreapp ad loaded");
                // The error message is ignored, so a failed load also shows the content at once
                // instead of waiting for the timeout.
                timeoutRunnable.run();
            }
        });
    }
    
    private void showContent(){
        //now, show data
        if(!isFinishing()) {
            //ad
            List<NativeAd> nativeAdList = PGApp.getAdManager().getNativeAdProvider(ServerType.Kind.MOREAPP).getAds(6, true, false);
            //other apps
            List<NetworkUtils> appList = NetworkUtils.getApps(this);
            // App rows are added before ad rows, so the ads always follow the apps in the list.
            for(NetworkUtils app:appList){
                adapter.addItem(new AppItem(app));
            }
            for(NativeAd nativeAd:nativeAdList) {
                adapter.addItem(new NativeAdItem(nativeAd));
            }
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }    
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	NetworkUtils.update(this, false);
    }
    
    @Override
    protected void onDestroy(){
        // Stops a pending timeout from calling showContent after the activity is gone.
        if(timeoutRunnable != null)
            handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Holds a mixed list of app and ad items, and each item builds its own row view from the
     * convertView passed in. Item ids are just positions.
     */
    private class MoreappAdapter extends BaseAdapter {
        List<AdapterItem> items = new ArrayList<AdapterItem>();
        public MoreappAdapter(){
            
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public void addItem(AdapterItem item){
            items.add(item);
        }
        
        @Override
        public int getCount() { return items.size(); }
        
        public AdapterItem getItemAt(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).getView(MoreappActivity.this, convertView, parent, true);
        }
    }
}
