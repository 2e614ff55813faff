package com.galrono.pixgram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrono.pixgram.R;
import com.galrono.pixgram.SocialStandIn;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.InstagramAlbum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SocialStandIn standIn;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        standIn = new SocialStandIn(temp.getRoot(), true);
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        // The settings are hosted by a framework PreferenceFragment in android.R.id.content, so
        // this cast and lookup only work while the activity keeps them there.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() {
        standIn.server.stop();
    }

    private Intent click(String key) {
        Preference preference = fragment.findPreference(key);
        // The listener must report the click as handled by returning true. A key with no click
        // listener throws a NullPointerException here rather than failing the assertion.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        // getNextStartedActivity returns null when nothing was started, so callers that read the
        // intent fail with a NullPointerException in that case.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void informationEntries() {
        assertEquals("1.0", fragment.findPreference("preferenceInformationVersion").getSummary());
        assertEquals(CreditWebActivity.class.getName(), click("preferenceInformationShare").getComponent().getClassName());
        Intent rate = click("preferenceInformationRate");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(AppPrefs.RATE_URL, rate.getDataString());

        // The help entry's started intent carries the real mail intent in EXTRA_INTENT, as a
        // chooser does, so the test unwraps it before checking the address and the version text.
        Intent mail = click("preferenceInformationHelp").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.feedback_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));

        // checkActivities(true) makes Robolectric refuse to start intents that no installed
        // activity resolves. The second help click therefore finds no mail app, and the activity
        // must show the suggest_email_error dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("preferenceInformationHelp");
        assertEquals(activity.getString(R.string.suggest_email_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void socialSwitches() throws Exception {
        controller.pause().resume(); // partly covered, not stopped
        SwitchPreference facebook = (SwitchPreference) fragment.findPreference("preferenceSocialFbLogin");
        facebook.setChecked(true);
        // Facebook sign-in finishes asynchronously, so waitFor polls until the stored name
        // appears. Only then is the switch summary expected to show it.
        SocialStandIn.waitFor(() -> "Ada Lovelace".equals(AppPrefs.getFacebookName()));
        assertEquals("Ada Lovelace", facebook.getSummary());
        // An album is added before unchecking, so the test shows that sign-out empties the
        // Facebook album list rather than finding it already empty.
        Album.getFacebookAlbums().add(new Album("Holidays", "Holidays", "", 2, null, null));
        facebook.setChecked(false);
        assertEquals("", facebook.getSummary());
        assertEquals("", AppPrefs.getFacebookName());
        assertTrue(Album.getFacebookAlbums().isEmpty());

        SwitchPreference instagram = (SwitchPreference) fragment.findPreference("preferenceSocialIgLogin");
        instagram.setChecked(true);
        // Checking the Instagram switch does not sign in by itself. It starts
        // InstagramLoginActivity, and the summary changes only when that screen's result comes
        // back.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstagramLoginActivity.class.getName(), login.getComponent().getClassName());
        // The name is stored before RESULT_OK is delivered, as the login screen would store it,
        // because the summary shown afterwards must equal the stored name.
        AppPrefs.setInstagramName("ada");
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertEquals("ada", instagram.getSummary());
        Album.getInstagramAlbums().add(InstagramAlbum.createLoginAlbum(false));
        instagram.setChecked(false);
        assertEquals("", instagram.getSummary());
        assertEquals("", AppPrefs.getInstagramName());
        assertTrue(Album.getInstagramAlbums().isEmpty());
    }
}
