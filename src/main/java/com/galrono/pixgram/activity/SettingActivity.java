/*
 * Builds a settings screen in which the activity places a preference fragment in its content area,
 * and that fragment wires the information entries and reacts to the Facebook and Instagram login
 * switches. Turning a login switch on starts a connect flow: a Facebook session is opened, or an
 * Instagram login activity is started for a result. Turning it off clears the shown name and that
 * service's albums. The names shown as switch summaries are read from AppPrefs on each start and
 * written back when a flow ends. The activity hands every activity result to the active Facebook
 * session so a session login begun from this screen can finish.
 */
package com.galrono.pixgram.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.FacebookHelper;
import com.galrono.pixgram.service.InstagramHelper;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.util.DeviceInfo;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.sunflower.SunflowerUtils;

public class SettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The home-up arrow this enables is handled in onOptionsItemSelected, where it acts like
		// the back button.
		getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        PrefsFragment mPrefsFragment = PrefsFragment.newInstance();
        // android.R.id.content is the activity's root content view, so no layout of its own is
        // set. Because replace swaps out whatever fragment is already in that container, a
        // fragment restored on recreation is swapped out rather than stacked under a new one.
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();

        setTitle(getString(R.string.setting_title));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
            return true; 
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void setupScreen()
	{
		setScreenId(4);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, then the result goes to the active Facebook session, so a login begun
        // by FacebookHelper.openSession with UI allowed can complete.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Runs the settings list: the preferences come from XML, and setupPreferences attaches click
     * handlers and a change listener on every start, which onStop removes again.
     */
    public static class PrefsFragment extends PreferenceFragment {

        SharedPreferences sharedPreferences;
        /**
         * Rebuilt on each onStart by setupPreferences; the one from the previous start was
         * unregistered in onStop, so only one is registered at a time.
         */
        SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
        /**
         * Marks the Instagram login activity's result so onActivityResult can tell it apart from
         * other results.
         */
        final int instagramRequestCode = 102;

        /**
         * An unchecked cast, unlike openCreditPage and openRatePage, which test the host with
         * instanceof first.
         */
        SettingActivity getSettingActivity() { return (SettingActivity)getActivity(); }


        public static PrefsFragment newInstance() {
        	return new PrefsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up in setupPreferences come from this resource; a key missing from
            // it yields null, and the matching setup step is skipped.
            addPreferencesFromResource(R.xml.preference);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Set up on every start rather than once in onCreate, so registration pairs with the
            // unregister in onStop and the summaries are refreshed from AppPrefs each time the
            // screen shows.
            setupPreferences();
        }

        @Override
        public void onStop() {
            super.onStop();
            if ( sharedPreferences != null && preferenceChangeListener != null ) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            }
        }

        /**
         * Attaches the click handlers, fills the version and account summaries from stored values,
         * then registers the listener that reacts to the login switches.
         */
        void setupPreferences() {

            Preference share = findPreference("preferenceInformationShare");
            if ( share != null ) {
                share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return openCreditPage();
                    }
                });
            }

            Preference rate = findPreference("preferenceInformationRate");
            if ( rate != null ) {
                rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return openRatePage();
                    }
                });
            }

            Preference suggestion = findPreference("preferenceInformationHelp");
            if ( suggestion != null ) {
                suggestion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return sendFeedback();
                    }
                });
            }

            Preference version = findPreference("preferenceInformationVersion");
            if ( version != null ) {
                version.setSummary(SunflowerUtils.getVersionName(getActivity()));
            }

            // Logged in to Facebook but with no stored name: reconnect without login UI just to
            // fetch the name. In every other case the stored name is shown (empty when logged out)
            // without being saved again.
            if ( AppPrefs.isFacebookLoggedIn() && AppPrefs.getFacebookName().length() == 0 ) {
                connectFacebook(false);
            }
            else {
                showFacebookName(AppPrefs.getFacebookName(), false);
            }

            // The summary is set only when logged out or when a name is stored. For example,
            // logged in with name "" makes the test false, so the summary from XML stays as it is.
            if ( !AppPrefs.isInstagramLoggedIn() || AppPrefs.getInstagramName().length() != 0 ) {
            	showInstagramName(AppPrefs.getInstagramName(), false);
            }

            // Only the two login keys are acted on, compared ignoring case; changes to any other
            // key pass through with no effect.
            preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                    if ( key.equalsIgnoreCase("preferenceSocialFbLogin") ) {
                        boolean login = sharedPreferences.getBoolean(key, false);
                        if ( login ) {
                            // With an existing session the connect runs without UI; otherwise
                            // login UI is allowed so the user can sign in.
                            if ( FacebookHelper.hasSession(getActivity()) ) {
                                connectFacebook(false);
                            }
                            else {
                                connectFacebook(true);
                            }
                        }
                        else {
                            disconnectFacebook();
                        }
                    }

                    // A separate if rather than else-if, though one key can match at most one of
                    // the two tests.
                    if ( key.equalsIgnoreCase("preferenceSocialIgLogin") ) {
                        boolean login = sharedPreferences.getBoolean(key, false);
                        if ( login ) {
                            connectInstagram();
                        }
                        else {
                            disconnectInstagram();
                        }
                    }
                    
                }
            };

            // Kept in a field so onStop unregisters the same preferences object the listener was
            // registered on.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        /**
         * Returning true tells the preference that the click was handled, even when the host is
         * not a SettingActivity and nothing opens.
         */
        boolean openCreditPage() {
            if ( getActivity() instanceof SettingActivity ) {
                SettingActivity parent = (SettingActivity)getActivity();
                Intent intent = new Intent(parent, CreditWebActivity.class);
                parent.startActivityWithTransition(intent, 0);
            }
            return true;
        }

        boolean openRatePage() {
            if ( getActivity() instanceof SettingActivity ) {
                SettingActivity parent = (SettingActivity)getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.RATE_URL));
                parent.startActivityWithTransition(intent, 0);
            }
            return true;
        }

        boolean sendFeedback() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to apps that send email.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_addr)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            // The feedback_content format receives the device model, the app version and the OS
            // version, in that order.
            intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.feedback_content), DeviceInfo.getDeviceModel(), DeviceInfo.getAppVersion(getActivity()), DeviceInfo.getOsVersion()));

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.feedback_menu_title)));
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessage(getActivity(), R.string.suggest_email_error);
            }

            return true;
        }

        /**
         * The status callback is installed before the session is opened. A session that opens
         * later, for example after login UI, still fetches the user once it is open and has
         * permissions. If openSession returns true at once, the user is fetched directly. Each
         * call replaces the previous callback.
         */
        boolean connectFacebook(boolean allowUi) {

            FacebookHelper.setStatusCallback(new FacebookHelper.StatusCallback() {

                @Override
                public void onStatusChanged(Session session, SessionState state, Exception exception) {
                    if (session.isOpened() && FacebookHelper.hasPermissions(session)) {
                        fetchFacebookUser();
                    }
                }
            });

            if ( FacebookHelper.openSession(getSettingActivity(), allowUi) ) {
                fetchFacebookUser();
            }

            return true;
        }

        boolean disconnectFacebook() {
            // The summary and the stored name are cleared first, then the Facebook albums, then
            // the session is logged out.
            showFacebookName("", true);
            Album.clearFacebookAlbums();
            FacebookHelper.logout();
            return true;
        }

        void fetchFacebookUser() {
            FacebookHelper.requestUser(new FacebookHelper.UserCallback() {

                @Override
                public void onUser(GraphUser user) {
                    // Saving the name means the next setupPreferences shows it instead of
                    // reconnecting to fetch it.
                    showFacebookName(user.getName(), true);
                }
            });
        }

        /**
         * save is false when showing values already stored and true when the name comes from a
         * finished connect or a disconnect.
         */
        void showFacebookName(String name, boolean save) {
            Preference fbLoginPreference = findPreference("preferenceSocialFbLogin");
            if ( fbLoginPreference != null ) {
                fbLoginPreference.setSummary(name);
            }
            if ( save ) {
                AppPrefs.setFacebookName(name);
            }
        }

        boolean connectInstagram() {
        	if ( InstagramHelper.isLoggedIn() ) {
        		// Already logged in: the current username is shown but not saved, so the name and
        		// login flag in AppPrefs stay unchanged.
        		showInstagramName(InstagramHelper.getUser().getUsername(), false);
        	}
        	else {
	            Intent intent = new Intent(getSettingActivity(), InstagramLoginActivity.class);
	            startActivityForResult(intent, instagramRequestCode);
        	}
            return true;        
        }

        boolean disconnectInstagram() {
            // Saving an empty name also clears the stored Instagram login flag (see
            // showInstagramName).
            showInstagramName("", true);
            Album.clearInstagramAlbums();
            return true;
        }

        void showInstagramName(String name, boolean save) {
            Preference igLoginPreference = findPreference("preferenceSocialIgLogin");
            if ( igLoginPreference != null ) {
                igLoginPreference.setSummary(name); 
            }
            if ( save ) {
                AppPrefs.setInstagramName(name);
                // The login flag follows the name: a non-empty name sets it true, and "" sets it
                // false.
                AppPrefs.setInstagramLoggedIn(name.length() > 0);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // The result code is not read. Success is judged by InstagramHelper.isLoggedIn(), so a
            // cancelled login leaves the summary as it was.
            if ( requestCode == instagramRequestCode && InstagramHelper.isLoggedIn() ) {
                showInstagramName(InstagramHelper.getUser().getUsername(), false);
            }
        }
    }
	
}
