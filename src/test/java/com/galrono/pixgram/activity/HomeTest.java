/*
 * Tests the home screen and the store, and provides helpers used by the other activity tests.
 * saveClip stores a clip through Clip.save and blocks until its callback runs. next takes the next
 * started activity and checks its class, and confirm presses a dialog button and then runs the
 * main looper. The tests cover the cover slideshow and saved-clip strip, the start button with and
 * without a saved project, and a refused store purchase.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

import billing.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Saves a clip of the photos, with empty files as its video and thumbnail. */
    static Clip saveClip(String name, Photo... photos) throws Exception {
        // The clip's files go in the app's files folder under the given name, such as one.mp4 and
        // one.jpg. Only the .mp4 is created, so the thumbnail file does not exist.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/" + name;
        new File(path + ".mp4").createNewFile();
        // A one-element array lets the anonymous callback hand back the saved clip, since a
        // captured local cannot be reassigned.
        final Clip[] saved = new Clip[1];
        // The photo count is photos.length, and the photos are copied into a new ArrayList rather
        // than kept as the fixed-size Arrays.asList view.
        Clip.save(new Clip(0, name, path + ".mp4", path + ".jpg", photos.length, 6000, new Date(),
                new ArrayList<Photo>(Arrays.asList(photos))), new TaskCallback<Clip>() {
                    public void onStart() { }
                    public void onProgress(Long... values) { }
                    public void onComplete(Clip clip, String error) { saved[0] = clip; }
                });
        // Saving finishes later, so this waits until onComplete has run. A save that never calls
        // back fails the test after 10 s.
        waitFor(() -> saved[0] != null);
        return saved[0];
    }

    static Intent next(Activity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // check screens in the order they were started. If nothing was started, the intent is null
        // and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void confirm(int button) {
        // Takes a DialogInterface button constant such as BUTTON_POSITIVE. The looper is idled so
        // any work the click posted runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheCoversTheSavedVideosAndTheButtons() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = controller.get();
        View strip = home.findViewById(R.id.hListView1);
        waitFor(() -> home.findViewById(R.id.progress_loading).getVisibility() == View.INVISIBLE);
        // With no clips saved yet, the strip stays hidden after loading ends.
        assertEquals(View.INVISIBLE, strip.getVisibility());

        View cover = home.findViewById(R.id.header);
        int index = (Integer) cover.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX);
        // Letting 2 s of looper time pass must move the cover slideshow on by exactly one image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(index + 1, cover.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX));

        saveClip("one");
        Clip two = saveClip("two");
        // Pausing and resuming makes home load the clips again, now with the two just saved.
        controller.pause().resume();
        waitFor(() -> strip.getVisibility() == View.VISIBLE);
        // The items sit two levels inside the strip: the strip's first child, then that child's
        // first child.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(0);
        assertEquals(4, row.getChildCount()); // header, the two clips newest first, footer
        row.getChildAt(1).performClick();
        // The first clip in the row is the newest, two, and its id is sent to the browser as
        // "pos".
        assertEquals(two.getId(), next(home, BrowseActivity.class).getLongExtra("pos", 0));

        home.findViewById(R.id.setting).performClick();
        next(home, SettingActivity.class);
        home.findViewById(R.id.star).performClick();
        next(home, MoreappActivity.class);
        // The store badge shows until the store has been opened, then it is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_badge).getVisibility());
        home.findViewById(R.id.store).performClick();
        next(home, StoreActivity.class);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.store_badge).getVisibility());
    }

    @Test
    public void startOpensANewProjectOrResumesOrDiscardsTheSavedOne() throws Exception {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        View start = home.findViewById(R.id.home_start_button);
        start.performClick();
        // With no saved project, start opens a new project at once.
        assertTrue(next(home, StoryboardActivity.class).getBooleanExtra(StoryboardActivity.EXTRA_NEW_PROJECT, false));

        Photo photo = new Photo("file:///sdcard/DCIM/a.jpg");
        // Starting a project saves it, and toggling its one photo clears the selection while the
        // saved project remains.
        ProjectManager.startProject(ProjectSession.fromPhotos(new ArrayList<Photo>(Arrays.asList(photo))));
        PhotoManager.toggleSelection(photo); // the selection is lost, as when the app starts again
        start.performClick();
        // With a saved project, start asks first. Yes resumes it without the new-project flag and
        // restores its photo as the selection once the next screen has started.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertFalse(next(home, StoryboardActivity.class).hasExtra(StoryboardActivity.EXTRA_NEW_PROJECT));
        assertEquals(photo.getUri(), PhotoManager.getSelectedPhotos().get(0).getUri());

        start.performClick();
        // No discards the saved project and opens a new one.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ProjectSession.hasSavedProject());
        assertTrue(next(home, StoryboardActivity.class).getBooleanExtra(StoryboardActivity.EXTRA_NEW_PROJECT, false));
    }

    @Test
    public void storeBuyingIsRefusedAndNothingUnlocks() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Button buy = store.findViewById(R.id.btn_buy);
        // Buying only shows a dialog: the product stays unbought and the button stays enabled with
        // its normal label.
        buy.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(StoreBilling.isPurchased(StoreActivity.PRODUCT_NO_WATERMARK));
        assertTrue(buy.isEnabled());
        assertEquals(store.getString(R.string.store_buy), buy.getText().toString());
    }
}
