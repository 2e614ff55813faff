package com.galrono.pixgram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Album;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * The stand-in server on a folder of test photos (Facebook: "Ada Lovelace" with the albums Family
 * of 1 photo and Holidays of 2; Instagram: "ada" with 2 photos) or on an empty folder.
 */
public class SocialStandIn {
    public final StandInServer server;

    public SocialStandIn(File folder, boolean withPhotos) throws Exception {
        String[] photos = { "facebook/Family/dinner.png", "facebook/Holidays/beach.png", "facebook/Holidays/hill.jpg",
                "instagram/cat.png", "instagram/dog.png" };
        // An empty array skips the loop, so with withPhotos false no files or folders are made.
        for (String path : withPhotos ? photos : new String[0]) {
            File file = new File(folder, path);
            // Creates the service and album folders, such as facebook/Holidays, before
            // ImageIO.write opens the file inside them.
            file.getParentFile().mkdirs();
            // The last three characters of the path, png or jpg, name the ImageIO format.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), path.substring(path.length() - 3), file);
        }
        if (withPhotos) {
            Files.write(new File(folder, "facebook/user.txt").toPath(), "Ada Lovelace\n".getBytes());
            Files.write(new File(folder, "instagram/user.txt").toPath(), "ada\n".getBytes());
        }
        server = new StandInServer(folder, 0);
        // The addresses are set only after the server exists, because they are built from its base
        // URL.
        AppPrefs.setGraphUrl(server.getBaseUrl() + "/graph");
        AppPrefs.setInstagramUrl(server.getBaseUrl() + "/instagram");
        // Clearing the session and both album caches keeps results from an earlier test from
        // leaking into this one.
        Session.setActiveSession(null);
        Album.clearFacebookAlbums();
        Album.clearInstagramAlbums();
    }

    public String fileUrl(String path) {
        return server.getBaseUrl() + "/files/" + path;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the deadline, sleeps 5 ms and runs the pending main-looper tasks so
        // that posted callbacks are delivered. Once 10 s have passed, the assertion fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
