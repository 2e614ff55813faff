package promo;

import androidx.recyclerview.widget.RecyclerView;

import items.ItemContext;

/** A row of a RecyclerView list: binds its holder, and follows the screen's pause, resume and end. */
public abstract class ListItem {
    protected final ItemContext itemContext;

    protected ListItem(ItemContext itemContext) {
        this.itemContext = itemContext;
    }

    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }
}
