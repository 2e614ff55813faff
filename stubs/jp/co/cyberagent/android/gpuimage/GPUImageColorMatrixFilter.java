package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;

/**
 * Stand-in filter (see GPUImage): multiplies each pixel's red, green and blue by a 3x3 matrix,
 * given row by row; alpha stays.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {
    private final float[] m;

    public GPUImageColorMatrixFilter(float[] matrix) {
        m = matrix;
    }

    @Override
    public int filterColor(int argb) {
        int r = Color.red(argb), g = Color.green(argb), b = Color.blue(argb);
        return Color.argb(Color.alpha(argb), channel(0, r, g, b), channel(3, r, g, b), channel(6, r, g, b));
    }

    private int channel(int row, int r, int g, int b) {
        return Math.max(0, Math.min(255, Math.round(m[row] * r + m[row + 1] * g + m[row + 2] * b)));
    }
}
