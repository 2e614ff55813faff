package com.galrono.pixgram.service.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrono.pixgram.R;

/** A row of the more-apps list: an app or a native ad. */
public abstract class AdapterItem {

    /** The row's view; a clickable row opens what it shows when tapped. */
    public abstract View getView(Context context, View convertView, ViewGroup parent, boolean clickable);

    /** A row (icon, name, text) with the given texts, reusing convertView when there is one. */
    static View bindRow(Context context, View convertView, ViewGroup parent, String name, String text) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_more_app, parent, false);
        ((TextView) row.findViewById(R.id.app_name)).setText(name);
        ((TextView) row.findViewById(R.id.app_text)).setText(text);
        return row;
    }
}
