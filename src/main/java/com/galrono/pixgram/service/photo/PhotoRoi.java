package com.galrono.pixgram.service.photo;

/**
 * A photo's region of interest: a rectangle in ratios of the source (left, top, width, height; a
 * ratio outside 0..1 leaves a border), the rotation that turns it in 90 degree steps, and the
 * aspect ratio (width / height) that it frames. It needs adjusting until the source size is known.
 */
public class PhotoRoi {
    private float leftRatio, topRatio, widthRatio = 1, heightRatio = 1;
    private int rotation;
    private final float aspectRatio;
    private int sourceWidth, sourceHeight;

    public PhotoRoi(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** The whole source inside the frame, centred, with borders on the short sides. */
    public static PhotoRoi fitCenter(PhotoRoi roi) {
        return roi.fit(false);
    }

    /** The largest centred part of the source that fills the frame. */
    public static PhotoRoi centerCrop(PhotoRoi roi) {
        return roi.fit(true);
    }

    private PhotoRoi fit(boolean crop) {
        float sourceAspect = (float) sourceWidth / sourceHeight;
        float w = 1, h = 1;
        if ((sourceAspect > aspectRatio) == crop)
            w = aspectRatio / sourceAspect;
        else
            h = sourceAspect / aspectRatio;
        set((1 - w) / 2, (1 - h) / 2, w, h, rotation);
        return this;
    }

    void set(float left, float top, float width, float height, int rotation) {
        leftRatio = left;
        topRatio = top;
        widthRatio = width;
        heightRatio = height;
        this.rotation = (rotation % 360 + 360) % 360;
    }

    public boolean needsAdjust() {
        return sourceWidth <= 0 || sourceHeight <= 0;
    }

    public void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    public float getLeftRatio() {
        return leftRatio;
    }

    public float getTopRatio() {
        return topRatio;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    public float getHeightRatio() {
        return heightRatio;
    }

    public int getRotation() {
        return rotation;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
}
