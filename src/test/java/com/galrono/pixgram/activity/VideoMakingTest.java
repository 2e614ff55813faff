/*
 * Runs the filter, preview and production screens with native graphics, so bitmaps hold real
 * pixels, and checks the images and video they write. The Scanner shadow replaces
 * MediaScannerConnection.scanFile so that every saved path is reported back at once. The helpers
 * build PNGs in a temporary folder, run the main looper until a condition holds, read preview
 * pixels and list the Pixgram movies folder. ProductionActivity takes its work from a static
 * timeline that produce sets before building it. The tests also share static project state and the
 * shadowed external storage state.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.sunflower.editor.SlideshowEditor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.senab.photoview.PhotoView;

/** Filters, preview and production: the project's photos made into a saved video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoMakingTest.Scanner.class)
public class VideoMakingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's media scanner, which reports each file (Robolectric's reports none). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths)
                listener.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    /** An image whose centre square has one colour and the rest another. */
    private String image(int w, int h, int outer, int centre) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(outer);
        // For a 300 by 100 image, side is 100 and the clip is (100,0) to (200,100), so the middle
        // 100 by 100 square gets the centre colour and the side strips keep the outer one.
        int side = Math.min(w, h);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        canvas.drawColor(centre);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Outer and centre are the same colour here, so each image is a solid 64 by 64 square of one
     * colour.
     */
    private ArrayList<String> images(int... colors) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int color : colors)
            paths.add(image(64, 64, color, color));
        return paths;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 500 rounds of a 10 ms sleep followed by running the queued main-looper
        // tasks, about five seconds in all, before the final assertion fails. The sleep lets
        // background work move on, and idle runs what it posted to the main thread.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Reads the displayed bitmap at (xy, xy). It throws ClassCastException if the view shows
     * anything other than a BitmapDrawable.
     */
    private static int shown(ImageView view, int xy) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(xy, xy);
    }

    /**
     * A colour counts as grey when red and green, and green and blue, each differ by less than 8
     * and red is above 40, so black fails. For example (120,118,121) passes and pure red (255,0,0)
     * fails.
     */
    private static boolean isGrey(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8 && Color.red(c) > 40;
    }

    /**
     * String.valueOf turns a null message into the text "null", so callers such as contains and
     * equals compare instead of throwing.
     */
    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * The editor is put in ProductionActivity's static timeline before the activity is built and
     * set up, so it is already in place when the activity starts.
     */
    private ProductionActivity produce(ArrayList<String> images, long duration) {
        ProductionActivity.setTimeline(new SlideshowEditor(images, duration));
        return Robolectric.buildActivity(ProductionActivity.class).setup().get();
    }

    private static File[] movies() {
        // Videos are written under Movies/Pixgram on public external storage. listFiles returns
        // null when that folder does not exist, and an empty array is returned instead.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Pixgram").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void filtersPreviewTheRegionThenForwardSavesFilteredSquaresOrShowsTheStorageError() throws Exception {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        // Three photos, wide 300 by 100, tall 100 by 300 and square 120 by 120, each a red centre
        // square on green.
        for (int[] size : new int[][] { { 300, 100 }, { 100, 300 }, { 120, 120 } })
            photos.add(new Photo("file://" + image(size[0], size[1], Color.GREEN, Color.RED)));
        // The square photo was turned a quarter about its centre in the region screen.
        PhotoView turned = new PhotoView(RuntimeEnvironment.getApplication());
        // The view is laid out 300 by 300, so (150,150), the rotation point below, is its middle.
        // updateFrom is handed the view only after its display matrix is set.
        turned.layout(0, 0, 300, 300);
        turned.setImageBitmap(BitmapFactory.decodeFile(photos.get(2).getUri().substring(7)));
        Matrix quarter = new Matrix();
        quarter.setRotate(90, 150, 150);
        turned.setDisplayMatrix(quarter);
        photos.get(2).updateFrom(turned);
        // Starting the project from these photos lets the storyboard's next button start
        // FilterActivity. That started intent is then used to build the filter screen.
        ProjectManager.startProject(ProjectSession.fromPhotos(photos));
        StoryboardActivity storyboard = Robolectric.buildActivity(StoryboardActivity.class).setup().get();
        storyboard.findViewById(R.id.btn_next).performClick();
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class,
                shadowOf(storyboard).getNextStartedActivity()).setup().get();
        ImageView preview = activity.findViewById(R.id.imageview_slideshow_preview);
        // The preview appears asynchronously, so the test waits until the view has a drawable.
        idleUntil(() -> preview.getDrawable() != null);

        // The first filter is chosen; the preview is the centre square of the wide first photo.
        ViewGroup list = activity.findViewById(R.id.listview_filters);
        // The filter entries sit two levels inside listview_filters; index 1 holds Normal and
        // index 2 the filter the test selects.
        ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        View normal = row.getChildAt(1), mono = row.getChildAt(2);
        assertEquals("Normal", ((TextView) normal.findViewById(R.id.textview_filter_name)).getText());
        assertEquals(View.VISIBLE, normal.findViewById(R.id.imageview_selected).getVisibility());
        assertEquals(View.GONE, mono.findViewById(R.id.imageview_selected).getVisibility());
        // OR with 0xff000000 forces full alpha, so only colour is compared. Pixel (3,3) reads red
        // only if the preview is cropped to the wide photo's red centre square; the uncropped
        // image would be green there.
        assertEquals(Color.RED, shown(preview, 3) | 0xff000000);
        mono.performClick();
        // After the filter at index 2 is clicked, the same pixel must read as grey, and the
        // selected mark moves to that entry.
        assertTrue(isGrey(shown(preview, 3)));
        assertEquals(View.VISIBLE, row.getChildAt(2).findViewById(R.id.imageview_selected).getVisibility());

        // With storage removed, forward must end in the not-mounted error once the progress dialog
        // is gone, and it must start no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity).clickMenuItem(R.id.action_foward);
        idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.error_external_storage_not_mounted), message());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.action_foward);
        // The progress dialog is taken right after the click, before the looper runs, so the wait
        // and the progress check apply to this save.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals(66, progress.getProgress());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // Each of the three saved paths must decode as a 640 by 640 JPEG whose centre is grey.
        // That includes the tall photo and the rotated square, so the chosen filter and the square
        // output apply to every photo.
        List<String> saved = next.getStringArrayListExtra("PARMA_IMAGE_SOURE");
        assertEquals(3, saved.size());
        for (String path : saved) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap image = BitmapFactory.decodeFile(path, options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(640, image.getWidth());
            assertEquals(640, image.getHeight());
            assertTrue(isGrey(image.getPixel(320, 320)));
        }
    }

    @Test
    public void previewPlaysTheImagesInTurnAndProduceHandsThemOnWithMusicAndWatermark() throws Exception {
        // Music is set before the preview opens, because producing from the preview must carry
        // this path into the editor.
        ProjectManager.setMusic("Song", "/music/song.mp3");
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, new Intent()
                .putStringArrayListExtra("PARMA_IMAGE_SOURE", images(Color.RED, Color.BLUE, Color.WHITE))).setup().get();
        ImageView view = activity.findViewById(R.id.imageview_preview);
        assertEquals(Color.RED, shown(view, 5));
        // With three images, running the looper for a third of DEFAULT_DURATION is expected to
        // move from the first image to the second, so each image shows for DEFAULT_DURATION / 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SlideshowEditor.DEFAULT_DURATION / 3));
        assertEquals(Color.BLUE, shown(view, 5));

        shadowOf(activity).clickMenuItem(R.id.action_produce);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductionActivity.class.getName(), next.getComponent().getClassName());
        // No intent extra carries the editor, so it is read from ProductionActivity's static
        // timeline. It must hold the three photos, the Pixgram watermark and the music path set
        // above.
        SlideshowEditor editor = ReflectionHelpers.getStaticField(ProductionActivity.class, "timeline");
        assertEquals(3, editor.getPhotoCount());
        assertEquals("Pixgram", editor.getWatermark());
        assertEquals("/music/song.mp3", editor.getMusic());
    }

    @Test
    public void producedVideoIsSavedAsAClipAndTheReadyDialogOpensTheBrowser() throws Exception {
        ProductionActivity activity = produce(images(Color.RED, Color.GREEN, Color.BLUE), 1000);
        String ready = activity.getString(R.string.production_activity_video_ready);
        // Production is finished once the latest dialog shows production_activity_video_ready. By
        // then the percentage label must read 100%.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ready.equals(message()));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.textview_progress_percentage)).getText().toString());
        List<File> files = Arrays.asList(movies());
        // Exactly two files are expected in the movies folder: the .mp4 video and its .thumb image
        // beside it.
        assertEquals(2, files.size());
        List<List<Clip>> saved = new ArrayList<List<Clip>>();
        // loadClips reports its result through the callback, so the clips are collected into a
        // list and the test waits until it is filled. The first clip is the video just produced.
        Clip.loadClips(null, null, null, null, new TaskCallback<List<Clip>>() {
            public void onStart() { }
            public void onProgress(Long... values) { }
            public void onComplete(List<Clip> clips, String error) { saved.add(clips); }
        });
        idleUntil(() -> !saved.isEmpty());
        Clip clip = saved.get(0).get(0);
        assertTrue(clip.getMediaPath().endsWith(".mp4") && new File(clip.getMediaPath()).length() > 0);
        assertTrue(files.contains(new File(clip.getMediaPath() + ".thumb")));

        // The ready dialog's positive button must open BrowseActivity, passing the clip's position
        // as the pos extra.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clip.getPosition(), next.getLongExtra("pos", -1));
    }

    @Test
    public void backAsksAndYesCancelsWithNoFilesLeftAndAFailureShowsItsDialog() throws Exception {
        // The 600000 duration keeps production running, so back can be pressed while output
        // already exists in the movies folder.
        ProductionActivity activity = produce(images(Color.RED), 600000);
        idleUntil(() -> movies().length > 0);
        // Back only shows the cancel prompt, and the activity is not finishing. Only the positive
        // button finishes it, and cancelling must leave no files in the movies folder.
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.production_activity_cancel_production_prompt), message());
        assertFalse(activity.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.isFinishing());
        assertEquals(0, movies().length);

        // This path points to a file that is never created, so production fails. The failure
        // dialog must name the path, and its positive button finishes the activity.
        String missing = new File(folder.getRoot(), "none.jpg").getPath();
        ProductionActivity failed = produce(new ArrayList<String>(Arrays.asList(missing)), 1000);
        idleUntil(() -> message().contains(missing));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
    }
}
