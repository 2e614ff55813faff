/*
 * Tests the album list PhotoPickerActivity and the album grid PhotoPickerLevel2Activity. photos()
 * starts a SocialStandIn over the temporary root and fills the Media provider with device image
 * rows, or none. It registers that provider under "media" and clears PhotoManager's selection,
 * which is static and would otherwise carry over between tests. Group 0 of the expandable list
 * holds the social albums and group 1 the device buckets. albums() renders a group as text, tap()
 * clicks one child, and open() launches the grid for an album and waits until it has loaded.
 */
package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.FacebookHelper;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each test calls photos() first, directly or through open(boolean), so tearDown always finds
     * it set.
     */
    private SocialStandIn standIn;

    /** The device's MediaStore images: rows of bucket id, bucket name, path and date taken. */
    public static class Media extends ContentProvider {
        static String[][] rows = {};
        private SQLiteDatabase db;

        public boolean onCreate() {
            // A null path makes an in-memory database, so each registration starts from an empty
            // table.
            db = SQLiteDatabase.create(null);
            // The column names match MediaStore's image columns, so the activity's projection,
            // selection and order run unchanged. Declaring datetaken INTEGER stores "3000" as a
            // number, so ordering by date is numeric.
            db.execSQL("CREATE TABLE images (bucket_id, bucket_display_name, _data, datetaken INTEGER)");
            for (String[] row : rows)
                db.execSQL("INSERT INTO images VALUES (?, ?, ?, ?)", row);
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Passes the caller's projection, selection, arguments and order straight to the
            // table; the uri is ignored.
            return db.query("images", columns, selection, args, null, null, order);
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The social stand-in and two buckets of the device (Camera: 2 photos, Screens: 1), or none. */
    private void photos(boolean withPhotos) throws Exception {
        standIn = new SocialStandIn(temp.getRoot(), withPhotos);
        // The device rows point at files under the facebook folder of the temporary root.
        String dir = temp.getRoot() + "/facebook/";
        // Camera (bucket 1) gets two photos taken at 3000 and 1000, and Screens (bucket 2) one
        // taken at 2000; without photos the table stays empty.
        Media.rows = withPhotos ? new String[][] { { "1", "Camera", dir + "Holidays/beach.png", "3000" },
                { "1", "Camera", dir + "Holidays/hill.jpg", "1000" }, { "2", "Screens", dir + "Family/dinner.png", "2000" } }
                : new String[0][];
        Robolectric.setupContentProvider(Media.class, "media");
        // Toggling each selected photo deselects it, so every test starts with nothing selected.
        for (Photo photo : PhotoManager.getSelectedPhotos())
            PhotoManager.toggleSelection(photo);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    /**
     * Lays the view out at 480 by 1000 so its rows exist; the result type is whatever the caller
     * assigns it to.
     */
    private static <T extends View> T layout(Activity activity, int id) {
        T view = activity.findViewById(id);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1000);
        return view;
    }

    /**
     * Called again on each use, so albums loaded since the last layout get views.
     */
    private static ExpandableListView list(Activity activity) {
        return layout(activity, R.id.expandable_listview);
    }

    /** A group's albums: name(count), or name? for a sign-in entry. */
    private static String albums(Activity activity, int group) {
        // For example Camera(2) and Screens(1) give "Camera(2) Screens(1)"; an empty group gives
        // "".
        String names = "";
        for (int i = 0; i < list(activity).getExpandableListAdapter().getChildrenCount(group); i++) {
            Album album = (Album) list(activity).getExpandableListAdapter().getChild(group, i);
            names += album.getName() + (album.isLoginRequired() ? "? " : "(" + album.getPhotoCount() + ") ");
        }
        return names.trim();
    }

    private static void tap(Activity activity, int group, int child) {
        ExpandableListView list = list(activity);
        // Converts the group and child to a packed position, then to the list's flat position, and
        // clicks there with no view and id 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    @Test
    public void showsSocialAndLocalAlbumsSignsInToFacebookAndOpensAnAlbum() throws Exception {
        photos(true);
        // A saved Instagram sign-in makes group 0 show the "Instagram photos" album with its count
        // instead of a sign-in entry.
        AppPrefs.setInstagramToken("token"); // signed in to Instagram before
        AppPrefs.setInstagramName("ada");
        AppPrefs.setInstagramLoggedIn(true);
        Activity picker = Robolectric.setupActivity(PhotoPickerActivity.class);
        // Waits for both sources: the device buckets, and the social group with Facebook still
        // needing sign-in.
        waitFor(() -> albums(picker, 1).equals("Camera(2) Screens(1)")
                && albums(picker, 0).equals("Instagram photos(2) Facebook?"));

        // Tapping the Facebook entry signs in and replaces it with that account's albums,
        // Family(1) and Holidays(2).
        tap(picker, 0, 1);
        waitFor(() -> albums(picker, 0).equals("Instagram photos(2) Family(1) Holidays(2)"));
        assertTrue(FacebookHelper.isLoggedIn(picker));

        // Tapping Camera opens the grid with the album whose id is "1".
        tap(picker, 1, 0);
        Intent level2 = shadowOf(picker).getNextStartedActivity();
        assertEquals(PhotoPickerLevel2Activity.class.getName(), level2.getComponent().getClassName());
        assertEquals("1", level2.<Album>getParcelableExtra("album").getId());

        // Each album counts its own selected photos, whatever its source.
        cell(open((Album) list(picker).getExpandableListAdapter().getChild(0, 1)), 0, R.id.photo_icon).performClick();
        // After one Family photo, both Camera photos are selected, so three are selected in all.
        Activity camera = open(level2.getParcelableExtra("album"));
        cell(camera, 0, R.id.photo_icon).performClick();
        cell(camera, 1, R.id.photo_icon).performClick();
        // A title reads name, then ": n selected" only when that album has selections, then the
        // total over the maximum: Family has 1, Holidays none, and 3 of 60 are selected overall.
        assertEquals("Family: 1 selected (3/60)", open(Album.getFacebookAlbums().get(0)).getTitle().toString());
        assertEquals("Holidays (3/60)", open(Album.getFacebookAlbums().get(1)).getTitle().toString());
        String counts = "";
        // The positions are Family, Holidays, Camera and Screens; their counters read "(1)", "",
        // "(2)" and "", joined here with semicolons.
        for (int[] at : new int[][] { { 0, 1 }, { 0, 2 }, { 1, 0 }, { 1, 1 } })
            counts += ((android.widget.TextView) list(picker).getExpandableListAdapter().getChildView(at[0], at[1], false, null,
                    list(picker)).findViewById(R.id.album_photo_selected_counter)).getText() + ";";
        assertEquals("(1);;(2);;", counts);
    }

    @Test
    public void withoutPhotosOffersSignInAndTellsOfFailures() throws Exception {
        photos(false);
        // A cached local album saved before start must be replaced by the loader's empty device
        // list, leaving group 1 empty.
        Album.saveLocalAlbums(new ArrayList<Album>(Arrays.asList(new Album("Gone", "7", "", 1, null, null))));
        Activity picker = Robolectric.setupActivity(PhotoPickerActivity.class);
        waitFor(() -> albums(picker, 1).isEmpty()); // the loader replaced the cached album
        // Neither account is signed in, so both social entries are sign-in entries.
        assertEquals("Instagram? Facebook?", albums(picker, 0));

        tap(picker, 0, 0);
        // Tapping Instagram starts InstagramLoginActivity for a result; a cancelled result shows
        // the Instagram failure message in an alert.
        IntentForResult login = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(InstagramLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(picker).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(picker.getString(R.string.ig_album_query_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(picker, 0, 1);
        // With no photos, signing in to Facebook leaves a Facebook entry with a count of -1 whose
        // detail text holds the Facebook failure message.
        waitFor(() -> albums(picker, 0).equals("Instagram? Facebook(-1)"));
        assertEquals(picker.getString(R.string.fb_album_query_failure),
                ((Album) list(picker).getExpandableListAdapter().getChild(0, 1)).getDetailInfo());
    }

    /**
     * Opens a Camera album with id "1" and a count of 2; without photos its grid stays empty.
     */
    private Activity open(boolean withPhotos) throws Exception {
        photos(withPhotos);
        return open(new Album("Camera", "1", "", 2, new Date(), new Date()));
    }

    private Activity open(Album album) throws Exception {
        Activity activity = Robolectric.buildActivity(PhotoPickerLevel2Activity.class,
                new Intent().putExtra("album", album)).setup().get();
        // Waits until the grid's loading view is gone, so cells exist once laid out.
        waitFor(() -> activity.findViewById(R.id.photo_progress_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static View cell(Activity activity, int position, int id) {
        return ((GridView) layout(activity, R.id.album_grid_2)).getChildAt(position).findViewById(id);
    }

    @Test
    public void tapsSelectUpToTheMaximumTheTitleCountsAndSelectReturnsToTheStoryboard() throws Exception {
        Activity grid = open(true);
        // Preselects one photo fewer than the maximum from elsewhere, so one tap here reaches it:
        // with a maximum of 60, 59 are preselected and the tap makes 60.
        for (int i = 1; i < PhotoManager.getMaxCount(); i++)
            PhotoManager.toggleSelection(new Photo("file:///elsewhere/" + i + ".jpg"));

        cell(grid, 0, R.id.photo_icon).performClick();
        assertEquals(View.VISIBLE, cell(grid, 0, R.id.selected_mark).getVisibility());
        assertEquals("Camera: 1 selected (60/60)", grid.getTitle().toString());
        // A second tap beyond the maximum is refused with an alert, and its cell stays unmarked.
        cell(grid, 1, R.id.photo_icon).performClick();
        assertEquals(grid.getString(R.string.source_reach_maximum),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, cell(grid, 1, R.id.selected_mark).getVisibility());
        // Tapping a selected cell deselects it.
        cell(grid, 0, R.id.photo_icon).performClick();
        assertEquals(View.GONE, cell(grid, 0, R.id.selected_mark).getVisibility());

        // Select opens StoryboardActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        shadowOf(grid).clickMenuItem(R.id.action_select);
        Intent storyboard = shadowOf(grid).getNextStartedActivity();
        assertEquals(StoryboardActivity.class.getName(), storyboard.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, storyboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void anAlbumWithoutPhotosShowsTheEmptyView() throws Exception {
        Activity grid = open(false);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.empty_view).getVisibility());
        // An empty album's title has no "selected" part and counts 0 of 60.
        assertEquals("Camera (0/60)", grid.getTitle().toString());
    }
}
