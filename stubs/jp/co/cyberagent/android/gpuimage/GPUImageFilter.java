package jp.co.cyberagent.android.gpuimage;

/** Stand-in for GPUImage's base filter (see GPUImage): it leaves every colour as it is. */
public class GPUImageFilter {
    public int filterColor(int argb) {
        return argb;
    }
}
