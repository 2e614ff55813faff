/*
 * Checks that FilterFactory's first entry creates no filter, and that every entry has a unique
 * name and an icon present in assets. Every other entry must also change the sample colour
 * 0xff336699.
 */
package com.galrono.sunflower.filter;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FilterFactoryTest {

    @Test
    public void firstIsNoFilterOthersChangeColoursWithOwnNameAndIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<FilterFactory.FilterInfo> filters = FilterFactory.getFilterInfos(context);
        assertNull(FilterFactory.createFilter(context, filters.get(0)));
        Set<String> names = new HashSet<String>();
        for (FilterFactory.FilterInfo filter : filters) {
            // previews are kept by name
            assertTrue(names.add(filter.getName()));
            // Opening fails with an exception when the icon asset is missing, which fails the
            // test.
            context.getAssets().open(filter.getIconPath()).close();
            if (filter != filters.get(0))
                assertNotEquals(0xff336699, FilterFactory.createFilter(context, filter).filterColor(0xff336699));
        }
    }
}
