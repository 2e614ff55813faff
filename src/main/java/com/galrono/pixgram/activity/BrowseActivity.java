/*
 * Shows the saved clips one per page in a swipeable pager and lets the user share, delete or
 * re-edit the clip on the current page. Clips come from Clip's already-loaded list or from an
 * asynchronous load, are copied into the activity, and then setupViews wires the pager and the
 * buttons. The clip list, the pager's current index, the adapter's map of live fragments and
 * fragmentRef are shared state, so every page change or deletion updates the title, the button
 * layout and the tracked fragment together. Leaving the screen by back or up first passes through
 * a rate-app dialog, which is limited to once a day.
 */
package com.galrono.pixgram.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.util.ShareUtils;
import com.galrono.pixgram.widget.IconicTextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BrowseActivity extends BaseActivity
{
	private static final String TAG = BrowseActivity.class.getSimpleName();
    /**
     * Preferences key holding the time in milliseconds when the review dialog was last answered;
     * Long.MAX_VALUE marks it as never to be shown again.
     */
    private static String reviewTimestampKey = "review_timestamp";

	private ViewPager pager;
	private PhotoPagerAdapter pagerAdapter;

	/**
	 * Private copy of the clips being browsed; pager positions index straight into this list.
	 */
	private ArrayList<Clip> clips;
	/**
	 * Clip id taken from the launching intent; the browser opens on the clip with this id.
	 */
	private long startClipId;
	/**
	 * Pager position of startClipId, worked out by indexOfClip once the clips are known.
	 */
	private int startIndex;

	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	private IconicTextView deleteButton;
    private IconicTextView shareButton;
	private IconicTextView editButton;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_browser_share);

		// Show up button
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // Load the clips
        if (Clip.getLoadedClips().isEmpty())
			Clip.loadClips(null, null, null, null, new TaskCallback<List<Clip>>()
            {
                // Looked up lazily in onStart; onComplete expects onStart to have set it already.
                private ProgressBar progressBar;

                @Override
                public void onStart()
                {
                    if (progressBar == null)
                        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(Long... values)
                {
                }

                @Override
                public void onComplete(List<Clip> retValue, String errorMessage)
                {
                    // With a null or empty result setClips is not called, so setupViews does not
                    // run and only the progress bar is hidden.
                    if (retValue != null && retValue.size() > 0)
					    setClips(retValue);
                    progressBar.setVisibility(View.INVISIBLE);
				}
			});
		else
			setClips(Clip.getLoadedClips());
	}

	/**
	 * Linear search by clip id; with ids [7, 9, 12] and clipId 9 it returns 1, and any id not in
	 * the list gives 0, the first page.
	 */
	private int indexOfClip(long clipId)
	{
		for (int pos = 0; pos < clips.size(); pos++)
		{
			if (clips.get(pos).getId() == clipId)
				return pos;
		}
		return 0;
	}

	@Override
	public void onBackPressed()
	{
        // Show the rate app dialog
        boolean dialogOpen = maybeShowReviewDialog();
        // While the dialog is up the user stays here; the next back press finds a fresh timestamp
        // (or Long.MAX_VALUE) and navigates.
        if (!dialogOpen)
        {
            goToStart();
        }
	}

	@Override
	protected void applyExitTransition()
	{
		applyTransition(5);
	}

	/**
	 * Both flags together clear the current task, so StartActivity becomes its root and back
	 * cannot return to the browser.
	 */
	protected void goToStart()
	{
		Intent startIntent = new Intent(this, StartActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityWithTransition(startIntent, 5);
		finish();
	}

	// This method tests if the rate app dialog should be shown
    private boolean maybeShowReviewDialog()
    {
        boolean dialogOpen = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 0, so on the first back press timeDiff equals the current epoch
        // time and the dialog shows.
        long lastReviewTime = prefs.getLong(reviewTimestampKey, 0);
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // 86400000 ms is 24 hours; if the dialog was answered with "remind me later" at time T, it
        // appears again only after T + 86400000.
        long timeDiff = currentTime - lastReviewTime;

        // It's been one day since last review popup opened
        if (timeDiff > 86400000L)
        {
            // Inflate the content view
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.dialog_review_app, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means back or an outside tap cannot close the dialog; only the
            // three buttons below dismiss it.
            final AlertDialog alertDialog = builder.setView(view)
                    .setCustomTitle(getLayoutInflater().inflate(R.layout.dialog_title_review_app, null))
                    .setCancelable(false).show();
            alertDialog.show();

            ((Button) view.findViewById(R.id.button_rate)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRateLink();
                    // Long.MAX_VALUE makes currentTime - lastReviewTime negative from then on, so
                    // the one-day test never passes again.
                    saveReviewTimestamp(Long.MAX_VALUE);
                    alertDialog.dismiss();
                }
            });
            ((Button) view.findViewById(R.id.button_remind_me_later)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the time the dialog was opened rather than the click time, which
                    // restarts the one-day wait.
                    saveReviewTimestamp(currentTime);
                    alertDialog.dismiss();
                }
            });
            ((Button) view.findViewById(R.id.button_no_rate)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveReviewTimestamp(Long.MAX_VALUE);
                    alertDialog.dismiss();
                }
            });

            dialogOpen = true;
        }

        return dialogOpen;
    }

    /**
     * Opens AppPrefs.RATE_URL through ACTION_VIEW, letting whichever app handles the link show it.
     */
    private boolean openRateLink()
    {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.RATE_URL));
        startActivityWithTransition(rateIntent, 0);
        return true;
    }

    // Change the timestamp in the shared prefs
    private void saveReviewTimestamp(long timestamp)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(reviewTimestampKey, timestamp);
        // apply() writes to disk in the background, so the method returns before the write is
        // done.
        editor.apply();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up goes through onBackPressed so it also gets the review dialog check and the
				// return to StartActivity.
				onBackPressed();
				result = true;
				break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
		}
		return result;
	}
    
	/**
	 * Points fragmentRef at the fragment for this position only if the adapter has already created
	 * it; otherwise the old reference stays.
	 */
	private void updateFragmentRef(int position)
	{
        PhotoPageFragment frag = pagerAdapter.getFragment(position);
        if (frag != null)
        {
            fragmentRef = new WeakReference<PhotoPageFragment>(frag);
        }
	}

    /**
     * Refreshes the fragment fragmentRef points to, if it is still alive; the weak reference does
     * not keep a destroyed page in memory.
     */
    private void refreshCurrentFragment()
    {
        if (fragmentRef != null && fragmentRef.get() != null)
            fragmentRef.get().refresh();
    }

    /**
     * Copying the list means the clips.remove in deleteCurrentClip changes only this activity's
     * list, not the list that was passed in.
     */
    private void setClips(List<Clip> clips)
    {
        // Store a reference to the clips in activity
        this.clips = new ArrayList<Clip>(clips);

        // Update start index based on the clip we received
        startClipId = getIntent().getLongExtra("pos", 0);
        // The "pos" extra is read as a clip id, not a position, and defaults to 0 when absent.
        startIndex = indexOfClip(startClipId);

        // Load up the view
        setupViews();
    }

	private void setupViews()
	{
		// Find the animations
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// Store a ref to all the widgets
		editButton = (IconicTextView) findViewById(R.id.btn_edit);
		shareButton = (IconicTextView) findViewById(R.id.btn_share);
		deleteButton = (IconicTextView) findViewById(R.id.btn_delete);

		// Setup pager
		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter reads the activity's clips field, so setClips must assign it before this
		// point.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			// refreshCurrentFragment runs before updateFragmentRef, so the page being left is
			// refreshed and only then is the reference moved to the new page.
			@Override
			public void onPageSelected(int position)
			{
                updateTitle(position);
                refreshCurrentFragment();
				updateFragmentRef(position);
                updateButtonLayout();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		// Title and buttons for the start page are set directly at the end of this method and do
		// not depend on this call firing a page change.
		pager.setCurrentItem(startIndex);

		deleteButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                refreshCurrentFragment();
				// Only the Yes button deletes; the No button has a null listener, so it just
				// closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(BrowseActivity.this).setMessage(R.string.delete_prompt).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener()
                {
					public void onClick(DialogInterface dialog, int which)
					{
						deleteCurrentClip();
					}
				}).setNegativeButton(R.string.confirm_no, null).show();
				DialogUtils.styleDialog(BrowseActivity.this, dialog);
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				String title = String.format(Locale.US, getString(R.string.share_app_content_title));
				String body = String.format(Locale.US, getString(R.string.share_app_content));
				String linkChooser = getString(R.string.share_app_title);

				Clip clip = getCurrentClip();
				if (clip != null)
				{
					// The share intent carries the current clip's share path and is started with
					// request code 0; with no clips nothing happens.
					Intent s = ShareUtils.createShareIntent(linkChooser, title, clip.getSharePath());
					BrowseActivity.this.startActivityForResult(s, 0);
				}
			}
		});

		editButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                refreshCurrentFragment();
				// Yes replaces the current project with a session built from this clip's photos,
				// then opens the storyboard with the clean-start extra set to true.
				AlertDialog dialog = new AlertDialog.Builder(BrowseActivity.this).setMessage(R.string.edit_project_prompt).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Start over
						ArrayList<Photo> photos = getCurrentClip().getPhotos();
						ProjectManager.startProject(ProjectSession.fromPhotos(photos));

						// Open the storyboard
						Intent pagerIntent = new Intent(BrowseActivity.this, StoryboardActivity.class);
						pagerIntent.putExtra(StoryboardActivity.EXTRA_CLEAN_START, true);
						startActivityWithTransition(pagerIntent, 3);
					}
				}).setNegativeButton(R.string.confirm_no, null).show();
				DialogUtils.styleDialog(BrowseActivity.this, dialog);
			}

		});

        updateTitle(startIndex);
        updateButtonLayout();
    }

   /**
    * A clip whose photo list is null or empty has nothing to edit, so the edit button is removed
    * from the layout and the share button's weight goes from 1.0 to 2.0.
    */
   private void updateButtonLayout()
    {
        Clip clip = getCurrentClip();
        if (clip != null && (clip.getPhotos() == null || clip.getPhotos().isEmpty()))
        {
            LinearLayout.LayoutParams btnShareParams = ((LinearLayout.LayoutParams) shareButton.getLayoutParams());
            btnShareParams.weight = 2.0f;
            shareButton.setLayoutParams(btnShareParams);
            editButton.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout.LayoutParams btnShareParams = ((LinearLayout.LayoutParams) shareButton.getLayoutParams());
            btnShareParams.weight = 1.0f;
            shareButton.setLayoutParams(btnShareParams);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitle(int pos)
    {
        // Positions are zero-based, so the first of five clips gets the format arguments 1 and 5.
        String title = String.format(getString(R.string.browse_title_format), pos+1, clips.size());
        setTitle(title);
    }

    /**
     * Returns the clip at the pager's index, the last clip when the index has run past the end of
     * the list, and null when the list is empty.
     */
    private Clip getCurrentClip()
    {
        Clip clip = null;

        int item = pager.getCurrentItem();
        if (item >= clips.size())
        {
            // Index past the end: fall back to the last clip
            int choose = clips.size() - 1;
            if (choose >= 0)
                clip = clips.get(choose);
        }
        else
            clip = clips.get(item);

        return clip;
    }

    /**
     * Deletion is asynchronous, and the list and pager change only once the callback reports
     * success; a failed delete leaves the screen as it was.
     */
    private void deleteCurrentClip()
    {
        final int item = pager.getCurrentItem();
        if (item < clips.size())
            Clip.deleteClip(clips.get(item), new TaskCallback<Boolean>()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onProgress(Long... values)
                {
                }

                @Override
                public void onComplete(Boolean retValue, String errorMessage)
                {
                    if (retValue == true)
                    {
                        // Deleting the only remaining clip leaves nothing to browse, so the
                        // activity returns to StartActivity.
                        if (clips.size() <= 1)
                            goToStart();
                        else
                        {
                            // 2 cases:
                            // 1. Last item -> Need to remove and move to previous
                            // 2. Any other item -> Remove and reset current index
                            int newIndex = item;
                            // With three clips and index 2 selected, the new index is 1; with
                            // index 0 selected it stays 0 and the next clip moves into that slot.
                            if (item == clips.size() - 1)
                                newIndex = item-1;

                            // Remove from list
                            clips.remove(item);

                            // Update the contents
                            pagerAdapter.notifyDataSetChanged();
                            // Setting the adapter again makes the pager rebuild its pages from the
                            // shortened list instead of keeping fragments for old positions.
                            pager.setAdapter(pagerAdapter);
                            pager.setCurrentItem(newIndex);

                            // Update title and buttons; the index may not have changed, so no
                            // page change reports it
                            updateTitle(newIndex);
                            updateButtonLayout();
                        }
                    }
                }
            });
    }

    /**
     * Weak reference to the fragment of the page the user is on; getItem sets it the first time
     * the start page's fragment exists.
     */
    WeakReference<PhotoPageFragment> fragmentRef;

	/**
	 * Builds one PhotoPageFragment per clip position and records the live ones in a position-keyed
	 * map so the activity can reach the visible page.
	 */
	private class PhotoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
	{
        SparseArray<PhotoPageFragment> fragments = new SparseArray<PhotoPageFragment>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			PhotoPageFragment fragment = null;

			if (clips != null)
			{
				// The creation date is formatted in the device's current locale with medium date
				// and time styles.
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getResources().getConfiguration().locale);
				String descCreateDate = df.format(clips.get(position).getCreateDate());
				fragment = PhotoPageFragment.newInstance(position, clips.get(position).getMediaPath(), clips.get(position).getCoverPath(), descCreateDate);
                fragments.put(position, fragment);
                // The first time the pager creates the start page, fragmentRef picks it up; until
                // then each new page makes another attempt.
                if (fragmentRef == null)
                    updateFragmentRef(startIndex);
			}

			return fragment;
		}

		@Override
		public int getCount()
		{
			return (clips != null)?clips.size():0;
		}

        /**
         * Removes the position from the map so getFragment returns null for pages the pager has
         * torn down.
         */
        @Override
        public void destroyItem (View container, int position, Object object)
        {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public PhotoPageFragment getFragment (int position)
        {
            return fragments.get(position);
        }
	}

}
