package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;
import com.galrono.pixgram.service.task.TaskCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Saves a clip of the photos, with empty files as its video and thumbnail, and waits for it. */
    static Clip saveClip(String name, Photo... photos) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        new File(dir, name + ".mp4").createNewFile();
        new File(dir, name + ".jpg").createNewFile();
        final Clip[] saved = new Clip[1];
        Clip.save(new Clip(0, name, dir + "/" + name + ".mp4", dir + "/" + name + ".jpg", photos.length, 6000, new Date(),
                new ArrayList<Photo>(Arrays.asList(photos))), new TaskCallback<Clip>() {
                    public void onStart() { }
                    public void onProgress(Long... values) { }
                    public void onComplete(Clip clip, String error) { saved[0] = clip; }
                });
        waitFor(() -> saved[0] != null);
        return saved[0];
    }

    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsTheCoversTheSavedVideosAndTheButtons() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = controller.get();
        View strip = home.findViewById(R.id.hListView1);
        waitFor(() -> home.findViewById(R.id.progress_loading).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, strip.getVisibility());

        // a new cover every 2 s
        ImageView cover = home.findViewById(R.id.header);
        int index = (Integer) cover.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(index + 1, cover.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX));

        saveClip("one");
        Clip two = saveClip("two");
        controller.pause().resume();
        waitFor(() -> strip.getVisibility() == View.VISIBLE);
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(0);
        assertEquals(4, row.getChildCount()); // header, the two clips newest first, footer
        row.getChildAt(1).performClick();
        Intent browse = next(home);
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(two.getId(), browse.getLongExtra("pos", 0));

        home.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.star).performClick();
        assertEquals(MoreappActivity.class.getName(), next(home).getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_badge).getVisibility());
        home.findViewById(R.id.store).performClick();
        assertEquals(StoreActivity.class.getName(), next(home).getComponent().getClassName());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.store_badge).getVisibility());
    }

    @Test
    public void startOpensANewProjectOrResumesOrDiscardsTheSavedOne() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        View start = home.findViewById(R.id.home_start_button);
        start.performClick();
        Intent storyboard = next(home);
        assertEquals(StoryboardActivity.class.getName(), storyboard.getComponent().getClassName());
        assertTrue(storyboard.getBooleanExtra(StoryboardActivity.EXTRA_NEW_PROJECT, false));

        Photo photo = new Photo("file:///sdcard/DCIM/a.jpg");
        ProjectManager.startProject(ProjectSession.fromPhotos(new ArrayList<Photo>(Arrays.asList(photo))));
        PhotoManager.toggleSelection(photo); // the selection is lost, as when the app starts again
        start.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertFalse(next(home).getBooleanExtra(StoryboardActivity.EXTRA_NEW_PROJECT, false));
        assertEquals("file:///sdcard/DCIM/a.jpg", ProjectManager.getPhotos().get(0).getUri());
        assertEquals(1, PhotoManager.getSelectedCount());

        start.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProjectSession.hasSavedProject());
        assertTrue(next(home).getBooleanExtra(StoryboardActivity.EXTRA_NEW_PROJECT, false));
    }
}
