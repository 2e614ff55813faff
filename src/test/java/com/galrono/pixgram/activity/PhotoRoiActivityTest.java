/*
 * Tests PhotoRoiActivity, which shows a selected photo in a PhotoView for rotating and framing.
 * select writes a blank PNG of the given size with ImageIO and adds it to PhotoManager's
 * selection. open starts the activity with a "photo_uri" extra and polls until the image is shown
 * or the activity finishes. One test covers the whole flow: rotate then Done must save a region
 * that maps to a centred square in the view. The saved placement must survive saving and reloading
 * the project. Home after rotating must save nothing, and an unknown uri must close the screen.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.photo.PhotoRoi;
import com.galrono.pixgram.service.photo.PhotoSession;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;
import com.galrono.pixgram.service.task.TaskCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PhotoRoiActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Photo select(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        // A blank RGB image of the given width and height, enough for the activity to decode its
        // size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        Photo photo = new Photo("file://" + file.getAbsolutePath());
        PhotoManager.toggleSelection(photo);
        return photo;
    }

    private PhotoRoiActivity open(String uri) throws Exception {
        PhotoRoiActivity activity = Robolectric.buildActivity(PhotoRoiActivity.class,
                new Intent().putExtra("photo_uri", uri)).setup().get();
        PhotoView view = activity.findViewById(R.id.image_roi_adjust);
        // Up to 200 rounds of a 10 ms sleep and an idle, stopping early once the view has a
        // drawable or the activity is finishing, as it does for an unknown uri.
        for (int i = 0; i < 200 && !activity.isFinishing() && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs any work posted after the drawable arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void rotateAndDoneSaveTheRegionUpSavesNothingUnknownUriCloses() throws Exception {
        // The view's background must take this color.
        AppPrefs.setBackgroundColor(Color.BLUE);
        PhotoSession.onClipSaved();
        Photo wide = select("wide.png", 300, 200);
        Photo square = select("square.png", 200, 200);

        PhotoRoiActivity activity = open(wide.getUri());
        PhotoView view = activity.findViewById(R.id.image_roi_adjust);
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        activity.findViewById(R.id.btn_rotate).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_roi_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(PhotoSession.isChanged());
        PhotoRoi roi = wide.getRoi();
        assertFalse(roi.needsAdjust());
        // After the rotate button and Done, the region no longer needs adjusting and records a
        // 90-degree turn.
        assertEquals(90, roi.getRotation());
        // The region is what the square frame centred in the view shows.
        Matrix saved = wide.getRoiMatrix();
        // The ratios times the image size (300 by 200) give the region in image pixels; the saved
        // matrix maps it into view coordinates. There it must span the view's full width and a
        // square of that height centred vertically, top at (h - w) / 2.
        RectF shown = new RectF(roi.getLeftRatio() * 300, roi.getTopRatio() * 200,
                (roi.getLeftRatio() + roi.getWidthRatio()) * 300, (roi.getTopRatio() + roi.getHeightRatio()) * 200);
        saved.mapRect(shown);
        float w = view.getWidth(), h = view.getHeight();
        assertEquals(0, shown.left, 0.5);
        assertEquals((h - w) / 2, shown.top, 0.5);
        assertEquals(w, shown.right, 0.5);
        assertEquals((h + w) / 2, shown.bottom, 0.5);

        // Reopened after the project is resumed from its file, the photo shows in its saved placement.
        ProjectManager.save();
        for (Photo photo : PhotoManager.getSelectedPhotos())
            PhotoManager.toggleSelection(photo);
        // A one-element array lets the anonymous callback set a value the test can poll.
        final boolean[] resumed = new boolean[1];
        ProjectSession.loadSavedProject(new TaskCallback<Boolean>() {
            public void onStart() { }
            public void onProgress(Long... values) { }
            public void onComplete(Boolean ok, String error) { resumed[0] = ok; }
        });
        SocialStandIn.waitFor(() -> resumed[0]);
        PhotoView again = open(wide.getUri()).findViewById(R.id.image_roi_adjust);
        float[] expected = new float[9], actual = new float[9];
        saved.getValues(expected);
        // Each of the nine matrix values of the reopened view must match the saved matrix within
        // 0.01.
        again.getDisplayMatrix().getValues(actual);
        for (int i = 0; i < 9; i++)
            assertEquals(expected[i], actual[i], 0.01);

        activity = open(square.getUri());
        activity.findViewById(R.id.btn_rotate).performClick();
        // Rotating then pressing home cancels: no matrix is saved and the square photo still needs
        // adjusting.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(square.getRoiMatrix());
        assertTrue(square.getRoi().needsAdjust());

        // A uri with no file behind it makes the activity finish.
        assertTrue(open("file:///no/such/photo.png").isFinishing());
    }
}
