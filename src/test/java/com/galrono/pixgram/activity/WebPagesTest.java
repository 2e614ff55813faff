/*
 * Checks the three bundled web pages under Robolectric. Each activity loads a page from
 * android_asset into its WebView and closes on up or back. The licence test calls the recorded
 * WebViewClient by hand to check the loading indicator. assertPage reads the same asset through
 * AssetManager to confirm that it exists and has a heading.
 */
package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.galrono.pixgram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void licensePageShowsTheIndicatorWhileLoadingAndUpCloses() {
        CreditWebActivity activity = Robolectric.setupActivity(CreditWebActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/license.html", shadow.getLastLoadedUrl());

        // Robolectric's WebView does not load pages, so the client's start and finish callbacks
        // are called directly. The indicator must be visible between them, then gone with the
        // WebView shown.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingIndicatorView).getVisibility());
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingIndicatorView).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Up is sent as the android.R.id.home menu item through onOptionsItemSelected, which must
        // finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creditAndPrivacyPagesLoadTheirBundledPagesAndBackCloses() throws Exception {
        assertPage(CreditWebActivityV2.class, "file:///android_asset/credit.html");
        assertPage(PrivacyWebActivity.class, "file:///android_asset/privacy.html");
    }

    private void assertPage(Class<? extends Activity> type, String url) throws Exception {
        Activity activity = Robolectric.setupActivity(type);
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        String page = new String(activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1)).readAllBytes());
        assertTrue(page.contains("<h1>"));
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
