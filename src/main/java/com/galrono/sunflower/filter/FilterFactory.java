/*
 * Keeps a fixed list of named photo filters. getFilterInfos hands every caller the same shared
 * list, and createFilter turns one entry into a GPUImage colour matrix filter. It returns null
 * instead of a filter for the entry whose matrix is null.
 */
package com.galrono.sunflower.filter;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The photo filters: each has a name, an icon in the assets (filters/<name>.png) and a colour
 * matrix. The first, "Normal", is no filter.
 */
public class FilterFactory {

    /**
     * Pairs a display name with its colour matrix. The name also picks the icon file, so renaming
     * an entry means renaming its asset too.
     */
    public static class FilterInfo {
        private final String name;
        private final float[] matrix;

        FilterInfo(String name, float[] matrix) {
            this.name = name;
            this.matrix = matrix;
        }

        public String getName() {
            return name;
        }

        /**
         * Uses Locale.US so the path does not change with the device language. For example,
         * "Sepia" gives filters/sepia.png.
         */
        public String getIconPath() {
            return "filters/" + name.toLowerCase(Locale.US) + ".png";
        }
    }

    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw while set still works.
     * Callers get this very instance back from getFilterInfos.
     */
    private static final List<FilterInfo> FILTERS = Arrays.asList(
            new FilterInfo("Normal", null),
            new FilterInfo("Mono", new float[] { .299f, .587f, .114f, .299f, .587f, .114f, .299f, .587f, .114f }),
            new FilterInfo("Sepia", new float[] { .393f, .769f, .189f, .349f, .686f, .168f, .272f, .534f, .131f }),
            new FilterInfo("Warm", new float[] { 1.15f, 0, 0, 0, 1.05f, 0, 0, 0, .85f }),
            new FilterInfo("Cool", new float[] { .85f, 0, 0, 0, 1.05f, 0, 0, 0, 1.15f }),
            new FilterInfo("Vivid", new float[] { 1.4f, -.3f, -.1f, -.1f, 1.3f, -.2f, -.1f, -.3f, 1.4f }));

    public static List<FilterInfo> getFilterInfos(Context context) {
        return FILTERS;
    }

    /** The filter to apply, or null for "Normal". */
    public static GPUImageFilter createFilter(Context context, FilterInfo filterInfo) {
        // A null matrix marks the entry that leaves the image as it is, so callers must handle a
        // null return.
        return filterInfo.matrix == null ? null : new GPUImageColorMatrixFilter(filterInfo.matrix);
    }
}
