package com.galrono.pixgram.activity;

import static com.galrono.pixgram.activity.HomeTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StoryboardActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each name must be new within the folder, because TemporaryFolder.newFile throws when the
     * file already exists.
     */
    private Photo photo(String name) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return new Photo("file://" + file.getPath());
    }

    @Test
    public void storyboardShowsThePhotosAndKeepsTheProjectWithItsMusicAndColour() throws Exception {
        // This photo is selected before the storyboard opens with EXTRA_NEW_PROJECT, and the grid
        // still starts with zero items, so a new project is expected to ignore the earlier
        // selection.
        PhotoManager.toggleSelection(photo("old.png"));
        ActivityController<StoryboardActivity> controller = Robolectric.buildActivity(StoryboardActivity.class,
                new Intent().putExtra(StoryboardActivity.EXTRA_NEW_PROJECT, true)).setup();
        StoryboardActivity storyboard = controller.get();
        GridView grid = storyboard.findViewById(R.id.grid);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(storyboard.getString(R.string.storyboard_no_music),
                ((TextView) storyboard.findViewById(R.id.music_name)).getText().toString());
        assertFalse(ProjectSession.hasSavedProject()); // an empty project is not kept

        // the picker selects two photos, then the storyboard shows again
        Photo second = photo("b.png");
        // a.png is selected before b.png, so the second photo is expected at grid position 1, the
        // position clicked below.
        PhotoManager.toggleSelection(photo("a.png"));
        PhotoManager.toggleSelection(second);
        // The pause and resume play the part of returning from the picker. The grid must then show
        // both photos, and a project that now has photos is saved.
        controller.pause().resume();
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(ProjectSession.hasSavedProject());
        // Clicking position 1 must open the region screen for the second photo, passing its URI as
        // the photo_uri extra.
        grid.performItemClick(null, 1, 1);
        assertEquals(second.getUri(), next(storyboard, PhotoRoiActivity.class).getStringExtra("photo_uri"));

        // The two music buttons differ only in the local_music flag: btn_music sends false and
        // btn_my_music sends true. Each getBooleanExtra default is the opposite value, so a
        // missing extra fails the check.
        storyboard.findViewById(R.id.btn_music).performClick();
        assertFalse(next(storyboard, MusicPickerActivity.class).getBooleanExtra("local_music", true));
        storyboard.findViewById(R.id.btn_my_music).performClick();
        Intent music = next(storyboard, MusicPickerActivity.class);
        assertTrue(music.getBooleanExtra("local_music", false));
        // The picker's result carries track_name and track_path. Both are checked only after the
        // later resume, against the music label and ProjectManager.getMusicPath.
        shadowOf(storyboard).receiveResult(music, Activity.RESULT_OK,
                new Intent().putExtra("track_name", "Song").putExtra("track_path", "/sdcard/Music/song.mp3"));

        storyboard.findViewById(R.id.btn_color).performClick();
        Intent color = next(storyboard, ColorPickerActivity.class);
        // The colour screen is started with the current background colour under the color extra.
        assertEquals(AppPrefs.getBackgroundColor(), color.getIntExtra("color", 0));
        // A RESULT_OK carrying a color extra is expected to land in AppPrefs straight away, before
        // any resume.
        shadowOf(storyboard).receiveResult(color, Activity.RESULT_OK, new Intent().putExtra("color", 0xFF00FF00));
        assertEquals(0xFF00FF00, AppPrefs.getBackgroundColor());
        // The music label is expected to read "Song" only after this resume, when the storyboard
        // shows the project again.
        controller.pause().resume();
        assertEquals("Song", ((TextView) storyboard.findViewById(R.id.music_name)).getText().toString());
        assertEquals("/sdcard/Music/song.mp3", ProjectManager.getMusicPath());
    }
}
