package items;

import android.app.Activity;

/** Makes the ItemContext of a screen. */
public class ItemContextFactory {
    public static ItemContext with(Activity activity) {
        return new ItemContext(activity);
    }
}
