/*
 * Drives the saved-video browser through one clip's share, edit, rating prompt and delete. It uses
 * HomeTest's helpers to save clips, press dialog buttons and check the next started screen, and
 * waitFor for the asynchronous loading.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static com.galrono.pixgram.activity.HomeTest.confirm;
import static com.galrono.pixgram.activity.HomeTest.next;
import static com.galrono.pixgram.activity.HomeTest.saveClip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galrono.pixgram.R;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.ProjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    @Test
    public void savedVideosPageShareEditRateOnceAndDeleteToHome() throws Exception {
        // Two clips are saved, older first. Only older carries photos, so the edit step has two
        // photos to load into the project.
        Clip older = saveClip("older", new Photo("file:///sdcard/DCIM/a.jpg"), new Photo("file:///sdcard/DCIM/b.jpg"));
        saveClip("newer");
        // Emptying the loaded-clip list makes the browser start without the clips the saves left
        // there.
        Clip.getLoadedClips().clear();
        BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("pos", older.getPosition())).setup().get();
        // The title reads position of total. Older showing as "2 of 2" means the newer clip comes
        // first.
        waitFor(() -> browser.getTitle().toString().equals("2 of 2"));

        browser.findViewById(R.id.btn_share).performClick();
        // Share goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT, and
        // its stream must be the older clip's video file.
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(older.getMediaPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        browser.findViewById(R.id.btn_edit).performClick();
        // -1 is DialogInterface.BUTTON_POSITIVE.
        confirm(-1);
        assertTrue(next(browser, StoryboardActivity.class).getBooleanExtra(StoryboardActivity.EXTRA_CLEAN_START, false));
        // Editing loads the clip's photos in order into a fresh project, so the first photo is
        // a.jpg and the count is 2.
        assertEquals("file:///sdcard/DCIM/a.jpg", ProjectManager.getPhotos().get(0).getUri());
        assertEquals(2, ProjectManager.getPhotoCount());

        // The first back shows the rating dialog. After "remind me later" and a reset, a second
        // back shows none, so the prompt comes only once, and the browser then goes home.
        browser.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_remind_me_later).performClick();
        ShadowAlertDialog.reset();
        browser.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        next(browser, StartActivity.class);

        // Deleting removes the video file and the title drops to "1 of 1". Deleting the last clip
        // starts the home screen.
        browser.findViewById(R.id.btn_delete).performClick();
        confirm(-1);
        waitFor(() -> browser.getTitle().toString().equals("1 of 1"));
        assertFalse(new File(older.getMediaPath()).exists());
        browser.findViewById(R.id.btn_delete).performClick();
        confirm(-1);
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null); // the back above already finished it
        next(browser, StartActivity.class);
    }
}
