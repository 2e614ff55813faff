/*
 * Drives the home screen: the start button opens the storyboard, either with a saved project after
 * the user confirms or as a new project, and icons open settings, more apps and the store. A
 * header image cycles through bundled covers every two seconds while the activity is resumed. It
 * starts in onResume through showHeaderImage, which reposts itself, and stops in onPause. The
 * current cover index lives in the header view's tag, which the slideshow runnable and onResume
 * both read. A horizontal list of clips is reloaded on each resume and opens the browse screen on
 * a tap. Badges on the star and store icons are refreshed on resume and after the store is opened.
 */
package com.galrono.pixgram.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.apps.NetworkUtils;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.widget.IconicTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;
import java.util.Random;

public class StartActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	private final String moreAppKey = "PREF_ENTERED_MORE_APP"; 
	/**
	 * Preference key that records whether the store has been opened; the store badge shows until
	 * it is true.
	 */
	private final String storeEntryKey = "PREF_ENTERED_STORE_ACTIVITY";

	private ImageView starBadge;
	private ImageView storeBadge;

    private ImageView headerImage;

	/**
	 * Asset paths wrapped in the image loader's assets scheme. Callers pass any non-negative
	 * index, which showHeaderImage reduces modulo this array's length.
	 */
	private String[] coverImagePaths = new String[] {
			ImageDownloader.Scheme.ASSETS.wrap("images/cover3.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover023.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover4.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover012.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover014.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover017.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover5.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover019.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover020.jpg"),
			ImageDownloader.Scheme.ASSETS.wrap("images/cover029.jpg")};
	
	/**
	 * Bound to the main looper, so the slideshow runnable touches the header view on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run shows the next cover, and showHeaderImage posts this runnable again, so the
     * slideshow loops until stopSlideshow removes it.
     */
    private Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            // The index is not wrapped here; it keeps growing, and showHeaderImage takes it modulo
            // the array length.
            showHeaderImage( (Integer)headerImage.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX) + 1);
        }
    };

	
	private HListView clipList;
	private ProgressBar loadingBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_home);

        ProjectManager.initialize();

		Button btn = (Button) findViewById(R.id.home_start_button);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // With a saved project, the user chooses between resuming it and starting fresh;
                // otherwise a new project opens at once.
                if ( ProjectSession.hasSavedProject() ) {
                    AlertDialog dialog = (new AlertDialog.Builder(StartActivity.this)).setMessage(R.string.project_prompt)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ProjectSession.loadSavedProject(new TaskCallback<Boolean>() {

                                    private ProgressDialog progressDialog;

                                    @Override
                                    public void onStart() {
                                        // The spinner cannot be cancelled, so the user waits until
                                        // onComplete dismisses it.
                                        progressDialog = new ProgressDialog(StartActivity.this);
                                        progressDialog.setMessage(StartActivity.this.getString(R.string.loading_project_prompt));
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        DialogUtils.styleDialog(StartActivity.this, progressDialog);
                                    }

                                    @Override
                                    public void onProgress(Long... values) {

                                    }

                                    @Override
                                    public void onComplete(Boolean result, String errorMessage) {

                                        // The dismiss is skipped when the activity is already
                                        // finishing.
                                        if ( progressDialog != null && !StartActivity.this.isFinishing() ) {
                                            progressDialog.dismiss();
                                        }

                                        // On success the storyboard opens without
                                        // EXTRA_NEW_PROJECT, so it works on the loaded project; on
                                        // failure the error message is shown.
                                        if ( result ) {
                                    		Intent intent = new Intent(StartActivity.this, StoryboardActivity.class);
                                    		startActivityWithTransition(intent, 3);
                                        }
                                        else {
                                            DialogUtils.showMessage(StartActivity.this, null, errorMessage);
                                        }
                                    }

                                });
                            }})
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining discards the saved project before a new one is
                                // started.
                                ProjectSession.clearSavedProject();

                                //open story board activity
                                Intent intent = new Intent(StartActivity.this, StoryboardActivity.class);
                                intent.putExtra(StoryboardActivity.EXTRA_NEW_PROJECT, true);
                                startActivityWithTransition(intent, 3);
                            }})
                            .show();
                            // The style is applied to the dialog after show() has run.
                            DialogUtils.styleDialog(StartActivity.this, dialog);
                } 
                else {
                    //open story board activity
                    Intent intent = new Intent(StartActivity.this, StoryboardActivity.class);
                    intent.putExtra(StoryboardActivity.EXTRA_NEW_PROJECT, true);
                    startActivityWithTransition(intent, 3);
                }
			}
		});

        headerImage = (ImageView) findViewById(R.id.header);
        // The first cover is chosen at random, an index from 0 up to length minus one.
        headerImage.setTag(R.id.ID_HEADERVIEW_IMAGE_INDEX, new Random().nextInt(coverImagePaths.length));
        
		clipList = (HListView) findViewById(R.id.hListView1);
		// The empty header and footer views pad the ends of the list. The header shifts list
		// positions by one from adapter positions, so onItemClick sends the item id rather than
		// the position.
		clipList.addFooterView(new View(asActivity()));
		clipList.addHeaderView(new View(asActivity()));
		// Stays hidden until loadClips gets a non-empty result.
		clipList.setVisibility(View.INVISIBLE);

		IconicTextView setting = (IconicTextView) findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartActivity.this, SettingActivity.class);
				startActivityWithTransition(intent, 3);
			}
		});

        IconicTextView featuredApp = (IconicTextView) findViewById(R.id.star);
        featuredApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, MoreappActivity.class);
				startActivityWithTransition(intent, 3);
            }
        });

        IconicTextView store = (IconicTextView) findViewById(R.id.store);
        store.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, StoreActivity.class);
				startActivityWithTransition(intent, 3);

                // Recording the visit hides the store badge at once, since markStoreEntered
                // refreshes the badges.
                markStoreEntered(true);
            }
        });

		starBadge = (ImageView) findViewById(R.id.star_badge);
		storeBadge = (ImageView) findViewById(R.id.store_badge);

		loadingBar = (ProgressBar) findViewById(R.id.progress_loading);
	}

    /**
     * Lets the anonymous and inner classes pass this activity as a Context or listener.
     */
    public StartActivity asActivity() { return this; }
	
	@Override
	protected void onStart()
	{
        super.onStart();
        NetworkUtils.update(this, false);
	}
	
	@Override
	protected void onResume()
	{
        super.onResume();
        updateBadges();
        loadClips();
        // Shows the stored cover again and posts the next one, so the slideshow resumes where it
        // stopped.
        showHeaderImage( (Integer)headerImage.getTag(R.id.ID_HEADERVIEW_IMAGE_INDEX) );
	}
	
	
	@Override
	protected void onPause()
	{
        // Removes the pending runnable so the header stops changing while the activity is paused.
        stopSlideshow();
		super.onPause();
	}

    @Override
    protected boolean isBackHandled() {
        return false;
    }

    private void showHeaderImage(int index) {
        // Covers are cached only in memory. RGB_565 uses two bytes per pixel instead of
        // ARGB_8888's four.
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

        // The index wraps here: with ten covers, index 12 shows the cover at position 2.
        PGApp.getImageLoader().displayImage(coverImagePaths[index % coverImagePaths.length], headerImage, opts);

        // The raw, unwrapped index is stored so the next run adds one to it.
        headerImage.setTag(R.id.ID_HEADERVIEW_IMAGE_INDEX, index);
        // Each call posts exactly one delayed run, which keeps one pending slideshow step as long
        // as calls come only from the runnable and onResume.
        handler.postDelayed(slideshowTask, 2000);
    }

    private void stopSlideshow() {
        handler.removeCallbacks(slideshowTask);
    }

    /**
     * Adapter for the clip list; loadClips only creates it with a non-empty list.
     */
    class HomeClipAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Clip> clips;

        public HomeClipAdapter(Context context, List<Clip> clips) {
            inflater = LayoutInflater.from(context);
            this.clips = clips;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the clips' own ids, which onItemClick passes on.
            return true;
        }

        @Override
        public Object getItem(int position) {
            // A position at or past the end falls back to the first clip, so a non-empty list is
            // required.
            return ( position < clips.size() ? clips.get(position) : clips.get(0) );
        }

        @Override
        public int getCount() {
            return clips.size();
        }

        @Override
        public long getItemId(int position) {
            return ((Clip)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View newView = convertView;

            // A recycled row is reused, and only its image is reloaded.
            if(newView == null) {
                newView = inflater.inflate(R.layout.layout_browse_item, parent, false);
            }

            ImageView imageView = (ImageView)newView.findViewById(R.id.browse_image);

            Clip clip = (Clip)getItem(position);

            loadThumbnail(clip.getThumbnailPath(), imageView);

            return newView;
        }

        protected void loadThumbnail(String pathForIL, final ImageView photoView) {

            // If the view is already measured, the thumbnail loads at once; otherwise loading
            // waits for a pre-draw pass in which the view has a non-zero size.
            if (photoView.getWidth() > 0 && photoView.getHeight() > 0) {
                PGApp.displayImage(pathForIL, photoView);
            } else {
                final ViewTreeObserver observer = photoView.getViewTreeObserver();

                // no observer
                if (observer == null) {
                    PGApp.displayImage(pathForIL, photoView);
                } else {
                    // wait until the view has been measured before loading
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {

                            final ViewTreeObserver vto = photoView.getViewTreeObserver();

                            // The listener stays attached until the view has a non-zero size, then
                            // removes itself so the image loads only once; returning true lets
                            // drawing go on.
                            if (vto.isAlive() && photoView.getWidth() != 0 && photoView.getHeight() != 0) {
                                vto.removeOnPreDrawListener(this);
                                PGApp.displayImage(pathForIL, photoView);
                            }

                            return true;
                        }

                    });
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, BrowseActivity.class);
        // The "pos" extra holds the clip id from the adapter, not the list position.
        intent.putExtra("pos", id);
        startActivityWithTransition(intent, 2);
    }

    /**
     * Reloads the clips and rebuilds the list on every resume, showing the loading bar while the
     * task runs.
     */
    public void loadClips() {

        Clip.loadClips(null, null, null, null, new TaskCallback<List<Clip>>() {

        	@Override
            public void onStart() {
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(Long... values) {

            }

            @Override
            public void onComplete(List<Clip> result, String errorMessage) {

                // An empty result hides the list; a null result, or a missing list, keeps it as it
                // was. The loading bar hides in every case. This runs on every resume, so the
                // adapter is rebuilt each time.
                if ( result != null && result.size() > 0 && clipList != null ) {
                    clipAdapter = new HomeClipAdapter(asActivity(), result);
                    clipList.setAdapter(clipAdapter);
                    clipList.setOnItemClickListener(asActivity());
                    clipList.setVisibility(View.VISIBLE);
                }
                else if ( result != null && clipList != null ) {
                    clipList.setVisibility(View.INVISIBLE);
                }

                loadingBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Holds the adapter built by the latest non-empty load.
     */
    private HomeClipAdapter clipAdapter;

	private void updateBadges() {
		starBadge.setVisibility(shouldShowStarBadge() ? View.VISIBLE : View.INVISIBLE);
		storeBadge.setVisibility(shouldShowStoreBadge() ? View.VISIBLE : View.INVISIBLE);
	}
	
	private boolean shouldShowStarBadge() {
		// Whether there are new apps is left entirely to NetworkUtils, which onStart refreshes.
		return NetworkUtils.hasNewMoreApps(this);
	}
	
	private boolean shouldShowStoreBadge() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is false, so the badge shows until the store has been opened once.
		return !sp.getBoolean(storeEntryKey, false);
	}

	private void markStoreEntered(boolean isClicked) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// The argument is stored as given, so true hides the store badge and false would show it
		// again.
		editor.putBoolean(storeEntryKey, isClicked);
		editor.apply();
		updateBadges();
	}
	

}
