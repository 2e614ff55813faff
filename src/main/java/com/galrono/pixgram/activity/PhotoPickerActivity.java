/*
 * Lets the user choose an album as a photo source from an expandable list with two groups: group 0
 * holds social albums (Instagram entries first, then Facebook), and group 1 holds albums on the
 * device. onCreate builds the adapter and the two groups, then starts all three loads. Each load
 * first shows cached albums if there are any, then replaces them when its asynchronous callback
 * returns. The Instagram and Facebook lists are merged into the shared allAlbums list, which
 * becomes group 0. The loadingCount field and a weak reference to the group 0 header's spinner
 * work together so the spinner stays visible while any remote fetch is still running. Tapping an
 * album either starts the matching login or opens the next picker screen for that album.
 */
package com.galrono.pixgram.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.state.SourceState;
import com.galrono.pixgram.util.AlertHelper;
import com.galrono.pixgram.service.FacebookHelper;
import com.galrono.pixgram.service.InstagramHelper;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.service.photo.Album;
import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.pixgram.service.photo.InstagramAlbum;
import com.galrono.pixgram.service.photo.LocalAlbumLoader;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.ProjectManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoPickerActivity extends BaseActivity {

	/**
	 * Uses the animated list subclass so group clicks can expand and collapse with animation
	 * instead of the default toggle.
	 */
	private AnimatedExpandableListView listView;
	private AlbumListAdapter adapter;
	
	/**
	 * Per-source lists for group 0; mergeAlbums rebuilds allAlbums from these two in a fixed
	 * order, Instagram first.
	 */
	protected ArrayList<Album> instagramAlbums = new ArrayList<Album>();
	protected ArrayList<Album> facebookAlbums = new ArrayList<Album>();
	/**
	 * Always the same list object handed to group 0, so rebuilding it in place changes what the
	 * adapter shows.
	 */
	protected ArrayList<Album> allAlbums = new ArrayList<Album>();
	
	/**
	 * Request code that onActivityResult uses to tell the Instagram login result apart from
	 * results sent on to the Facebook session.
	 */
	final int instagramRequestCode = 102;
	/**
	 * Spinner in the group 0 header, captured in getGroupView; it is weak so a recycled or
	 * discarded header view is not kept alive. It stays null until the header is first bound.
	 */
	WeakReference<View> loadingView;
	/**
	 * Number of remote fetches that have started but not completed; the spinner is hidden only
	 * when this drops back to 0.
	 */
	int loadingCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_picker);
        
        adapter = new AlbumListAdapter(this);
        listView = (AnimatedExpandableListView) findViewById(R.id.expandable_listview);
        listView.setAdapter(adapter);
        
        // The groups must exist before loadAlbums runs, because updateGroup looks groups up by
        // position.
        this.createGroups();
        
        loadAlbums();

        setupListeners();
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}
	
	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}
	
	protected void updateTitle() {
		int photoCount = ProjectManager.getPhotoCount();
		// Fills source_title with the total photo count and the selected count taken from
		// ProjectManager.
		String title = String.format(getString(R.string.source_title), photoCount, ProjectManager.getSelectedCount());
		setTitle(title);
	}
	
	protected void setupListeners() {
		// With Universal Image Loader's flags, image loading keeps running during a normal scroll
		// and pauses only during a fling.
		final PauseOnScrollListener listener = new PauseOnScrollListener(PGApp.getImageLoader(), false, true);
        listView.setOnScrollListener(listener);
        
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                }
                else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's own non-animated toggle does
                // not also run.
                return true;
			}
        });
        
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Login placeholders take priority: an album that still needs a login starts the
				// matching login flow instead of opening the album.
				Album album = adapter.getAlbum(groupPosition, childPosition);
				
				if (album instanceof FacebookAlbum && album.isLoginRequired()) {
					loginFacebook(true);
				} else if (album instanceof InstagramAlbum && album.isLoginRequired()) {
					startInstagramLogin();
				} else {
					// Empty albums, such as a placeholder that needs no login, do nothing on tap.
					if (!album.isEmpty()) {
						Intent intent = new Intent(PhotoPickerActivity.this, PhotoPickerLevel2Activity.class);
						intent.putExtra("album", album);
						// Returns true in every branch, so the list treats the child click as
						// handled.
						startActivityWithTransition(intent, 2);
					}
				}
				return true;
			}
        });
	}
	
	protected void loginFacebook(boolean allowUi) {
		// A new listener is registered on each call; if openSession reports an open session
		// straight away, albums load without waiting for the callback.
		FacebookHelper.registerSessionListener(new SessionCallback(this));
		
		if (FacebookHelper.openSession(this, allowUi)) {
			loadFacebookAlbums();
		}
	}
	
	/**
	 * Static and holding only a weak reference, so a pending Facebook callback does not keep a
	 * closed activity in memory; callbacks after the activity is gone are ignored.
	 */
	private static class SessionCallback implements FacebookHelper.SessionListener {
		private final WeakReference<PhotoPickerActivity> activityRef;
		
		public SessionCallback(PhotoPickerActivity activity) {
			activityRef = new WeakReference<PhotoPickerActivity>(activity);
		}

		@Override
		public void onSessionStateChanged(Session session, SessionState state,
				Exception exception) {
			final PhotoPickerActivity activity = activityRef.get();
			
			if (activity != null) {
				// The albums load only when the session is both opened and valid according to
				// FacebookHelper.
				if (state.isOpened() && FacebookHelper.isSessionValid(session)) {
					activity.loadFacebookAlbums();
				} else {
					// A failed state with no exception adds no placeholder; the failure one
					// replaces the loading one.
					if (exception != null) {
						activity.facebookAlbums.clear();
						activity.addFacebookLoginAlbum(activity.getString(R.string.fb_album_query_failure));
					}
				}
				
			}
		}
	}
	
	/**
	 * Starts the three independent loads; their callbacks may finish in any order because each
	 * source updates only its own list or group.
	 */
	protected void loadAlbums() {
		loadLocalAlbums();
		updateFacebookLoginState();
		checkInstagramSession();
	}
	
	protected void loadLocalAlbums() {
		// Shows cached device albums at once, so group 1 is filled before the loader finishes.
		if (Album.getCachedLocalAlbums().size() > 0) {
			updateGroup(1, Album.getCachedLocalAlbums());
		}
		
		LocalAlbumLoader.load(new TaskCallback<ArrayList<Album>>() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onProgress(Long... progress) {
				
			}
			
			@Override
			public void onComplete(ArrayList<Album> retValue, String errorMessage) {
				// A null result leaves group 1 showing whatever was there before, cached or empty.
				if (retValue != null) {
					Album.saveLocalAlbums(retValue);
					updateGroup(1, retValue);
				}
			}
		});
	}
	
	/**
	 * A stored login gets a loading placeholder and a silent session open (no login UI). Otherwise
	 * an empty-text placeholder is added, which the click listener later turns into a login
	 * prompt.
	 */
	protected void updateFacebookLoginState() {
		if (FacebookHelper.isLoggedIn(this)) {
			addFacebookLoginAlbum(getString(R.string.album_loading));
			loginFacebook(false);
		} else {
			addFacebookLoginAlbum("");
		}
	}
	
	protected void addFacebookLoginAlbum(String info) {
		// The flag passed is true exactly when info is null or empty, so the loading and failure
		// placeholders are created with false.
		Album album = FacebookAlbum.createLoginAlbum(info == null || info.length() == 0);
		album.setDetailInfo(info);
		facebookAlbums.add(album);
		updateGroup(0, mergeAlbums());
	}
	
	/**
	 * Instagram entries are added first; the adapter relies on this to colour child 0 of group 0
	 * as Instagram.
	 */
	protected List<Album> mergeAlbums() {
		allAlbums.clear();
		allAlbums.addAll(instagramAlbums);
		allAlbums.addAll(facebookAlbums);
		return allAlbums;
	}
	
	protected void loadFacebookAlbums() {
		// Shows cached Facebook albums right away, replacing any placeholder, before the network
		// fetch returns.
		if (Album.getFacebookAlbums().size() > 0) {
			applyCachedFacebookAlbums();
		}
		
		SourceState.setFacebookUsed(true);
		FacebookHelper.fetchAlbums(new TaskCallback<ArrayList<Album>>() {

			@Override
			public void onStart() {
				// onStart and onComplete are paired so loadingCount stays balanced across the
				// Facebook and Instagram fetches; for example, after both start the count is 2,
				// and when Facebook finishes it is 1, so the spinner keeps turning until Instagram
				// finishes.
				loadingCount++;
				showLoading();
			}

			@Override
			public void onProgress(Long... progress) {
				
			}

			@Override
			public void onComplete(ArrayList<Album> retValue, String errorMessage) {
				loadingCount--;
				if (loadingCount == 0)
					hideLoading();
				// An empty list counts as a failure, as a null one does: the cache is cleared, the
				// Facebook entries are emptied, and a single failure placeholder is added.
				if (retValue != null && retValue.size() > 0) {
					Album.saveFacebookAlbums(retValue);
					applyCachedFacebookAlbums();
				} else {
					Album.clearFacebookAlbums();
					applyCachedFacebookAlbums();
					addFacebookLoginAlbum(getString(R.string.fb_album_query_failure));
				}
			}
		});
	}
	
	/**
	 * Replaces the Facebook entries with the cache's contents, which also removes any placeholder,
	 * then rebuilds group 0.
	 */
	protected void applyCachedFacebookAlbums() {
		facebookAlbums.clear();
		facebookAlbums.addAll(Album.getFacebookAlbums());
		updateGroup(0, mergeAlbums());
	}
	
	protected void startInstagramLogin() {
		launchActivityForResult(new Intent(this, InstagramLoginActivity.class), instagramRequestCode, 3);
	}
	
	/**
	 * Same placeholder scheme as Facebook: a loading entry while a stored session is refreshed, or
	 * an empty-text entry that prompts a login when tapped.
	 */
	protected void checkInstagramSession() {
		if (InstagramHelper.isLoggedIn()) {
			addInstagramLoginAlbum(getString(R.string.album_loading));
			refreshInstagramAlbums();
		} else {
			addInstagramLoginAlbum("");
		}
	}
	
	protected void addInstagramLoginAlbum(String info) {
		Album album = InstagramAlbum.createLoginAlbum(info == null || info.length() == 0);
		album.setDetailInfo(info);
		instagramAlbums.add(album);
		updateGroup(0, mergeAlbums());
	}
	
	/**
	 * The loading placeholder is replaced at once only if a cached album exists; otherwise it
	 * stays until the fetch completes.
	 */
	protected void refreshInstagramAlbums() {
		if (Album.getInstagramAlbums().size() > 0) {
			applyCachedInstagramAlbums();
		} 
		
		fetchInstagramAlbums();
	}
	
	protected void fetchInstagramAlbums() {
		SourceState.setInstagramUsed(true);
		InstagramHelper.fetchPhotos(new TaskCallback<ArrayList<Photo>>() {

			@Override
			public void onStart() {
				loadingCount++;
				showLoading();
			}

			@Override
			public void onProgress(Long... progress) {
				
			}

			@Override
			public void onComplete(ArrayList<Photo> retValue, String errorMessage) {
				loadingCount--;
				if (loadingCount == 0)
					hideLoading();
				// Instagram photos are grouped into one synthetic album: for example, 25 fetched
				// photos give one album with count 25, the first photo as cover, and both dates
				// set to the current time.
				if (retValue != null && retValue.size() > 0) {
					Photo p = retValue.get(0);
					InstagramAlbum album = new InstagramAlbum(getString(R.string.ig_album_name), "", p.getUri(), retValue.size(), new Date(), new Date());
					ArrayList<Album> albums = new ArrayList<Album>();
					albums.add(album);
					Album.saveInstagramAlbums(albums);
					applyCachedInstagramAlbums();
				} else {
					// On null or no photos, the cached album is dropped and a failure placeholder
					// takes the place of the Instagram entries.
					Album.clearInstagramAlbums();
					applyCachedInstagramAlbums();
					addInstagramLoginAlbum(getString(R.string.ig_album_query_failure));
				}
			}
		});
	}
	
	protected void applyCachedInstagramAlbums() {
		instagramAlbums.clear();
		instagramAlbums.addAll(Album.getInstagramAlbums());
		updateGroup(0, mergeAlbums());
	}
	
	/**
	 * Does nothing if the header has not been bound yet; getGroupView calls this again once it
	 * captures the spinner while loadingCount is above 0.
	 */
	protected void showLoading() {
		RotateAnimation rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Keeps the view at its final rotation when the animation ends.
        rotateAnim.setFillAfter(true);
        
        if (loadingView != null) {
        	if (loadingView.get() != null) {
        		loadingView.get().setVisibility(View.VISIBLE);
            	loadingView.get().setAnimation(rotateAnim);
        	}
        }
	}
	
	/**
	 * Both the wrapper and its referent are checked, since the header may not be bound yet or may
	 * have been collected.
	 */
	protected void hideLoading() {
		if (loadingView != null) {
        	if (loadingView.get() != null) {
        		loadingView.get().clearAnimation();
        		loadingView.get().setVisibility(View.INVISIBLE);
        	}
        }
	}
	
	@Override
	public void onRetry() {
		setViewState(View.INVISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateTitle();
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// getCallingActivity is non-null only when this screen was started for a result.
		if (this.getCallingActivity() != null) {
			setResult(RESULT_CANCELED);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful Instagram login only shows whatever the Instagram album cache holds at that
		// point. Any other result shows the failure alert.
		if (requestCode == instagramRequestCode) {
			if (resultCode == RESULT_OK) {
				applyCachedInstagramAlbums();
			} else {
				AlertHelper.showAlert(this, getString(R.string.ig_album_query_failure));
			}
		} else {
			// Any other request code is passed to the active Facebook session so it can complete a
			// login that opened another screen.
			Session session = Session.getActiveSession();
			if (session != null)
				session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cancel, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue;
	    switch (item.getItemId()) {
	        // Both the up button and the cancel item follow the same path as the back key.
	        case android.R.id.home:
	        case R.id.action_cancel:
	        	onBackPressed();
	            retValue = true;
	            break;
	        default:
	            retValue = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retValue;
	}
	
	/**
	 * Position 0 is the social group and position 1 is the local group. createGroups adds them in
	 * that order, and both updateGroup and the adapter use these fixed indices.
	 */
	private ArrayList<GroupItem> groups = new ArrayList<GroupItem>();
	
	private void createGroups() {
		GroupItem groupItem = new GroupItem();
		groupItem.title = getString(R.string.source_social_album);
		groupItem.albums = new ArrayList<Album>();
		groups.add(groupItem);
		
		groupItem = new GroupItem();
		groupItem.title = getString(R.string.source_local_album);
		groupItem.albums = new ArrayList<Album>();
		groups.add(groupItem);
	}
	
	/**
	 * Replaces the group's list reference instead of copying it, and expands the group each time,
	 * so newly loaded albums are visible without a tap.
	 */
	private void updateGroup(int pos, List<Album> albums) {
		GroupItem group = groups.get(pos);
		if (group != null) {
			group.albums = albums;
			listView.expandGroup(pos);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * One list group: its header title and the albums shown as its children.
	 */
	private static class GroupItem {
		String title;
		List<Album> albums;
	}
	
		/**
		 * Reads the activity's groups list directly, so every updateGroup call followed by
		 * notifyDataSetChanged is what refreshes the list.
		 */
		private class AlbumListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
			private LayoutInflater inflater;
		    
		    public AlbumListAdapter(Context context) {
		        inflater = LayoutInflater.from(context);
		    }
		    
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return getAlbum(groupPosition, childPosition);
			}

			public Album getAlbum(int groupPosition, int childPosition) {
				// Throws if either position is out of range; callers pass positions taken from the
				// current group contents.
				return groups.get(groupPosition).albums.get(childPosition);
			}
			
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			/**
			 * Reuses convertView through a holder stored in its tag, so the child views are looked
			 * up only when a row is first inflated.
			 */
			@Override
			public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				ChildViewHolder holder;
				Album item = getAlbum(groupPosition, childPosition);
		        
		        if (convertView == null) {
		            
		            holder = new ChildViewHolder();
		            convertView = inflater.inflate(R.layout.layout_photo_picker_child_item, parent, false);

		            holder.nameView = (TextView) convertView.findViewById(R.id.album_name);
		            holder.icon = (ImageView) convertView.findViewById(R.id.album_icon);
		            holder.color = (ImageView) convertView.findViewById(R.id.color);
		            holder.photoCounter = (TextView) convertView.findViewById(R.id.album_photo_counter);
		            holder.selectedCounter = (TextView) convertView.findViewById(R.id.album_photo_selected_counter);
		            holder.detailView = (TextView) convertView.findViewById(R.id.album_detail);

		            convertView.setTag(holder);
		        }
		        else {
		            holder = (ChildViewHolder) convertView.getTag();
		        }
		        
		        if (groupPosition == 0) {
		        	int color;
		        	// Colour is chosen by position: child 0 of group 0 gets the Instagram colour
		        	// and every later child gets the Facebook colour, matching the order in
		        	// mergeAlbums.
		        	if (childPosition != 0) {
		        		color = getResources().getColor(R.color.segment_fb_album_color);
		        	} else {
		        		color = getResources().getColor(R.color.segment_ig_album_color);
		        	}
		        	holder.color.setBackgroundColor(color);
		        	holder.selectedCounter.setTextColor(color);
		        	
		        	// Only social rows can show detail text, which holds the loading or failure
		        	// message of a placeholder. Empty text hides the line, and clearing it stops a
		        	// recycled row from showing old text.
		        	String detail = item.getDetailInfo();
		        	if (detail == null || detail.length() <= 0) {
		        		holder.detailView.setVisibility(View.GONE);
		        		holder.detailView.setText("");
		        	} else {
		        		holder.detailView.setVisibility(View.VISIBLE);
			        	holder.detailView.setText(detail);
		        	}
		        } else {
		        	int color = getResources().getColor(R.color.segment_my_photo_color);
		        	holder.color.setBackgroundColor(color);
		        	holder.selectedCounter.setTextColor(color);
		        	holder.detailView.setVisibility(View.GONE);
		        	holder.detailView.setText("");
		        }
		        
		        holder.nameView.setText(item.getName());
		        // A count of 0 shows nothing instead of "0".
		        holder.photoCounter.setText(item.getPhotoCount() > 0 ? ("" + item.getPhotoCount()) : "");
		        
		        // The selected count comes from ProjectManager by album id and is shown in
		        // parentheses, for example "(3)", or left blank when it is 0.
		        int selectedCount = ProjectManager.getSelectedCount(item.getId());
		        if (selectedCount > 0) {
		        	holder.selectedCounter.setText("(" + selectedCount + ")");
		        } else {
		        	holder.selectedCounter.setText("");
		        }
		        
		        if (groupPosition == 0) {
		            loadThumbnail(item.getCoverPath(), holder.icon, groupPosition, childPosition);
		        }
		        else {
		            loadThumbnail(item.getCoverPath(), holder.icon, groupPosition, childPosition);
		        }
		        
		        return convertView;
			}
			
			// Defers loading until the view has been measured; positions are kept in tags since the view may be recycled.
			protected void loadThumbnail(String pathForIL, ImageView imageView, int groupPosition, int childPosition) {
		        // A view with zero width or height has not been laid out yet; a measured view
		        // loads its image at once.
		        if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0) {
		            final ImageView photoView = imageView;
		            photoView.setTag(R.id.ID_PHOTO_GROUP_POS, groupPosition);
		            photoView.setTag(R.id.ID_PHOTO_POS, childPosition);
		            ViewTreeObserver vto = photoView.getViewTreeObserver();
		            // Without an observer there is no way to wait for layout, so the image is
		            // requested straight away.
		            if (vto == null) {
		            	PGApp.displayImage(pathForIL, imageView);
		            } else {
			            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			                @Override
			                public boolean onPreDraw() {
			                    ViewTreeObserver vto = photoView.getViewTreeObserver();
			                    if (vto.isAlive()) {
			                        // The listener stays registered across draws until the view
			                        // has a real size, then removes itself so it runs only once.
			                        if (photoView.getWidth() != 0 && photoView.getHeight() != 0) {
			                            vto.removeOnPreDrawListener(this);
			                            // Positions are read back from the tags rather than
			                            // captured, so if the view was rebound meanwhile, the most
			                            // recent album's cover is loaded.
			                            int groupPos = (Integer)photoView.getTag(R.id.ID_PHOTO_GROUP_POS);
			                            int pos = (Integer)photoView.getTag(R.id.ID_PHOTO_POS);
			                            Album album = getAlbum(groupPos, pos);
			                            if (album != null) {
			                                String imgPath = album.getCoverPath();
			                                PGApp.displayImage(imgPath, photoView);
			                            }
			                        }
			                    }
			                    // Returning true lets the current draw go ahead.
			                    return true;
			                }
			            });
		            }
		            
		        } else {
		        	PGApp.displayImage(pathForIL, imageView);
		        }
			}
			
			@Override
			public int getRealChildrenCount(int groupPosition) {
				// Reads the group's current list, which is allAlbums for group 0 after any update.
				return groups.get(groupPosition).albums.size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return getGroupItem(groupPosition);
			}
			
			public GroupItem getGroupItem(int groupPosition) {
				return groups.get(groupPosition);
			}
			
			@Override
			public int getGroupCount() {
				return groups.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			/**
			 * Uses the same holder reuse pattern as the child rows.
			 */
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				GroupViewHolder holder;
				GroupItem item = getGroupItem(groupPosition);
		        
		        if (convertView == null) {
		            
		            holder = new GroupViewHolder();
		            convertView = inflater.inflate(R.layout.layout_photo_picker_group_item, parent, false);

		            holder.titleView = (TextView) convertView.findViewById(R.id.album_name);
		            holder.loadingIndicator = convertView.findViewById(R.id.album_loading);

		            convertView.setTag(holder);
		        }
		        else {
		            holder = (GroupViewHolder) convertView.getTag();
		        }
		        
		        if (groupPosition == 0) {
		        	// The first group 0 header that is bound supplies the spinner. It is replaced
		        	// only after the reference is cleared, not each time the header is rebound.
		        	if (loadingView == null || loadingView.get() == null) {
		        		loadingView = new WeakReference<View>(holder.loadingIndicator);
		        	}
		        	
		        	// Restarts the spinner on a freshly bound header if a fetch began before the
		        	// header existed.
		        	if (loadingCount > 0) {
		        		showLoading();
		        	}
		        }
		        
		        holder.titleView.setText(item.title);
		        
		        return convertView;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			
			private class GroupViewHolder {
				TextView titleView;
				View loadingIndicator;
			}
			
			private class ChildViewHolder {
				ImageView icon;
				ImageView color;
				TextView nameView;
				TextView photoCounter;
				TextView selectedCounter;
				TextView detailView;

		    }
		}
		
}
