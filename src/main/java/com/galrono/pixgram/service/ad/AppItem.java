/*
 * Builds one more-apps list row from a NetworkUtils entry: its name and text go to the shared row
 * binding, its icon is loaded from its URL, and a tap opens the entry's store page.
 */
package com.galrono.pixgram.service.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.service.apps.NetworkUtils;

/** A row for one app of the more-apps list; a tap opens the app's store page. */
public class AppItem extends AdapterItem {
    private final NetworkUtils app;

    public AppItem(NetworkUtils app) {
        this.app = app;
    }

    @Override
    public View getView(final Context context, View convertView, ViewGroup parent, boolean clickable) {
        View row = bindRow(context, convertView, parent, app.getName(), app.getText());
        PGApp.displayImage(app.getIconUrl(), (ImageView) row.findViewById(R.id.app_icon));
        // A row that is not clickable gets a null listener, so a recycled row drops any tap action
        // set for an earlier item.
        row.setOnClickListener(!clickable ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.openStore(context);
            }
        });
        return row;
    }
}
