package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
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
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StoryboardActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Photo photo(String name) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return new Photo("file://" + file.getPath());
    }

    @Test
    public void storyboardShowsThePhotosAndKeepsTheMusicAndColourItIsGiven() throws Exception {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        photos.add(photo("a.png"));
        photos.add(photo("b.png"));
        ProjectManager.startProject(ProjectSession.fromPhotos(photos));
        StoryboardActivity storyboard = Robolectric.buildActivity(StoryboardActivity.class,
                new Intent().putExtra(StoryboardActivity.EXTRA_CLEAN_START, true)).setup().get();
        GridView grid = storyboard.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 1, 1);
        Intent roi = shadowOf(storyboard).getNextStartedActivity();
        assertEquals(PhotoRoiActivity.class.getName(), roi.getComponent().getClassName());
        assertEquals(photos.get(1).getUri(), roi.getStringExtra("photo_uri"));

        storyboard.findViewById(R.id.btn_music).performClick();
        assertFalse(shadowOf(storyboard).getNextStartedActivity().getBooleanExtra("local_music", true));
        storyboard.findViewById(R.id.btn_my_music).performClick();
        Intent music = shadowOf(storyboard).getNextStartedActivity();
        assertTrue(music.getBooleanExtra("local_music", false));
        shadowOf(storyboard).receiveResult(music, Activity.RESULT_OK,
                new Intent().putExtra("track_name", "Song").putExtra("track_path", "/sdcard/Music/song.mp3"));
        assertEquals("Song", ProjectManager.getMusicName());

        storyboard.findViewById(R.id.btn_color).performClick();
        Intent color = shadowOf(storyboard).getNextStartedActivity();
        assertEquals(AppPrefs.getBackgroundColor(), color.getIntExtra("color", 0));
        shadowOf(storyboard).receiveResult(color, Activity.RESULT_OK, new Intent().putExtra("color", 0xFF00FF00));
        assertEquals(0xFF00FF00, AppPrefs.getBackgroundColor());

        // the project is kept: loading it again brings back its photos and music
        PhotoManager.toggleSelection(photos.get(0));
        final boolean[] loaded = new boolean[1];
        ProjectSession.loadSavedProject(new TaskCallback<Boolean>() {
            public void onStart() { }
            public void onProgress(Long... values) { }
            public void onComplete(Boolean ok, String error) { loaded[0] = ok; }
        });
        SocialStandIn.waitFor(() -> loaded[0]);
        assertEquals(2, PhotoManager.getSelectedCount());
        assertEquals("/sdcard/Music/song.mp3", ProjectManager.getMusicPath());
    }

    @Test
    public void aNewProjectIsEmptyAndNotKept() throws Exception {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        photos.add(photo("a.png"));
        ProjectManager.startProject(ProjectSession.fromPhotos(photos));
        ProjectManager.setMusic("Song", "/sdcard/Music/song.mp3");
        StoryboardActivity storyboard = Robolectric.buildActivity(StoryboardActivity.class,
                new Intent().putExtra(StoryboardActivity.EXTRA_NEW_PROJECT, true)).setup().get();
        assertEquals(0, ((GridView) storyboard.findViewById(R.id.grid)).getAdapter().getCount());
        assertEquals(storyboard.getString(R.string.storyboard_no_music),
                ((TextView) storyboard.findViewById(R.id.music_name)).getText().toString());
        assertFalse(ProjectSession.hasSavedProject());
    }
}
