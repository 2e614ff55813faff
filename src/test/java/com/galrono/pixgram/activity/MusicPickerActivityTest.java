/*
 * Tests MusicPickerActivity in two modes: online genres served by a StandInServer, and the
 * device's tracks read from a ContentProvider. startServer builds music/rock with two files (one
 * of random bytes), music/jazz with one, and an empty music/ambient, then points the music URL at
 * the server root. openGenre builds the activity and waits until the default selection's search
 * has ended. It then selects a genre and waits again until the loading view is gone and the
 * AsyncTask pool is idle. Tests then tap rows and buttons to check the preview state, the link
 * intent, the download's progress dialog and the result intent.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.music.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    /**
     * Overwritten by each openGenre call, so it always drives the latest picker; the failure test
     * destroys that one through it.
     */
    private ActivityController<MusicPickerActivity> controller;
    /**
     * The downloaded file must match these bytes exactly; seed 5 makes them the same on every run.
     */
    private byte[] song = new byte[50000];

    @Before
    public void startServer() throws Exception {
        new Random(5).nextBytes(song);
        File rock = new File(folder.getRoot(), "music/rock");
        rock.mkdirs();
        // The name "Ace - First Song" shows as artist "Ace" and title "First Song", as the first
        // test asserts.
        Files.write(new File(rock, "Ace - First Song.mp3").toPath(), song);
        // Deleted by the failure test after the list has loaded, so its download gets the server's
        // "Not Found".
        Files.write(new File(rock, "Second.ogg").toPath(), new byte[100]);
        new File(folder.getRoot(), "music/jazz").mkdirs();
        Files.write(new File(folder.getRoot(), "music/jazz/Blue.wav").toPath(), new byte[100]);
        // Left empty; the tests only open genres by spinner position (5 is "Rock", 0 shows an
        // empty list, 1 an unknown genre).
        new File(folder.getRoot(), "music/ambient").mkdirs();
        server = new StandInServer(folder.getRoot(), 0);
        AppPrefs.setMusicUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs at most 500 rounds, each advancing the looper clock by 20 ms and sleeping 10 ms of real
     * time so background threads can finish. That is up to 10 s of looper time; the final assert
     * fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(Activity activity) {
        // Lays out the whole content view at 480 by 2000, so the list and its rows get views;
        // calling it again picks up rows added since.
        View content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 2000);
        return activity.findViewById(R.id.list);
    }

    /** Whether a search task is still running: the spinner may report its selection more than once. */
    private static boolean searching() {
        // Counts both running and queued AsyncTask work, since a queued search would still change
        // the list after this check.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private MusicPickerActivity openGenre(int position) throws InterruptedException {
        controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        MusicPickerActivity activity = controller.get();
        View loading = activity.findViewById(R.id.music_progress_loading);
        list(activity);
        shadowOf(Looper.getMainLooper()).idle(); // the spinner reports its selection after layout
        // The search started by the default selection must end before another genre is chosen.
        waitFor(() -> loading.getVisibility() == View.GONE && !searching());
        ((Spinner) activity.findViewById(R.id.genre_spinner)).setSelection(position);
        // Re-lays out so the spinner sees the new selection and reports it on the next idle.
        list(activity);
        shadowOf(Looper.getMainLooper()).idle(); // the spinner reports its selection after layout
        waitFor(() -> loading.getVisibility() == View.GONE && !searching());
        shadowOf(Looper.getMainLooper()).idle(); // a finished search's result
        return activity;
    }

    /**
     * The row passed is the one layout created at that position, and the position doubles as the
     * id.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void onlineMusicListsAGenrePreviewsOpensThePageAndDownloadsTheChosenTrack() throws Exception {
        // Position 5 is the rock folder's genre.
        MusicPickerActivity activity = openGenre(5);
        Spinner spinner = activity.findViewById(R.id.genre_spinner);
        // Six genres in the spinner; the selected item's text is "Rock".
        assertEquals(6, spinner.getCount());
        assertEquals("Rock", spinner.getSelectedItem());
        ListView list = list(activity);
        assertEquals(3, list.getCount()); // two tracks and the courtesy footer
        View row = list.getChildAt(0);
        assertEquals("First Song", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Ace", ((TextView) row.findViewById(R.id.artist_name)).getText().toString());

        // Registers a 30-second duration for the track's URL with ShadowMediaPlayer; without it
        // the shadow player has no information for that source and the preview cannot start.
        Track track = (Track) list.getAdapter().getItem(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getUrl()),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The first tap starts the preview: once the row's own loading view is gone, the volume
        // control and the expandable part must show.
        tapRow(list, 0);
        waitFor(() -> row.findViewById(R.id.row_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.preview_volume).getVisibility());
        assertEquals(View.VISIBLE, row.findViewWithTag("expandable").getVisibility());
        assertTrue(activity.isPreviewing());
        // A second tap on the same row stops the preview and hides the volume control again.
        tapRow(list, 0);
        assertFalse(activity.isPreviewing());
        assertEquals(View.GONE, row.findViewById(R.id.preview_volume).getVisibility());

        // buttonB opens the track's link page in a VIEW intent.
        row.findViewById(R.id.buttonB).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(track.getLinkUrl(), page.getDataString());

        // buttonA downloads the track: the dialog must reach 100, close, and the picker must
        // finish with RESULT_OK. The extras carry the name and a path whose bytes equal the served
        // song.
        row.findViewById(R.id.buttonA).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(activity::isFinishing);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("First Song", result.getStringExtra("track_name"));
        assertArrayEquals(song, Files.readAllBytes(new File(result.getStringExtra("track_path")).toPath()));
    }

    @Test
    public void emptyGenreShowsTheEmptyViewAndAnUnknownOneTheServersMessage() throws Exception {
        // Position 0 gives a list with only the footer, shows the empty view and raises no alert.
        MusicPickerActivity activity = openGenre(0);
        assertEquals(1, list(activity).getCount()); // the footer alone
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Position 1 also shows the empty view, and the server's error text appears in an alert.
        activity = openGenre(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown genre: classical", shadowOf(error).getMessage().toString());
    }

    @Test
    public void failedDownloadShowsItsMessageAndKeepsThePickerOpenAndAClosedPickerDropsItsDialog() throws Exception {
        MusicPickerActivity activity = openGenre(5);
        ListView list = list(activity);
        // Deleting the file after listing makes the second row's download fail with the server's
        // "Not Found" text; the picker must stay open.
        new File(folder.getRoot(), "music/rock/Second.ogg").delete();
        list.getChildAt(1).findViewById(R.id.buttonA).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        list.getChildAt(0).findViewById(R.id.buttonA).performClick();
        ProgressDialog again = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Destroying the screen during the second download must dismiss its dialog.
        controller.pause().stop().destroy(); // e.g. turned while downloading
        assertFalse(again.isShowing());
        // The download finishes after the screen is gone, and no result intent may be set on the
        // destroyed activity.
        waitFor(() -> !searching()); // the download ends after the screen, which takes no result
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getResultIntent());
    }

    /**
     * Returns one row whatever the query asks: the four values fill the requested columns in
     * order, so a query for other than four columns fails in MatrixCursor.addRow. The assertions
     * read the first value as the track name, the third as the album and the fourth as the path.
     */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it is read at query time, so the
         * test sets it before the activity starts.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * The uri, selection, arguments and order are all ignored.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { "Home Tune", "Me", "Demos", path });
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void myMusicListsTheDevicesTracksWithoutLinkAndReturnsOneAtOnce() throws Exception {
        File file = folder.newFile("tune.mp3");
        Files.write(file.toPath(), song);
        Media.path = file.getAbsolutePath();
        // Registered under the "media" authority, the one MediaStore uses, so the activity's
        // device-track query reaches this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // The "local_music" extra switches the picker to the device's tracks.
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class,
                new Intent().putExtra("local_music", true)).setup().get();
        waitFor(() -> activity.findViewById(R.id.music_progress_loading).getVisibility() == View.GONE);
        ListView list = list(activity);
        // Device mode hides the genre spinner and lists the single provider row with no footer,
        // unlike the online list.
        assertEquals(View.GONE, activity.findViewById(R.id.genre_spinner).getVisibility());
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Demos", ((TextView) row.findViewById(R.id.album_title)).getText().toString());
        // Device tracks have no link, so buttonB is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.buttonB).getVisibility());

        // Choosing a device track finishes at once, with no download, returning the provider's
        // name and the original file path.
        row.findViewById(R.id.buttonA).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Home Tune", result.getStringExtra("track_name"));
        assertEquals(file.getAbsolutePath(), result.getStringExtra("track_path"));
    }
}
