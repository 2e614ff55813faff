/*
 * Shows an Instagram OAuth authorization page in a WebView and turns a successful login into one
 * saved photo album. onCreate sets up the WebView and loads the authorize page. LoginWebViewClient
 * watches every navigation, and when InstagramHelper recognizes the redirect it completes the
 * login, marks the account as logged in and calls loadInstagramAlbums. That method fetches photos,
 * saves an album built from them and returns RESULT_OK to the caller. Page-load callbacks and the
 * photo fetch both use setLoadingVisible, which shows either the loading indicator or the WebView.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.sunflower.SunflowerUtils.Logger;
import com.galrono.pixgram.service.InstagramHelper;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.InstagramAlbum;
import com.galrono.pixgram.service.photo.Photo;

import java.util.ArrayList;
import java.util.Date;

public class InstagramLoginActivity extends BaseActivity {

    private static final String	TAG	                = InstagramLoginActivity.class.getSimpleName();

    private View	            loadingIndicatorView;
    private WebView	            webView;
    /**
     * Both clients are built when the activity is constructed, so they already exist when onCreate
     * attaches them.
     */
    private WebViewClient	    webViewClient	    = new LoginWebViewClient();
    private WebChromeClient	    webChromeClient	    = new ProgressWebChromeClient();

    private String	            loginUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_instagram_login);
        configureActionBar();
        loadingIndicatorView = findViewById(R.id.loadingIndicatorView);
        webView = (WebView) findViewById(R.id.webView);

        // Runs before the settings below: an initial scale of 1 with overview mode and a wide
        // viewport opens the page zoomed out to the view's width.
        configureWebView(webView);

        // Pinch zoom is allowed, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Fixes text scaling at 100 percent so the login form keeps its layout.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts the page with no history, cached pages or saved form entries from earlier visits.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // response_type=token asks for the token to come back on the redirect, which
        // shouldOverrideUrlLoading intercepts instead of loading.
        loginUrl = "https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://redirect.example/&response_type=token";
        webView.loadUrl(loginUrl);
        setTitle(R.string.ig_login);
    }

    @Override
    public void onDestroy() {
        webView.loadData("", "text/html", "utf-8");
        super.onDestroy();
    }

    /**
     * Called only after a successful login. For example, 25 fetched photos give one album with a
     * count of 25, the first photo's URI as its cover, and the current time for both dates. If the
     * result is null or empty, the screen stays open with the loading indicator hidden and the
     * WebView shown again.
     */
    protected void loadInstagramAlbums() {
        InstagramHelper.fetchPhotos(new TaskCallback<ArrayList<Photo>>() {

            @Override
            public void onStart() {
                setLoadingVisible(true);
            }

            @Override
            public void onProgress(Long... values) {}

            @Override
            public void onComplete(ArrayList<Photo> retValue, String errorMessage) {
                setLoadingVisible(false);
                if (retValue != null && retValue.size() > 0) {
                    Photo p = retValue.get(0);
                    InstagramAlbum album = new InstagramAlbum(getString(R.string.ig_album_name), "", p.getUri(),
                            retValue.size(), new Date(), new Date());
                    ArrayList<Album> instagramAlbums = new ArrayList<Album>();
                    instagramAlbums.add(album);
                    Album.saveInstagramAlbums(instagramAlbums);
                    Intent i = new Intent();
                    setResult(RESULT_OK, i);
                    // Leaves with the RESULT_OK set just above.
                    onBackPressed();
                }
            }
        });
    }

    // action bar
    private void configureActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void showErrorState() {
        setViewState(4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The Up arrow closes the screen like Back, and no result is set first, so the caller
            // gets the default canceled result.
            super.onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    // loading
    private void setLoadingVisible(boolean loading) {
        // The two views are always set to opposite visibility.
        loadingIndicatorView.setVisibility(loading ? View.VISIBLE : View.GONE);
        webView.setVisibility(!loading ? View.VISIBLE : View.GONE);
    }

    private void configureWebView(WebView webview) {
        webview.setInitialScale(1);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
    }

    protected class ProgressWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logger.log(TAG, String.format("WebChromeClient onProgressChanged, %d", newProgress));
            super.onProgressChanged(view, newProgress);
        }
    }

    protected class LoginWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true below means the WebView never loads the redirect itself, and any
            // other URL is loaded explicitly in the same view.
            if (InstagramHelper.isRedirectUrl(url)) {
                InstagramHelper.completeLogin(new TaskCallback<InstagramHelper.LoginResult>() {

                    @Override
                    public void onProgress(Long... values) {}

                    @Override
                    public void onComplete(InstagramHelper.LoginResult retValue,
                            String errorMessage) {
                        // A failed login shows its message. Otherwise the account is marked as
                        // logged in first, then photos are fetched to build the album list.
                        if (retValue == null) {
                            DialogUtils.showMessage(InstagramLoginActivity.this, null, errorMessage);
                            return;
                        }
                        AppPrefs.setInstagramLoggedIn(true);
                        loadInstagramAlbums();
                    }

                    @Override
                    public void onStart() {}
                });
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log(TAG, "WebViewClient onPageStarted");
            super.onPageStarted(view, url, favicon);
            // Each page load hides the WebView behind the indicator until onPageFinished shows it
            // again.
            setLoadingVisible(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log(TAG, "WebViewClient onPageFinished");
            super.onPageFinished(view, url);
            setLoadingVisible(false);
            // Rebuilds the options menu after every finished page.
            invalidateOptionsMenu();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error closes the screen without setting a result.
            onBackPressed();
        }

    }
}
