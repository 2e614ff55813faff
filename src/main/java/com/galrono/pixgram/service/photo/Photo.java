package com.galrono.pixgram.service.photo;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galrono.pixgram.config.AppPrefs;

import uk.co.senab.photoview.PhotoView;

/**
 * One photo by its uri (a file, content or web address): its selection flag and the region of
 * interest that the slideshow shows of it.
 */
public class Photo implements java.io.Serializable {
    private final String uri;
    private boolean selected;
    private boolean selectionSynced;
    /** The nine values of the display matrix saved with the region of interest, kept with the project. */
    private float[] roiMatrix;
    private PhotoRoi roi;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /** The id of the album that loaded this photo. */
    String albumId;

    public Photo(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Whether the selected flag was set from PhotoManager's selection. */
    public boolean isSelectionSynced() {
        return selectionSynced;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
        selectionSynced = true;
    }

    /** The region of interest; until the source size is known it needs adjusting to the scale type. */
    public PhotoRoi getRoi() {
        if (roi == null)
            roi = new PhotoRoi(AppPrefs.getAspectRatio());
        return roi;
    }

    /** The display matrix saved with the region of interest, or null. */
    public Matrix getRoiMatrix() {
        if (roiMatrix == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.setValues(roiMatrix);
        return matrix;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /** Keeps a view's display matrix and the aspect ratio that the region of interest frames. */
    public void setRoi(Matrix matrix, float aspectRatio) {
        roiMatrix = new float[9];
        matrix.getValues(roiMatrix);
        roi = new PhotoRoi(aspectRatio);
    }

    /**
     * Takes the region of interest from the view that shows this photo: the largest frame of the
     * aspect ratio centred in the view, mapped back onto the source, and the view's rotation.
     */
    public void updateFrom(PhotoView view) {
        scaleType = view.getScaleType();
        Drawable drawable = view.getDrawable();
        if (drawable == null)
            return;
        Matrix display = view.getDisplayMatrix();
        float[] v = new float[9];
        display.getValues(v);
        int rotation = Math.round((float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));

        float aspect = getRoi().getAspectRatio();
        float w = view.getWidth(), h = view.getHeight();
        float frameW = Math.min(w, h * aspect), frameH = frameW / aspect;
        RectF frame = new RectF((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2);
        Matrix inverse = new Matrix();
        display.invert(inverse);
        inverse.mapRect(frame);

        int sw = drawable.getIntrinsicWidth(), sh = drawable.getIntrinsicHeight();
        roi.setSourceSize(sw, sh);
        roi.set(frame.left / sw, frame.top / sh, frame.width() / sw, frame.height() / sh, rotation);
    }
}
