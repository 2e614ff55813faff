/*
 * Checks the colour picker. open starts it with a colour in the "color" extra and lays its grid
 * out at a fixed size so the cells exist as children; checkedCount counts the cells whose select
 * mark is visible. One test taps a cell and reads the returned colour, and the other passes a
 * colour not in the palette and closes.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.galrono.pixgram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    private ColorPickerActivity open(int color) {
        Intent intent = new Intent().putExtra("color", color);
        ActivityController<ColorPickerActivity> controller =
                Robolectric.buildActivity(ColorPickerActivity.class, intent).setup();
        ColorPickerActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.color_grid);
        // GridView adds cell views only when it is laid out. Without this measure and layout,
        // getChildCount would be 0 and every count would be 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        return activity;
    }

    /**
     * Only laid-out cells are counted, so a mark on a cell below the 2000-pixel height would not
     * be seen.
     */
    private int checkedCount(GridView grid) {
        int checked = 0;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.select).getVisibility() == View.VISIBLE)
                checked++;
        return checked;
    }

    @Test
    public void tapReturnsTheTappedColourAndMarksTheGivenOne() {
        ColorPickerActivity activity = open(Color.parseColor("#F44336"));
        GridView grid = activity.findViewById(R.id.color_grid);
        assertEquals(1, checkedCount(grid));
        // The given colour #F44336 must be the one marked, at grid index 3.
        assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.select).getVisibility());

        // The tap goes to the inner color_item view; the result checks below show the picker
        // reacts to that view.
        grid.getChildAt(1).findViewById(R.id.color_item).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Cell 1 holds white, and it comes back under the same "color" extra the picker was
        // started with.
        assertEquals(Color.WHITE, shadowOf(activity).getResultIntent().getIntExtra("color", 0));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void colourNotInTheListMarksNothingAndCloseCancels() {
        // rgb(1, 2, 3) is not in the palette, so no cell may be marked.
        ColorPickerActivity activity = open(Color.rgb(1, 2, 3));
        assertEquals(0, checkedCount((GridView) activity.findViewById(R.id.color_grid)));

        activity.findViewById(R.id.close).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Closing sets RESULT_CANCELED with no result intent at all.
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(true, activity.isFinishing());
    }

    /**
     * Returns the ShadowActivity whose getResultCode and getResultIntent the tests read.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }
}
