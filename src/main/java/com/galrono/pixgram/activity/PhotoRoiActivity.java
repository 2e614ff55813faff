/*
 * Lets the user pan, zoom and rotate one photo to set the region shown for it, and stores that
 * region back on the Photo. onCreate looks the photo up by the URI passed in the intent, applies
 * its stored scale type and any saved matrix, and loads the image into a PhotoView. The done
 * action copies the view's display matrix and the current aspect ratio onto the photo, notifies
 * PhotoSession and closes with RESULT_OK.
 */
package com.galrono.pixgram.activity;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.photo.PhotoSession;
import com.galrono.pixgram.widget.IconicTextView;

import uk.co.senab.photoview.PhotoView;

public class PhotoRoiActivity extends BaseActivity {
    
    // ============================================================================================================
    // Private Member Variables
    // ============================================================================================================
	private PhotoView photoView;
	/**
	 * Looked up by URI through PhotoManager; onCreate finishes the activity when no photo is
	 * found.
	 */
	private Photo photo;
    
    // ============================================================================================================
    // Public Methods
    // ============================================================================================================
    
    // *--------------------------------------------------------------------------------------------------------------*
    // * Activity Override Methods /Listeners
    // *--------------------------------------------------------------------------------------------------------------*
    
    /**================================================================================================
     * Called when the activity is first created.
     *=================================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.layout_photo_roi);
        // The intent must carry the photo's URI under "photo_uri"; the same string is both the
        // PhotoManager lookup key and the image source.
        String uri  = getIntent().getStringExtra("photo_uri");
        photoView = (PhotoView)findViewById(R.id.image_roi_adjust);
        // Any part of the view not covered by the image shows the background color from AppPrefs.
        photoView.setBackgroundColor(AppPrefs.getBackgroundColor());
        
        // Load photo for resizing
        photo = PhotoManager.findPhoto(uri);
        if (photo == null) {
        	// Returning right after finish keeps the rest of onCreate from running with a null
        	// photo.
        	finish();
        	return;
        }

        final Matrix matrix = photo.getRoiMatrix();
        photoView.setScaleType(photo.getScaleType());
        // A null or identity matrix keeps the placement given by the scale type, and any other
        // matrix restores the crop saved earlier. The view resets its placement to the scale type
        // when the photo loads and when it is laid out, so the matrix is put back after both.
        if (matrix != null && !matrix.isIdentity()) {
        	photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        		@Override
        		public void onGlobalLayout() {
        			// Layout can happen before the image is in the view, so the listener stays
        			// registered until a drawable is present.
        			if (photoView.getDrawable() == null)
        				return;
        			photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        			// supp is the inverse of the current display matrix followed by the saved
        			// matrix, and it is handed to setDisplayMatrix.
        			Matrix supp = new Matrix();
        			photoView.getDisplayMatrix().invert(supp);
        			supp.postConcat(matrix);
        			photoView.setDisplayMatrix(supp);
        		}
        	});
        }
        // The layout listener is registered before the image is requested, so it is already in
        // place for the first layout that has a drawable.
        PGApp.displayImage(uri, photoView);

        // Rotate button
        IconicTextView btnRotate = (IconicTextView)findViewById(R.id.btn_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		// Each tap adds 90 degrees to the view's rotation.
        		photoView.setRotationBy(90);
        	}
        });
        
        setTitle(R.string.roi_adjust_title);
    }
    
    /**================================================================================================
     * actionbar menu
     *=================================================================================================*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_roi_done, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;        
        case R.id.action_roi_done:
        	// The region is written to the photo before PhotoSession is notified and the activity
        	// closes.
        	saveRoi();
            setResult(RESULT_OK);
            PhotoSession.onRoiChanged();
            finish();
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    // *--------------------------------------------------------------------------------------------------------------*
    // * Public Methods
    // *--------------------------------------------------------------------------------------------------------------*
    public void saveRoi() {
		// Stores the current display matrix together with the aspect ratio from AppPrefs, then
		// passes the view itself to photo.updateFrom.
		photo.setRoi(photoView.getDisplayMatrix(), AppPrefs.getAspectRatio());
		photo.updateFrom(photoView);
    }
    
    // ============================================================================================================
    // Protected Methods
    // ============================================================================================================
    @Override
    protected void applyExitTransition() {
    	applyTransition(4);
    }
}
