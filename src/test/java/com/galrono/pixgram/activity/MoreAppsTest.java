/*
 * Robolectric tests for two screens that list other apps: MoreappActivity with a ListView and
 * MoreAppActivityV2 with a RecyclerView. serveTwoApps writes two properties files into an apps
 * folder and serves the temporary folder through a StandInServer. It points the apps URL in
 * AppPrefs at that folder and starts StartActivity, waiting until its star badge shows. Each test
 * then opens a screen and runs the main looper. It lays out the list so its rows exist and checks
 * spinner and list visibility, row texts, the store intent and finishing. The third test gives a
 * stopped server's URL to see how both screens handle a failed fetch.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that never call serveTwoApps, which is why stop() checks it.
     */
    private StandInServer server;
    /**
     * Kept so the first test can resume the home screen again after visiting the list and see the
     * badge cleared.
     */
    private ActivityController<StartActivity> home;

    /** Serves two apps, which the home screen fetches when it starts: it shows the star badge once it shows again. */
    private void serveTwoApps() throws Exception {
        // Each file name minus ".properties" is the package id the tests expect in the store link,
        // and its name and text keys fill the row, as the first test asserts.
        File apps = folder.newFolder("apps");
        Files.writeString(new File(apps, "com.example.one.properties").toPath(), "name=One\ntext=First app\n");
        Files.writeString(new File(apps, "com.example.two.properties").toPath(), "name=Two\ntext=Second app\n");
        // The server is created on port 0 and the URL is read back from getBaseUrl, so no fixed
        // port is assumed.
        server = new StandInServer(folder.getRoot(), 0);
        // The path after the base URL is the folder created above, so the two files are what the
        // screens fetch.
        AppPrefs.setAppsUrl(server.getBaseUrl() + "/apps");
        home = Robolectric.buildActivity(StartActivity.class).setup();
        // Each poll pauses and resumes the home screen, because the badge is only re-evaluated
        // when it shows again; without that the condition would never change.
        SocialStandIn.waitFor(() -> home.pause().resume().get().findViewById(R.id.star_badge).getVisibility() == View.VISIBLE);
    }

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    /**
     * ListView and RecyclerView create their child rows only on layout, so getChildAt would return
     * null without this exact 480 by 1600 pass.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /**
     * The id must name a TextView inside the given row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void moreAppsShowsTheSpinnerThenTheAppsAndATapOpensTheStore() throws Exception {
        serveTwoApps();
        // Only create() runs, so the state checked next is the one before any fetch result can
        // arrive.
        ActivityController<MoreappActivity> controller = Robolectric.buildActivity(MoreappActivity.class).create();
        MoreappActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview_moreapp);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Advancing the looper clock by eight seconds lets the posted fetch result run and replace
        // the spinner with the list.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_loading).getVisibility());
        // One row for each properties file served.
        assertEquals(2, list.getCount());
        layout(list);
        assertEquals("One", text(list.getChildAt(0), R.id.app_name));
        assertEquals("Second app", text(list.getChildAt(1), R.id.app_text));

        // Tapping the second row must open the store page for com.example.two, the id taken from
        // its file name.
        list.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.two", store.getDataString());

        // The action bar's home item closes the list.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // Resuming home again after the visit must leave the star badge INVISIBLE.
        home.pause().resume();
        assertEquals(View.INVISIBLE, home.get().findViewById(R.id.star_badge).getVisibility());
    }

    @Test
    public void otherVersionShowsAHeaderAndTheAppsAndBackCloses() throws Exception {
        serveTwoApps();
        MoreAppActivityV2 activity = Robolectric.setupActivity(MoreAppActivityV2.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        layout(list);
        // Three children: the header at position 0 pushes the two apps to positions 1 and 2.
        assertEquals(3, list.getChildCount());
        assertEquals("Our apps", text(list.getChildAt(0), R.id.header_title));
        assertEquals("One", text(list.getChildAt(1), R.id.app_name));
        assertEquals("Two", text(list.getChildAt(2), R.id.app_name));

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheServerDownAndNoAdsBothScreensShowNoRows() throws Exception {
        // The server is stopped before anything uses it, so the URL points at an address that no
        // longer answers.
        StandInServer down = new StandInServer(folder.getRoot(), 0);
        down.stop();
        AppPrefs.setAppsUrl(down.getBaseUrl() + "/apps");
        MoreAppActivityV2 activity = Robolectric.setupActivity(MoreAppActivityV2.class);
        // Advances the looper clock by sixteen seconds before both views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());

        // The ListView screen gets the same failing URL and must end with zero rows.
        MoreappActivity first = Robolectric.setupActivity(MoreappActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) first.findViewById(R.id.listview_moreapp)).getCount());
    }
}
