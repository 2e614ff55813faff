/*
 * Shows one app of the more-apps list as a RecyclerView row. inflate builds the row view that a
 * MoreAppViewHolder wraps. bind fills that holder from the NetworkUtils entry and makes a tap pass
 * the screen's activity to openStore.
 */
package promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.service.apps.NetworkUtils;

import items.ItemContext;

/** A row for one app of the more-apps list; a tap opens the app's store page. */
public class MoreAppItem extends ListItem {
    private final NetworkUtils app;

    public MoreAppItem(NetworkUtils app, ItemContext itemContext) {
        super(itemContext);
        this.app = app;
    }

    public static View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_app, parent, false);
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        // The adapter must create this row's holder as a MoreAppViewHolder, or the cast throws
        // ClassCastException.
        MoreAppViewHolder row = (MoreAppViewHolder) holder;
        row.name.setText(app.getName());
        row.text.setText(app.getText());
        PGApp.displayImage(app.getIconUrl(), row.icon);
        // The listener is set again on every bind, so a recycled row opens the app it now shows
        // rather than the one it showed before.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.openStore(itemContext.getActivity());
            }
        });
    }
}
