package com.galrono.pixgram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.galrono.pixgram.config.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the manifest's launcher activity in PGApp, with the services'
 * settings at the stand-in server's address, and writes the home screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Run with the standin system property set to use another server; otherwise it expects one
        // on port 8765 of this machine.
        String server = System.getProperty("standin", "http://127.0.0.1:8765");
        AppPrefs.setMusicUrl(server);
        AppPrefs.setGraphUrl(server + "/graph");
        AppPrefs.setInstagramUrl(server + "/instagram");
        AppPrefs.setAppsUrl(server + "/apps");
        PGApp app = PGApp.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named in the launch intent is loaded by reflection, so the test follows
        // whatever activity the manifest marks as launcher. setup carries it through create, start
        // and resume.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ImageView cover = home.findViewById(R.id.header);
        // Polls up to 500 times with 10 ms sleeps, running looper work each time. If the header
        // never gets an image, the screen is drawn anyway.
        for (int i = 0; i < 500 && cover.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = home.getWindow().getDecorView();
        // Because of the NATIVE graphics mode on the class, drawing the decor view into this
        // bitmap yields real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
