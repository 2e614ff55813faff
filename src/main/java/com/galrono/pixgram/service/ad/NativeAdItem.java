/*
 * Builds one list row for a Facebook native ad, using the same row binding as the more-apps rows.
 */
package com.galrono.pixgram.service.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;
import com.galrono.pixgram.R;

/** A row for one Facebook native ad: its title and text. */
public class NativeAdItem extends AdapterItem {
    private final NativeAd nativeAd;

    public NativeAdItem(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent, boolean clickable) {
        // The row may be recycled from an app item, so its icon and tap listener are both cleared
        // below; an ad row shows no icon and ignores taps.
        View row = bindRow(context, convertView, parent, nativeAd.getAdTitle(), nativeAd.getAdBody());
        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(null);
        row.setOnClickListener(null);
        return row;
    }
}
