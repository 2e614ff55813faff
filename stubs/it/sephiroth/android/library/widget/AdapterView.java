package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the HListView library's AdapterView (it.sephiroth.android.library.widget, not
 * served by a registry): a view whose items come from an Adapter, and the listener told when one
 * is clicked. Only the members that the app calls.
 */
public abstract class AdapterView<T extends Adapter> extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract Object getItemAtPosition(int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Tells the listener that the item at position was clicked; false when there is none. */
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null)
            return false;
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
