/*
 * Checks NetworkUtils' list of other apps against a StandInServer serving a temporary folder,
 * where addApp writes one properties file per package. One list is followed through a first fetch,
 * an unforced update within a day, forced updates that return the same apps or a new one, and a
 * forced update after the server has stopped. The list and the new-apps flag carry over between
 * these steps through the app's stored state, and the apps URL is pointed at this server through
 * AppPrefs.
 */
package com.galrono.pixgram.service.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrono.pixgram.config.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void addApp(String pkg, String name) throws Exception {
        // Each file holds a single name=<name> line and is named after its package under apps.
        Files.writeString(new File(folder.getRoot(), "apps/" + pkg + ".properties").toPath(), "name=" + name + "\n");
    }

    @Test
    public void updateKeepsTheListAndFlagsNewAppsUntilTheListIsRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        folder.newFolder("apps");
        addApp("com.example.one", "One");
        addApp("com.example.two", "Two");
        // These bytes exist only so that com.example.two has an icon file. Its icon URL must then
        // point to files/apps/com.example.two.png on the server.
        Files.write(new File(folder.getRoot(), "apps/com.example.two.png").toPath(), new byte[] {1, 2, 3});
        StandInServer server = new StandInServer(folder.getRoot(), 0);
        AppPrefs.setAppsUrl(server.getBaseUrl() + "/apps");
        try {
            // The new-apps flag is false before any fetch and true after the first. Reading the
            // list with getApps clears it again.
            assertFalse(NetworkUtils.hasNewMoreApps(context));
            NetworkUtils.update(context, false).get();
            assertTrue(NetworkUtils.hasNewMoreApps(context));
            assertEquals(2, NetworkUtils.getApps(context).size());
            assertFalse(NetworkUtils.hasNewMoreApps(context));
            assertEquals(server.getBaseUrl() + "/files/apps/com.example.two.png",
                    NetworkUtils.getApps(context).get(1).getIconUrl());

            // Within a day only a forced update fetches; the same apps again raise no flag.
            addApp("com.example.three", "Three");
            // An unforced update this soon after the last fetch keeps two apps even though a third
            // was added. The third is then deleted, so the forced fetch returns the same two and
            // raises no flag.
            NetworkUtils.update(context, false).get();
            assertEquals(2, NetworkUtils.getApps(context).size());
            new File(folder.getRoot(), "apps/com.example.three.properties").delete();
            NetworkUtils.update(context, true).get();
            assertFalse(NetworkUtils.hasNewMoreApps(context));

            // A forced fetch that finds com.example.three sets the flag, and the new app is
            // expected at index 1 of the list.
            addApp("com.example.three", "Three");
            NetworkUtils.update(context, true).get();
            assertTrue(NetworkUtils.hasNewMoreApps(context));
            assertEquals("Three", NetworkUtils.getApps(context).get(1).getName());
        } finally {
            server.stop();
        }
        // With the server down the kept list stays.
        NetworkUtils.update(context, true).get();
        assertEquals(3, NetworkUtils.getApps(context).size());
    }
}
