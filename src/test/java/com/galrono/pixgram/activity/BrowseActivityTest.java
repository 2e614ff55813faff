package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static com.galrono.pixgram.activity.HomeTest.saveClip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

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

    private static BrowseActivity browse(Clip clip) throws Exception {
        Clip.getLoadedClips().clear();
        BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class,
                new Intent().putExtra("pos", clip.getPosition())).setup().get();
        waitFor(() -> browser.findViewById(R.id.btn_edit) != null && browser.getTitle().toString().contains(" of "));
        return browser;
    }

    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedVideosPageShareDeleteEditAndRateOnce() throws Exception {
        Clip first = saveClip("first", new Photo("file:///sdcard/DCIM/a.jpg"), new Photo("file:///sdcard/DCIM/b.jpg"));
        Clip second = saveClip("second");
        saveClip("third");
        BrowseActivity browser = browse(second);
        assertEquals("2 of 3", browser.getTitle().toString());
        ViewPager pager = browser.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        assertEquals("3 of 3", browser.getTitle().toString());

        browser.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(first.getMediaPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        browser.findViewById(R.id.btn_edit).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent storyboard = shadowOf(browser).getNextStartedActivity();
        assertTrue(storyboard.getBooleanExtra(StoryboardActivity.EXTRA_CLEAN_START, false));
        assertEquals("file:///sdcard/DCIM/a.jpg", ProjectManager.getPhotos().get(0).getUri());
        assertEquals(2, ProjectManager.getPhotoCount());

        browser.findViewById(R.id.btn_delete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> browser.getTitle().toString().equals("2 of 2"));
        assertTrue(!new File(first.getMediaPath()).exists());

        browser.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.button_remind_me_later).performClick();
        ShadowAlertDialog.reset();
        browser.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(StartActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheLastVideoReturnsHome() throws Exception {
        BrowseActivity browser = browse(saveClip("only"));
        assertEquals("1 of 1", browser.getTitle().toString());
        browser.findViewById(R.id.btn_delete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> browser.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
