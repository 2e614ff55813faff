package com.galrono.pixgram.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.galrono.sunflower.SunflowerUtils;

/**
 * The one base of the app's screens: up navigation, the screen transitions and the hooks that
 * screens override.
 */
public class BaseActivity extends FragmentActivity {
    protected int screenId;
    protected int page;
    protected int viewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen();
        selectDefaultPage();
        ActionBar bar = getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(shouldShowBack());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SunflowerUtils.Logger.log(getScreenName(), "screen shown");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && shouldShowBack() && !isFinishing()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isBackHandled())
            applyExitTransition();
    }

    public void startActivityWithTransition(Intent intent, int transition) {
        startActivity(intent);
        applyTransition(transition);
    }

    public void launchActivityForResult(Intent intent, int requestCode, int transition) {
        startActivityForResult(intent, requestCode);
        applyTransition(transition);
    }

    /** Plays a transition: 2 and 4 fade, 3 slides in, 5 slides back; any other value is an anim. */
    protected void applyTransition(int transition) {
        switch (transition) {
        case 0:
            break;
        case 2:
        case 4:
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
        case 3:
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
            break;
        case 5:
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
            break;
        default:
            overridePendingTransition(transition, android.R.anim.fade_out);
        }
    }

    protected void applyExitTransition() {
        applyTransition(2);
    }

    /** Whether back closes the screen with its exit transition. */
    protected boolean isBackHandled() {
        return true;
    }

    protected boolean shouldShowBack() {
        return true;
    }

    protected boolean isSearchEnabled() {
        return true;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    protected boolean isPromptEnabled() {
        return true;
    }

    protected boolean isBannerEnabled() {
        return true;
    }

    protected boolean isAdEnabled() {
        return true;
    }

    protected void setViewState(int state) {
        viewState = state;
    }

    protected void showErrorState() {
        setViewState(4);
    }

    public void onRetry() {
        setViewState(0);
    }

    protected void setupScreen() {
    }

    protected void setScreenId(int id) {
        screenId = id;
    }

    protected void selectDefaultPage() {
    }

    protected void selectPage(int page) {
        this.page = page;
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    protected boolean isClosing() {
        return isFinishing() || isDestroyed();
    }
}
