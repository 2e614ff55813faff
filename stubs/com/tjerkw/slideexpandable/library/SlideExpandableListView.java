package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the SlideExpandableListView library (not served by a registry): a ListView whose
 * rows open an action area when tapped, one row at a time. A row's action area is its view tagged
 * "expandable"; it is shown only while its row is the open one.
 */
public class SlideExpandableListView extends ListView {

    /** Told of a tap on a row: the tapped row and its position in the list. */
    public interface OnExpandableItemClickListener {
        void onExpandableItemClick(View titleView, View itemView, int position);
    }

    private OnExpandableItemClickListener expandableItemClickListener;
    int openPosition = -1;

    public SlideExpandableListView(Context context) {
        super(context);
    }

    public SlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpandableItemClickListener(OnExpandableItemClickListener listener) {
        expandableItemClickListener = listener;
    }

    /** Lets a tap on a row open its action area (and close the one open before). */
    public void enableExpandOnItemClick() {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View area = view.findViewWithTag("expandable");
                if (area != null) {
                    openPosition = openPosition == position ? -1 : position;
                    for (int i = 0; i < getChildCount(); i++)
                        showArea(getChildAt(i), getFirstVisiblePosition() + i);
                }
                if (expandableItemClickListener != null)
                    expandableItemClickListener.onExpandableItemClick(view, view, position);
            }
        });
    }

    void showArea(View row, int position) {
        View area = row.findViewWithTag("expandable");
        if (area != null)
            area.setVisibility(position == openPosition ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new BaseAdapter() {
            {
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }

            public int getCount() {
                return adapter.getCount();
            }

            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View row = adapter.getView(position, convertView, parent);
                showArea(row, position + getHeaderViewsCount());
                bindRow(row);
                return row;
            }
        });
    }

    /** Binds a row's own controls when the row is handed to the list. */
    void bindRow(View row) {
    }
}
