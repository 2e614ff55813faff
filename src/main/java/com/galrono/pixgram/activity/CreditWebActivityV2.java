/*
 * Shows the page named by the credit_url string resource in an embedded WebView, with a loading
 * view in its place while a page loads. onCreate finds the views, sets scaling and zoom, attaches
 * both clients and only then starts the load. PageClient's start and finish callbacks switch
 * between the loading view and the page through setLoading.
 */
package com.galrono.pixgram.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrono.pixgram.R;

import com.galrono.sunflower.SunflowerUtils;

public class CreditWebActivityV2 extends BaseActivity {
    private static final String TAG = CreditWebActivityV2.class.getSimpleName();

    private WebView webView;
    private View backButton;

    private View progressView;
    private WebViewClient webViewClient = new PageClient();
    private WebChromeClient webChromeClient = new ChromeClient();


    /**
     * A 1 percent initial scale with overview mode and a wide viewport opens the page zoomed out
     * to its full width.
     */
    private void configureWebView(final WebView webView) {
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
    }

    /**
     * Keeps exactly one of the two views shown: true shows the loading view and removes the
     * WebView from layout, false does the reverse.
     */
    private void setLoading(boolean on) {
        progressView.setVisibility(on ? View.VISIBLE : View.GONE);
        webView.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_web);

        progressView = findViewById(R.id.loading_view);
        webView = (WebView) findViewById(R.id.web_view);
        configureWebView(webView);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Pins text at 100 percent so the system font size setting does not rescale page text.
        webView.getSettings().setTextZoom(100);

        webView.clearHistory();
        // Clients are attached before loadUrl so the first load already fires onPageStarted and
        // onPageFinished.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        String urlString = getString(R.string.credit_url);
        webView.loadUrl(urlString);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }



    @Override
    protected String getScreenName() {
        return "Acknowledge";
    }

    @Override
    public void onDestroy() {
        // Swaps in an empty HTML page so the loaded content is dropped before the activity is torn
        // down.
        webView.loadData("", "text/html", "utf-8");
        super.onDestroy();
    }

    protected class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads each link in this same WebView and returns true, so navigation stays on this
            // screen.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SunflowerUtils.Logger.log(TAG, "WebViewClient onPageFinished");
            super.onPageFinished(view, url);

            setLoading(false);
            // Makes the options menu be rebuilt once the page has loaded.
            invalidateOptionsMenu();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SunflowerUtils.Logger.log(TAG, "WebViewClient onPageStarted");
            super.onPageStarted(view, url, favicon);
            setLoading(true);
        }
    }

    protected class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            SunflowerUtils.Logger.log(TAG, String.format("WebChromeClient onProgressChanged, %d", newProgress));
            super.onProgressChanged(view, newProgress);
        }
    }
}
