package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the SlideExpandableListView library's action list (not served by a registry): the
 * buttons with the given ids in each row report their taps, with the row's position in the list.
 */
public class ActionSlideExpandableListView extends SlideExpandableListView {

    /** Told of a tap on one of a row's action buttons. */
    public interface OnActionClickListener {
        void onClick(View listView, View buttonView, int position);
    }

    private OnActionClickListener actionListener;
    private int[] buttonIds = new int[0];

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
        this.actionListener = listener;
        this.buttonIds = buttonIds;
    }

    @Override
    void bindRow(View row) {
        for (int id : buttonIds) {
            View button = row.findViewById(id);
            if (button != null)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null)
                            actionListener.onClick(ActionSlideExpandableListView.this, v, getPositionForView(v));
                    }
                });
        }
    }
}
