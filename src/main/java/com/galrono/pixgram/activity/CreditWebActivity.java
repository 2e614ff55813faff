/*
 * Shows the license and credits page, loaded from a URL in the string resources, inside a WebView.
 * A WebViewClient keeps every link inside the same WebView and swaps a loading indicator with the
 * page as each page starts and finishes. A WebChromeClient only logs load progress. The page
 * starts zoomed out to fit its width, with pinch zoom and JavaScript turned on.
 */
package com.galrono.pixgram.activity;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrono.pixgram.R;
import com.galrono.sunflower.SunflowerUtils;

public class CreditWebActivity extends BaseActivity
{
	private static final String TAG = CreditWebActivity.class.getSimpleName();

	private WebViewClient webViewClient = new PageWebViewClient();
	private WebChromeClient chromeClient = new ProgressChromeClient();

	private String licenseUrl;
	private WebView webView;
	private View loadingIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_credit);
		setupActionBar();

		this.loadingIndicator = findViewById(R.id.loadingIndicatorView);
		this.webView = (WebView) findViewById(R.id.webView);
		configureWebView(this.webView);

		// Enable zooming
		this.webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		// Fixes text zoom at 100 percent, so the system font-size setting does not scale the page
		// text.
		this.webView.getSettings().setTextZoom(100);
		this.webView.getSettings().setJavaScriptEnabled(true);

		// Prepare and display the page
		this.webView.clearHistory();
		this.webView.setWebViewClient(webViewClient);
		this.webView.setWebChromeClient(chromeClient);
		// Kept in a field so the URL that was loaded is still available after onCreate.
		this.licenseUrl = getString(R.string.license_url);
		this.webView.loadUrl(licenseUrl);

		this.setTitle(R.string.license_credit);
	}

	@Override
	public void onDestroy()
	{
		// Loads an empty page before teardown so the WebView stops showing and running the loaded
		// page.
		this.webView.loadData("", "text/html", "utf-8");
		super.onDestroy();
	}

	private void setupActionBar()
	{
		ActionBar appBar = getActionBar();
		appBar.setDisplayHomeAsUpEnabled(true);
		appBar.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up behaves like back, and the item is then also passed on to the superclass
				// handler.
				super.onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only one of the indicator and the WebView is visible at a time; the hidden one is set to
	 * GONE.
	 */
	private void showLoading(boolean loading)
	{
		this.loadingIndicator.setVisibility((loading) ? View.VISIBLE : View.GONE);
		this.webView.setVisibility((loading) ? View.GONE : View.VISIBLE);
	}

	private void configureWebView(WebView webview)
	{
		// An initial scale of 1, together with overview mode and a wide viewport, makes the page
		// open zoomed out to fit the screen width.
		webview.setInitialScale(1);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
	}

	protected class ProgressChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			SunflowerUtils.Logger.log(TAG, String.format("WebChromeClient onProgressChanged, %d", newProgress));
			super.onProgressChanged(view, newProgress);
		}
	}

	protected class PageWebViewClient extends WebViewClient
	{

		/**
		 * Returning true after loading the URL here keeps every clicked link inside this WebView
		 * instead of handing it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			SunflowerUtils.Logger.log(TAG, "WebViewClient onPageStarted");

			super.onPageStarted(view, url, favicon);

			// Show the indicator
			showLoading(true);
		}

		/**
		 * The indicator is hidden and the options menu rebuilt on every page finish, including
		 * pages reached by following links.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			SunflowerUtils.Logger.log(TAG, "WebViewClient onPageFinished");

			super.onPageFinished(view, url);

			// Hide the indicator
			showLoading(false);

			// Update ActionBar
			invalidateOptionsMenu();
		}
	}

}
