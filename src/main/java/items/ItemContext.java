package items;

import android.app.Activity;

/** What the rows of a list need from the screen that shows them. */
public class ItemContext {
    private final Activity activity;

    ItemContext(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
