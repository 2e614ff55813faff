package com.galrono.pixgram.activity;

import static com.galrono.pixgram.SocialStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.InstagramHelper;
import com.galrono.pixgram.service.photo.Album;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstagramLoginActivityTest {
    /**
     * The token follows the # of the redirect, so REDIRECT + "tok123" hands over token tok123.
     */
    private static final String REDIRECT = "http://redirect.example/#access_token=";
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SocialStandIn standIn;
    private InstagramLoginActivity activity;
    private WebView webView;
    private WebViewClient client;

    private void open(boolean withPhotos) throws Exception {
        standIn = new SocialStandIn(temp.getRoot(), withPhotos);
        activity = Robolectric.setupActivity(InstagramLoginActivity.class);
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so no server is left running into the next test.
        standIn.server.stop();
    }

    @Test
    public void redirectWithTheTokenLoadsThePhotosIntoOneAlbumAndAnswersOk() throws Exception {
        open(true);
        // The page first loaded asks for response_type=token, so the token comes back in the
        // redirect URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("response_type=token"));
        String denied = "http://redirect.example/?error=access_denied";
        // A redirect with an error and no token is taken over by the client, which returns true
        // and loads that URL into the WebView instead of signing in.
        assertTrue(client.shouldOverrideUrlLoading(webView, denied));
        assertEquals(denied, shadowOf(webView).getLastLoadedUrl());
        // With a token, the screen signs in, loads the photos and finishes in the background.
        assertTrue(client.shouldOverrideUrlLoading(webView, REDIRECT + "tok123"));
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, Album.getInstagramAlbums().size());
        Album album = Album.getInstagramAlbums().get(0);
        assertEquals(activity.getString(R.string.ig_album_name), album.getName());
        assertEquals(2, album.getPhotoCount());
        assertEquals(standIn.fileUrl("instagram/cat.png"), album.getCoverPath());
        assertTrue(InstagramHelper.isLoggedIn());
        assertEquals("ada", InstagramHelper.getUser().getUsername());
    }

    @Test
    public void aFailedSignInIsToldAndWithNoPhotosTheScreenStaysWithNoResult() throws Exception {
        open(false);
        // With an empty folder the sign-in fails and an alert tells the user.
        client.shouldOverrideUrlLoading(webView, REDIRECT + "tok123");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(AppPrefs.isInstagramLoggedIn());
        // Writing only user.txt lets the user load while leaving no photos.
        new File(temp.getRoot(), "instagram").mkdirs();
        Files.write(new File(temp.getRoot(), "instagram/user.txt").toPath(), "ada\n".getBytes());
        client.shouldOverrideUrlLoading(webView, REDIRECT + "tok123");
        // The loading indicator gone means the attempt has ended. With no photos the web view
        // stays, no result is set and no album is made.
        waitFor(() -> InstagramHelper.isLoggedIn()
                && activity.findViewById(R.id.loadingIndicatorView).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(Album.getInstagramAlbums().isEmpty());
    }

    @Test
    public void aLoadErrorLeavesTheScreen() throws Exception {
        open(true);
        // A load error finishes the screen with RESULT_CANCELED straight away, with no looper run
        // needed.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://instagram.com/");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
