/*
 * Checks PhotoRoi's crop and fit rectangles, given as ratios of the source size, and its rotation
 * normalisation.
 */
package com.galrono.pixgram.service.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhotoRoiTest {
    /**
     * Builds a ROI for the given aspect ratio and source size. needsAdjust stays true until
     * setSourceSize has been called.
     */
    private static PhotoRoi roi(float aspectRatio, int width, int height) {
        PhotoRoi roi = new PhotoRoi(aspectRatio);
        assertTrue(roi.needsAdjust());
        roi.setSourceSize(width, height);
        assertFalse(roi.needsAdjust());
        return roi;
    }

    private static void assertRatios(PhotoRoi roi, float left, float top, float width, float height) {
        assertEquals(left, roi.getLeftRatio(), 1e-4);
        assertEquals(top, roi.getTopRatio(), 1e-4);
        assertEquals(width, roi.getWidthRatio(), 1e-4);
        assertEquals(height, roi.getHeightRatio(), 1e-4);
    }

    @Test
    public void centerCropKeepsTheMiddleOfTheLongSide() {
        // At aspect 1 on 400x200, the crop is 200 wide, so width 0.5 and left (1 - 0.5) / 2 =
        // 0.25. At aspect 2 on 300x300, the height is 150, so height 0.5 and top 0.25.
        assertRatios(PhotoRoi.centerCrop(roi(1, 400, 200)), 0.25f, 0, 0.5f, 1);
        assertRatios(PhotoRoi.centerCrop(roi(2, 300, 300)), 0, 0.25f, 1, 0.5f);
    }

    @Test
    public void fitCenterLeavesBordersOnTheShortSide() {
        // At aspect 1 on 400x200, the fit is 400 tall, so height 2 and top (1 - 2) / 2 = -0.5. At
        // 16/9 on a square, the width is 1.77778 and left is -0.77778 / 2 = -0.38889.
        assertRatios(PhotoRoi.fitCenter(roi(1, 400, 200)), 0, -0.5f, 1, 2);
        assertRatios(PhotoRoi.fitCenter(roi(16 / 9f, 300, 300)), -0.38889f, 0, 1.77778f, 1);
    }

    @Test
    public void rotationIsKeptAsAQuarterTurnFrom0To270() {
        PhotoRoi roi = new PhotoRoi(1);
        // Rotation wraps into 0 to 270, so -90 becomes 270 and 360 becomes 0.
        roi.set(0, 0, 1, 1, -90);
        assertEquals(270, roi.getRotation());
        roi.set(0, 0, 1, 1, 360);
        assertEquals(0, roi.getRotation());
    }
}
