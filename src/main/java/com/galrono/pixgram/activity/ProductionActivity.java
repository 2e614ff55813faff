/*
 * A caller hands over a SlideshowEditor through the static setTimeline before starting this
 * activity; onCreate posts startProduction so encoding begins after setup, or goes back if no
 * timeline was set. startProduction builds an output path under the public Movies folder, holds a
 * screen wake lock and calls produce, whose listener drives the progress bar and percentage text.
 * On success the file goes through the media scanner, a Clip is saved from the selected photos,
 * and ProductionResultCallback opens the browser or, if saving fails, the start screen. Back and
 * onDestroy cancel a production still running, and onDestroy also clears the static timeline.
 */
package com.galrono.pixgram.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.service.clip.Clip;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoManager;
import com.galrono.pixgram.service.photo.PhotoSession;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.util.Analytics;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.sunflower.SunflowerUtils;
import com.galrono.sunflower.editor.SlideshowEditor;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**=================================================================================================
 * Produces the video of the current timeline and saves it as a clip.
 * ================================================================================================= */
public class ProductionActivity extends BaseActivity {
	static final String TAG = ProductionActivity.class.getSimpleName();
	
    // ============================================================================================================
    // Private Member Variables
    // ============================================================================================================
	private ProgressBar progressBar;
	private TextView percentageText;
	
	/**
	 * Created on first use and then reused; acquired when production starts and released in the
	 * produce listener's onComplete.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Static so that setTimeline can be called before the activity exists; onDestroy clears it, so
	 * each launch needs a fresh setTimeline.
	 */
	private static SlideshowEditor timeline = null;
	
    // ============================================================================================================
    // Public Methods
    // ============================================================================================================

	/**================================================================================================
	 * Set the timeline to produce
	 *=================================================================================================*/
	public static void setTimeline(SlideshowEditor editor) {
		timeline = editor;
	}
	
	/**================================================================================================
	 * Called when the activity is first created.
	 *=================================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.production_activity);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        setTitle(getString(R.string.production_activity_title));
        progressBar = (ProgressBar)findViewById(R.id.progresbar_production);
        // Progress runs on a 0 to 10000 scale, the same scale that onProgress passes straight to
        // the bar.
        progressBar.setMax(10000);
        progressBar.setProgress(0);
        percentageText = (TextView)findViewById(R.id.textview_progress_percentage);
       
        // No timeline to produce, back to home
        if (timeline == null) {
        	// With no timeline there is nothing to cancel, so onBackPressed just closes the
        	// screen.
        	onBackPressed();
        } else {
            // Start production after activity is initialized
            Handler handler = new Handler();
            // Posting puts startProduction on the main thread's queue, so it runs after onCreate
            // has returned.
            handler.post(new Runnable() {
    			@Override
    			public void run() {
    				startProduction();				
    			}
            });
        }

        
    }
    
	@Override 
	protected boolean isPromptEnabled() { return false; }
	
	/**================================================================================================
	 * Cancel running production
	 *=================================================================================================*/
	@Override
	public void onDestroy() {
		// A production still running is cancelled before the static reference is dropped.
		if (timeline != null && timeline.isProducing()) {
			timeline.cancel();
		}
		
		timeline = null;   
		super.onDestroy();
	}
	
	/**
	 * Because super is not called, nothing goes into the bundle, not even the default view state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
    // *--------------------------------------------------------------------------------------------------------------*
    // * Activity Override Methods /Listeners
    // *--------------------------------------------------------------------------------------------------------------*
    
	@Override
	public void onBackPressed() {
		// While producing, back asks for confirmation. Yes cancels, and onComplete handles the
		// message SlideshowEditor.ERROR_CANCEL by calling back in here.
		if (timeline != null && timeline.isProducing()) {
			// While production runs, back only shows this prompt; choosing No leaves production
			// going.
			AlertDialog dialog = new AlertDialog.Builder(this)
	        .setMessage(R.string.production_activity_cancel_production_prompt)
	        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	timeline.cancel();
	            }
	        }).setNegativeButton(R.string.confirm_no, null).show(); 
			
			DialogUtils.styleDialog(ProductionActivity.this, dialog);			
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.production_activity_actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes through onBackPressed so it gets the same cancel prompt as the back key.
			onBackPressed();
			return true;
		default:
		}
		
		return super.onOptionsItemSelected(item);
	}    

    // ============================================================================================================
    // Protected Methods
    // ============================================================================================================
	
	@Override
	protected void applyExitTransition() { applyTransition(5); }

    // ============================================================================================================
    // Private Methods
    // ============================================================================================================	
	/**================================================================================================
	 * Call video production
	 *=================================================================================================*/
	private void startProduction() {
		// The thumbnail is written beside the video, at the video path with ".thumb" appended.
		final String outPath = createOutputPath();
		final String thumbPath = outPath + ".thumb";
		// The lock is taken before produce starts and released first thing in onComplete, whether
		// production succeeded or not.
		acquireWakeLock();
		timeline.produce(outPath, thumbPath, new SlideshowEditor.ProgressListener() {			
			@Override
			public void onStart() {
				progressBar.setProgress(0);
				percentageText.setText(String.format(getString(R.string.production_activity_percentage), 0));
			}
			
			@Override
			public void onProgress(int progress) {
				progressBar.setProgress(progress);
				// Converts the 0 to 10000 progress to a whole percent: 2500 gives 2500 * 100 /
				// 10000 = 25.
				percentageText.setText(String.format(getString(R.string.production_activity_percentage), (progress * 100) / 10000));
			}
			
			@Override
			public void onComplete(boolean complete, final String errorMessage) {
			    releaseWakeLock();
			    
				if (complete) {
					// The success event is logged before saving begins, using the timeline's
					// settings as parameters.
					Analytics.logEvent("Produce_Video_Successful", buildAnalyticsParams(), false);
					
					// Show processing bar
					final ProgressDialog progressDialog = new ProgressDialog(ProductionActivity.this);
					progressDialog.setMessage(getString(R.string.production_activity_saving_files));
					progressDialog.setMax(10000);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Not cancelable, so it stays up until ProductionResultCallback dismisses it
					// after the clip save ends.
					progressDialog.setCancelable(false);
					progressDialog.show();
					DialogUtils.styleDialog(ProductionActivity.this, progressDialog);
					
				    // The scan adds the new file to the media store; the clip is built only in the
				    // scan callback, once the scan of the file has finished.
				    MediaScannerConnection.scanFile(ProductionActivity.this,  
					new String[] { outPath }, 
					null,  
		            new MediaScannerConnection.OnScanCompletedListener() {  
						@Override
						public void onScanCompleted(String path, Uri uri) {
							// The clip takes a copy of the current selected photo list, along with
							// the timeline's photo count and duration and the current time.
							ArrayList<Photo> photos = new ArrayList<Photo>(PhotoManager.getSelectedPhotos());
							Clip clip = new Clip(0, "", outPath, thumbPath, timeline.getPhotoCount(), timeline.getDuration(), new Date(), photos);
							Clip.save(clip, new ProductionResultCallback(progressDialog));
						}  
		            });
				} else {	
					// A cancel goes back through onBackPressed; any other error is shown in a
					// dialog whose action also goes back.
					if (errorMessage.equals(SlideshowEditor.ERROR_CANCEL)) {
						onBackPressed();
					} else {
						SunflowerUtils.showDialog(ProductionActivity.this, 
								getString(R.string.production_activity_failed_to_produce), 
								errorMessage,
								false,
						new Runnable() {
							@Override
							public void run() {
								onBackPressed();
							}							
						});
					}
				}
			}			
		});
	}
	
	/**
	 * Turns the timeline into string values for the success event: true or false flags for music,
	 * title and watermark, then bucket labels for photo count, total duration and time per slide.
	 */
	private Map<String, String> buildAnalyticsParams() {
		Map<String, String> param = new HashMap<String, String>();
		// has music?
		param.put("has_music", timeline.getMusic() != null && !timeline.getMusic().isEmpty() ? "true" : "false"); 
	
		// has title?
		param.put("has_title", timeline.getTitle() != null && !timeline.getTitle().text.isEmpty() ? "true" : "false");
		
		// has watermark?
		param.put("has_watermark", timeline.getWatermark() != null && !timeline.getWatermark().isEmpty() ? "true" : "false");
		
		// video photo count
		switch ((timeline.getPhotoCount() - 1) / 10) {
		// Buckets of ten come from (count - 1) / 10: 10 photos give 0 and "01~10", 11 give 1 and
		// "11~20", and 61 or more fall to "60+".
		case 0: // 1-10
			param.put("photo_count", "01~10"); 
			break;
		case 1: // 11-20
			param.put("photo_count", "11~20"); 
			break;
		case 2: // 21-30
			param.put("photo_count", "21~30"); 
			break;
		case 3: // 31-40
			param.put("photo_count", "31~40"); 
			break;
		case 4: // 41-50
			param.put("photo_count", "41~50"); 
			break;
		case 5: // 51-60
			param.put("photo_count", "51~60"); 
			break;
		default:
			param.put("photo_count", "60+");  
			break;
		}
		
		// video duration
		if (timeline.getDuration() == 15000) {
			// Durations are in milliseconds; exactly 15000 has its own bucket, and anything
			// shorter is "< 15 sec".
			param.put("total_duration", "15 sec");
		} else if (timeline.getDuration() < 15000) {
			param.put("total_duration", "< 15 sec");
		} else {
			// Above 15 seconds, buckets are 30 seconds wide via (duration - 1) / 30000: 45000
			// gives 44999 / 30000 = 1, "30 ~ 60 sec", and 30000 itself gives 0, so each upper
			// bound stays in the lower bucket.
			switch ((int)(timeline.getDuration() - 1) / 30000) {
			case 0: // 15 ~ 30
				param.put("total_duration", "15 ~ 30 sec"); 
				break;
			case 1: // 30 ~ 60
				param.put("total_duration", "30 ~ 60 sec"); 
				break;
			case 2: // 60 ~ 90
				param.put("total_duration", "60 ~ 90 sec"); 
				break;
			case 3: // 90 ~ 120
				param.put("total_duration", "90 ~ 120 sec"); 
				break;
			case 4: // 120 ~ 150
				param.put("total_duration", "120 ~ 150 sec"); 
				break;
			case 5: // 150 ~ 180
				param.put("total_duration", "150 ~ 180 sec"); 
				break;
			default:
				param.put("total_duration", "180+ sec");  
				break;
			}
		}
		
		// photo duration
		long durationPerSlide;  
		// When the title has text, its duration is taken out before the rest is shared among the
		// photos.
		if (timeline.getTitle().text.isEmpty()) {
			//No title clip, calculate based on total
			durationPerSlide = timeline.getDuration() / timeline.getPhotoCount();
		} else {
			// With a title clip, calculate based on content
			durationPerSlide = (timeline.getDuration() - timeline.getTitle().duration) / timeline.getPhotoCount();
		}
		
		// Example: 20000 ms in total, a 2000 ms title and 12 photos give 18000 / 12 = 1500 per
		// slide, then 1499 / 500 = 2, the "1000~1500 ms" bucket.
		switch ((int)(durationPerSlide - 1) / 500) {
		case 0: // 100~500
			param.put("duraion_per_slide", "100~500 ms"); 
			break;
		case 1: // 500~1000
			param.put("duraion_per_slide", "500~1000 ms"); 
			break;
		case 2: // 1000~1500
			param.put("duraion_per_slide", "1000~1500 ms"); 
			break;
		case 3: // 1500~2000
			param.put("duraion_per_slide", "1500~2000 ms"); 
			break;
		case 4: // 2000~2500
			param.put("duraion_per_slide", "2000~2500 ms"); 
			break;
		case 5: // 2500~3000
			param.put("duraion_per_slide", "2500~3000 ms"); 
			break;
		default:
			param.put("duraion_per_slide", "3000+ ms");  
			break;
		}				
			
		return param;		
	}
	
	/**================================================================================================
	 * Create output path for current video
	 *=================================================================================================*/
	private String createOutputPath() {
		// The app's label names both the folder under the public Movies directory and the start of
		// the file name.
		String appname = getString(getApplicationInfo().labelRes);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);      
        File dirFile = new File(path, appname);
        dirFile.mkdirs();
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
		String now = df.format(new Date());
		// The file name is the label, an underscore, the formatted time of day and date, and
		// ".mp4".
		String fileName = String.format("%s_%s.mp4", appname, now);
		return String.format("%s/%s", dirFile.getAbsolutePath(), fileName);
	}
	
	// Keep the screen on while producing
	private void acquireWakeLock() {
        PowerManager pm;
        
		if (wakeLock == null) {
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, for as long as the lock
			// is held.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
		}
		
		wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Skips the release when no lock has been created yet.
        if (wakeLock != null) {
			wakeLock.release();
		}
    }	
	
	// ============================================================================================================
	// Service Callbacks
	// ============================================================================================================
	private class ProductionResultCallback implements TaskCallback<Clip> {
		/**
		 * Spinner dialog shown while the clip is saved; onComplete dismisses it first, whatever
		 * the result.
		 */
		private ProgressDialog progressDialog;
		public ProductionResultCallback(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void onStart() { }

		@Override
		public void onProgress(Long... progress) { }

		@Override
		public void onComplete(Clip retValue, String errorMessage) {
			progressDialog.dismiss();
			
			// A non-null clip means the save worked.
			if (retValue != null) {
				// Show video ready dialog, then browse the new clip
				SunflowerUtils.showDialog(ProductionActivity.this, 
						null, 
						getString(R.string.production_activity_video_ready),
						false,
						new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(ProductionActivity.this, BrowseActivity.class);
				        i.putExtra("pos", retValue.getPosition());
				        // CLEAR_TASK with NEW_TASK clears the whole task, so back from the browser
				        // does not return here or to the earlier screens.
				        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityWithTransition(i, R.anim.slide_in);
					}						
				});				
				
		        // Runs as soon as the dialog is shown, not after the user confirms it.
		        PhotoSession.onClipSaved();
			} else {
				// Saving the clip failed, back to home
		        Intent i = new Intent(ProductionActivity.this, StartActivity.class);
		        // Both outcomes clear the task; on this path the user lands on the start screen
		        // with no clip opened.
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityWithTransition(i, R.anim.slide_out);
			}
		}
	}	
}
