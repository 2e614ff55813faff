package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HListView library's horizontal list (it.sephiroth.android.library.widget, not
 * served by a registry): the header views, one view for each adapter item and the footer views in
 * a row that scrolls sideways, built again whenever the adapter's data changes. Positions count
 * the header views, as the list's callers expect. Only the members that the app calls.
 */
public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        row = new LinearLayout(context);
        scroller.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addHeaderView(View view) {
        headers.add(view);
        fillRow();
    }

    public void addFooterView(View view) {
        footers.add(view);
        fillRow();
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(observer);
        fillRow();
    }

    /** The adapter's item at a list position; null for a header or footer. */
    @Override
    public Object getItemAtPosition(int position) {
        int index = position - headers.size();
        return adapter != null && index >= 0 && index < adapter.getCount() ? adapter.getItem(index) : null;
    }

    private void fillRow() {
        row.removeAllViews();
        for (View header : headers)
            row.addView(header);
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final View item = adapter.getView(i, null, row);
            final int position = headers.size() + i;
            final long id = adapter.getItemId(i);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(item, position, id);
                }
            });
            row.addView(item);
        }
        for (View footer : footers)
            row.addView(footer);
    }
}
