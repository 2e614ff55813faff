/*
 * Shows the photos of one album in a grid and lets the user toggle their selection toward a global
 * limit, then moves on to the storyboard. onCreate reads the Album from the intent, sets the title
 * from PhotoManager's selection counts, starts loading the album's photos and attaches
 * PhotoGridAdapter to the grid; the load callback switches between the spinner, the grid and the
 * empty view. Selection state is held by PhotoManager and each Photo, so every tap goes through
 * PhotoManager.toggleSelection and then refreshes both the cell's mark and the title.
 */
package com.galrono.pixgram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.widget.IconicTextView;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerLevel2Activity extends BaseActivity {

	// ============================================================================================================
	// Protected Member Variables
	// ============================================================================================================
	protected String photoFilter;
	
	protected String albumName;
	
	protected Album album;
	
	protected GridView photoGrid;
	protected GridView albumGrid;
	protected RelativeLayout emptyView;
	protected ProgressBar loadingProgress;
	protected PhotoGridAdapter adapter;
	
	// ============================================================================================================
	// Public Methods
	// ============================================================================================================
	
	/**================================================================================================
	 * Called when the activity is first created.
	 *=================================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_picker_level_2);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Both grid fields are looked up from the same id, so they hold the same view; showLoading
        // and hideLoading switch it through albumGrid, while the adapter and the scroll listener
        // are set through photoGrid.
        albumGrid = (GridView)findViewById(R.id.album_grid_2);
        photoGrid = (GridView)findViewById(R.id.album_grid_2);
        emptyView = (RelativeLayout)findViewById(R.id.empty_view);
        loadingProgress = (ProgressBar)findViewById(R.id.photo_progress_loading);
        adapter = new PhotoGridAdapter();
        
        // The launching intent must carry a Parcelable Album under "album"; its name and id are
        // read straight away with no null check.
        album = getIntent().getParcelableExtra("album");
        albumName = album.getName();
        photoFilter = album.getId();
        // The title depends only on PhotoManager's counts and the album fields, so it can be set
        // before any photos are loaded.
        updateTitle();
        
        // Until the load callback supplies a list, the adapter reports a count of zero rather than
        // failing.
        loadAlbumPhotos();
        photoGrid.setAdapter(adapter);
        
	    // With pauseOnScroll false and pauseOnFling true, the image loader keeps loading while the
	    // user drags the grid but pauses during flings.
	    PauseOnScrollListener listener = new PauseOnScrollListener(PGApp.getImageLoader(), false, true);
	    photoGrid.setOnScrollListener(listener);
    }
    
	@Override 
	protected boolean isPromptEnabled() { return false; }
	
	/**================================================================================================
	 * Show loading anim
	 *=================================================================================================*/
    void showLoading() {
    	loadingProgress.setVisibility(View.VISIBLE);
    	albumGrid.setVisibility(View.GONE);
    	// The empty view is hidden too, so an earlier empty result doesn't linger under the
    	// spinner.
    	setEmptyViewVisible(false);
    }
    
	/**================================================================================================
	 * Hide loading anim
	 *=================================================================================================*/
    void hideLoading() {
    	loadingProgress.setVisibility(View.GONE);
    	albumGrid.setVisibility(View.VISIBLE);
    }
    
	/**================================================================================================
	 * Empty view only show when photo count is ZERO
	 *=================================================================================================*/
    private void setEmptyViewVisible(boolean visible) {
    	if (emptyView != null) {
    		emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
    }
    
	@Override
	protected boolean isBannerEnabled() {
		return false;
	}
	
	/**================================================================================================
	 * Load the photos of the album
	 *=================================================================================================*/
    public void loadAlbumPhotos() {
    	// onStart shows the spinner, and onComplete hides it and then shows either the
    	// grid content or the empty view.
    	album.loadPhotos(new TaskCallback<ArrayList<Photo>>() {
			@Override
			public void onComplete(ArrayList<Photo> retValue, String errorMessage) {
				hideLoading();
				// A null or empty result shows the empty view and leaves the adapter's previous
				// list in place; notifyDataSetChanged is needed because setPhotos only swaps the
				// list reference.
				if (retValue != null && retValue.size() > 0) {
					adapter.setPhotos(retValue);
					adapter.notifyDataSetChanged();
					setEmptyViewVisible(false);
				}
				else {
					setEmptyViewVisible(true);
				}				
			}

			@Override
			public void onProgress(Long... progress) { }

			@Override
			public void onStart() {
				showLoading();
			}      		
    	});        
    }
    
	/**================================================================================================
	 * Update title with the selected photo count
	 *=================================================================================================*/
	public void updateTitle() {
		// Two format strings are used: when the count filtered by the album id is zero, the title
		// gets the album name, the total selected and the maximum; otherwise the album's own count
		// is added. For example, 3 selected here out of 12 overall with a limit of 30 fills the
		// second format with (name, 3, 12, 30).
		int selected = PhotoManager.countSelected(photoFilter);
		String title;
		if (selected == 0) {
			title = String.format(getString(R.string.source_level2_title), albumName, PhotoManager.getSelectedCount(), PhotoManager.getMaxCount());
		} else {
			title = String.format(getString(R.string.source_level2_title_selected), albumName, selected, PhotoManager.getSelectedCount(), PhotoManager.getMaxCount());
		}
		
		setTitle(title);		
	}
	
	// ============================================================================================================
	// Overrided Activity Methods
	// ============================================================================================================
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_select:
			// Show storyboard
	        Intent i = new Intent(this, StoryboardActivity.class);
	        // With FLAG_ACTIVITY_CLEAR_TOP, if a StoryboardActivity is already in the task, the
	        // activities above it, this one included, are cleared rather than a second storyboard
	        // being stacked on top.
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityWithTransition(i, 4);
            break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected void applyExitTransition() { applyTransition(5); }
	
	// ============================================================================================================
	// Adapters
	// ============================================================================================================	
	/*-------------------------------------------------------
	 * List adapter for photo grid view
	 * ------------------------------------------------------*/
	class PhotoGridAdapter extends BaseAdapter {
		/**
		 * Null until setPhotos is called; getPhotos swaps in an empty list so the count and
		 * lookups work before loading finishes.
		 */
		private List<Photo> photos;
		private LayoutInflater inflater;
		
	    public PhotoGridAdapter() {
	        inflater = LayoutInflater.from(PhotoPickerLevel2Activity.this);
	    }

		public void setPhotos(List<Photo> photos) {
			this.photos = photos;
		}
	    
	    public List<Photo> getPhotos() {
	    	if (photos == null) {
	    		photos = new ArrayList<Photo>();
	    	}
	    	
	    	return photos;
	    }

		@Override
		public int getCount() {	
			return getPhotos().size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null, which getView treats as a cell with nothing to
			// bind.
			return position < getPhotos().size() ? getPhotos().get(position) : null;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		/**================================================================================================
		 * Photo grid holder
		 *=================================================================================================*/
    	public class ViewHolder {
    	    public IconicTextView selectedMark;
    	    public ImageView photoIcon;
    	}

		/**================================================================================================
		 * Create or reuse photo grid view holder
		 *=================================================================================================*/
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		final Photo photo = (Photo)getItem(position);
    		ViewHolder holder;
    		if (convertView == null) {
    		    convertView = inflater.inflate(R.layout.layout_photo_grid_item, parent, false);
    		    
    		    // The holder is cached as the cell view's tag, so a recycled cell skips the
    		    // findViewById lookups.
    		    holder = new ViewHolder();
        	    holder.selectedMark = (IconicTextView)convertView.findViewById(R.id.selected_mark);
    		    holder.photoIcon = (ImageView)convertView.findViewById(R.id.photo_icon);
    		    // The listener is attached once per new cell view and stays on it through
    		    // recycling, so it reads the current position from the photo view's tag instead of
    		    // capturing position.
    		    holder.photoIcon.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					int pos = (Integer)v.getTag(R.id.ID_PHOTO_POS);
    					// Adding is refused only when the global selected count has reached the
    					// maximum; deselecting is always allowed. With a maximum of 30 and 30
    					// selected, tapping an unselected photo shows the message, while tapping a
    					// selected one drops the count to 29.
    					Photo p = (Photo) getItem(pos);
                        
        				// Reach maximum selected photos
                        if (PhotoManager.getSelectedCount() == PhotoManager.getMaxCount() && !p.isSelected()) {
                            DialogUtils.showMessage(PhotoPickerLevel2Activity.this, "", getString(R.string.source_reach_maximum));
                        } else {	    					
	        				PhotoManager.toggleSelection(p);
	        				// The mark view was stored as a tag on the photo view when the cell
	        				// was built, so the click can reach it without the holder.
	        				View selectedMarkView = (View)v.getTag(R.id.ID_PHOTO_SELECT); 
	        				if (selectedMarkView != null) {
	        					selectedMarkView.setVisibility(p.isSelected() ? View.VISIBLE : View.GONE);
	        				}
	        				
	        				// The title is refreshed after each toggle so both counts in it stay
	        				// current.
	        				updateTitle();
                        }
    				}
    		    });

    		    convertView.setTag(holder);
    		    holder.photoIcon.setTag(R.id.ID_PHOTO_SELECT, holder.selectedMark);
    		} else {
    		    holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// Set on every bind, new or recycled, because the click listener and the pre-draw
    		// listener both read the position from here.
    		holder.photoIcon.setTag(R.id.ID_PHOTO_POS, position);
    		if (photo != null) {
    			// Mark selected photo
    			if (!photo.isSelectionSynced()) {
    				// PhotoManager brings the photo's selected flag up to date before isSelected
    				// is read below.
    				PhotoManager.syncSelection(photo);
    			}
    			
    			holder.selectedMark.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);

	    		// Load the photo once the view has a size
    			final ImageView photoView = holder.photoIcon;
    			// A recycled cell already has a size and loads at once; a new one has zero width
    			// and height until layout, so loading is put off to the first pre-draw.
    			if (isLaidOut(photoView)) {
    				PGApp.displayImage(photo.getUri(), holder.photoIcon);
    			} else {
    				photoView.setTag(R.id.ID_PHOTO_POS, position);
    				photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
    					public boolean onPreDraw() {
				            ViewTreeObserver vto  = photoView.getViewTreeObserver();
				            // Returning true lets the frame draw while the listener stays
				            // registered, so the check runs again on the next pre-draw until the
				            // view has a size.
				            if (!vto.isAlive()) {
				                return true;
				            } else if (photoView.getWidth()==0 || photoView.getHeight()==0) {
				                return true;
				            }
				            // The listener is removed before loading so each one requests the
				            // image only once.
				            vto.removeOnPreDrawListener(this);

    	                    // The position is read at draw time rather than captured, so a cell
    	                    // rebound in the meantime shows its current photo.
    	                    int pos = (Integer) photoView.getTag(R.id.ID_PHOTO_POS);
    	                    Photo p = (Photo) getItem(pos);	    	             
    	                    PGApp.displayImage(p.getUri(), photoView);	    
				            
				            return true;
				        }
    				});
				}
    		}    		
    		
    		return convertView;
        }
    	
		/**
		 * A view counts as laid out once both its width and its height are positive.
		 */
		private boolean isLaidOut(View view) {
	        return view.getWidth() > 0 && view.getHeight() > 0;
	    }
	}
}
