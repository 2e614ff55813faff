/*
 * Lets the user pick one of the filter factory's filters, previews it on the first project photo,
 * and then renders the project's photos with that filter to JPEG files that are passed to
 * PreviewActivity. Once the preview view has been laid out, creation clicks the first filter in
 * code. The first click renders one bitmap per filter on a single-thread executor and caches them
 * by filter name; later clicks only swap cached bitmaps. The forward action runs FilterTask, which
 * clears a temp directory, draws each photo into one shared 640x640 bitmap through
 * decodePreviewSource and applyFilterToBitmap, and drives a progress dialog. selectedFilterIndex
 * is shared by the click handler, the adapter's check marks and the forward action.
 */
package com.galrono.pixgram.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.PhotoRoi;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.sunflower.SunflowerUtils;
import com.galrono.sunflower.filter.FilterFactory;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    static final String TAG = FilterActivity.class.getSimpleName();

    private HListView filterListView;
    private ImageView previewImageView;
    private FilterAdapter filterAdapter;
    /**
     * Stays null until the first filter click finishes loading, which is how onItemClick tells the
     * first load from a cached lookup. Keys are filter names.
     */
    private Map<String, Bitmap> previewBitmaps;
    private List<Photo> photoList;
    /**
     * A single thread, so preview renders queue up and never run at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A filter index, not a list position: onItemClick subtracts the header count, so it matches
     * the adapter positions that getView compares against. -1 means nothing is selected yet.
     */
    private int selectedFilterIndex = -1;

    /* Overridden Methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.filter_activity_title));

        photoList = ProjectManager.getPhotos();
        // With no photos the screen backs out at once, and neither the preview nor the filter list
        // is built.
        if (photoList == null || photoList.isEmpty()) {
            onBackPressed();
        } else {
            setupPreview();
            setupFilterList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_activity_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_foward:

                (new FilterTask(){

                    private ProgressDialog progressDialog;

                    @Override
                    protected void onPostExecute(Object result) {
                        // The background result is the list of saved file paths. Photos that
                        // failed to render are missing from it.
                        onImagesSaved((ArrayList<String>)result);
                    }

                    @Override
                    protected void onProgressUpdate(Object[] progress) {
                        updateProgress((Integer[]) progress);
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(FilterActivity.this);
                        progressDialog.setMessage(getString(R.string.filter_setting_process_filter));
                        progressDialog.setMax(maxProgress);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(false);
                        // A null number format hides the "current/max" text, leaving only the bar
                        // and the percentage.
                        progressDialog.setProgressNumberFormat(null);
                        progressDialog.show();
                        DialogUtils.styleDialog(FilterActivity.this, progressDialog);
                    }

                    protected void updateProgress(Integer... progress) {
                        progressDialog.setProgress(progress[0]);
                    }

                    protected void onImagesSaved(ArrayList<String> result) {
                        progressDialog.dismiss();
                        // errorMessage is set only when an IOException ends the whole loop.
                        // Skipped photos do not set it, so a null message can still come with
                        // fewer paths than photos.
                        if (getErrorMessage() == null) {
                            Intent intent = new Intent(FilterActivity.this, PreviewActivity.class);
                            intent.putStringArrayListExtra("PARMA_IMAGE_SOURE", result);
                            launchActivityForResult(intent, 0, 2);
                        } else {
                            SunflowerUtils.showMessageDialog(FilterActivity.this, getString(R.string.error_halt_title), getErrorMessage());
                        }
                    }
                }).execute(filterAdapter.getItem(selectedFilterIndex), photoList);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // only interesting with the list
        if (parent == filterListView) {
            // setupFilterList adds one header view, so list position 1 becomes filter index 0.
            int filterIndex = position - filterListView.getHeaderViewsCount();

            // Tapping the filter that is already selected does nothing.
            if (selectedFilterIndex != filterIndex) {
                selectedFilterIndex = filterIndex;
                // Redraws the rows so the check mark moves to the new selection.
                filterAdapter.notifyDataSetChanged();

                // Uses the raw list position because the list's own item lookup counts the header
                // view.
                final FilterFactory.FilterInfo filterInfo = (FilterFactory.FilterInfo)filterListView.getItemAtPosition(position);

                // The first selection pays for rendering a preview for every filter. The dialog
                // cannot be cancelled, so no other filter can be chosen until the maps arrive.
                if (previewBitmaps == null) {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.filter_setting_loading_filter));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    DialogUtils.styleDialog(this, progressDialog);

                    loadPreviewBitmaps(new TaskCallback<Map<String, Bitmap>>() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(Long... progress) {
                        }

                        @Override
                        public void onComplete(Map<String, Bitmap> retValue, String errorMessage) {
                            // Any exception from dismiss is swallowed, so the result below is
                            // still applied.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                            // retValue is null only on the IOException path of loadPreviewBitmaps,
                            // where errorMessage carries the exception message.
                            if (retValue != null) {
                                previewBitmaps = retValue;
                                Bitmap preview = previewBitmaps.get(filterInfo.getName());
                                previewImageView.setImageBitmap(preview);
                            } else {
                                SunflowerUtils.showMessageDialog(FilterActivity.this, getString(R.string.filter_setting_loading_filter_error), errorMessage);
                            }
                        }
                    });
                } else {
                    Bitmap preview = previewBitmaps.get(filterInfo.getName());
                    previewImageView.setImageBitmap(preview);
                }
            }

        }
    }

    @Override
    protected void selectDefaultPage() {
        selectPage(5);
    }

    /* Private Methods */

    private void selectFirstFilter() {
        // Builds the row through the adapter and performs a click at the position just after the
        // header. This takes the same path as a user tap, so it also triggers the first preview
        // load.
        int filterPosition = 0;
        int viewPosition = filterPosition + filterListView.getHeaderViewsCount();
        filterListView.performItemClick(filterListView.getAdapter().getView(viewPosition, null, null),
                viewPosition, filterListView.getAdapter().getItemId(filterPosition));
    }

    private void setupPreview() {
        previewImageView = (ImageView)findViewById(R.id.imageview_slideshow_preview);
        // Waits for layout because createPreviewMap sizes its bitmaps from this view's width and
        // height. Before layout these are 0, and Bitmap.createBitmap rejects a zero size.
        previewImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: without removing the listener, every later layout pass would click the
                // first filter again.
                previewImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        selectFirstFilter();
                    }
                });
            }
        });
    }

    private void setupFilterList() {
        filterListView = (HListView)findViewById(R.id.listview_filters);
        // Empty header and footer views pad the horizontal list. Their presence is why positions
        // are offset by getHeaderViewsCount.
        filterListView.addHeaderView(new View(this));
        filterListView.addFooterView(new View(this));
        List<FilterFactory.FilterInfo> list = FilterFactory.getFilterInfos(this);
        filterAdapter = new FilterAdapter(list);
        filterListView.setAdapter(filterAdapter);
        filterListView.setOnItemClickListener(this);
    }

    /**
     * Returns the filter_temp folder inside the app's external files directory. It throws
     * IOException when storage is not mounted or that directory is unavailable, which FilterTask
     * reports as its error message.
     */
    private File getTempDir() throws IOException {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException(getString(R.string.error_external_storage_not_mounted));
        }

        File fExternalDir = getExternalFilesDir(null);
        if (fExternalDir == null) {
            throw new IOException("Cannot get the external storage");
        }

        File tmpDir = new File(fExternalDir.getAbsolutePath() + "/filter_temp/");
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }

        return tmpDir;
    }

    /**
     * Deletes only the direct children of the temp folder, one level deep.
     */
    private void clearTempDir() throws IOException {
        File dir = getTempDir();

        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /* Classes */


    private class ViewHolder {
        LinearLayout container;
        ImageView selectedView;
        ImageView previewView;
        TextView nameView;
    }

    private class FilterAdapter extends BaseAdapter {

        /**
         * The order of this list defines the filter indices used by selectedFilterIndex and by the
         * forward action.
         */
        List<FilterFactory.FilterInfo> filters;

        public FilterAdapter(List<FilterFactory.FilterInfo> filters) {
            this.filters = filters;
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Object getItem(int position) {
            return filters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            // A new row is inflated once and its child lookups are cached in the tag; a recycled
            // row reuses them.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.filter_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.container = (LinearLayout)view;
                viewHolder.selectedView = (ImageView)view.findViewById(R.id.imageview_selected);
                viewHolder.previewView = (ImageView)view.findViewById(R.id.imageview_filter_preview);
                viewHolder.nameView = (TextView)view.findViewById(R.id.textview_filter_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final FilterFactory.FilterInfo filterInfo = filters.get(position);
            // The icon path is an asset path, wrapped into an asset URI so the image loader can
            // read it.
            final String iconUri = ImageDownloader.Scheme.ASSETS.wrap(filterInfo.getIconPath());
            viewHolder.nameView.setText(filterInfo.getName());

            // Here position is the adapter position, which equals the filter index stored by
            // onItemClick.
            if (position == selectedFilterIndex) {
                viewHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedView.setVisibility(View.GONE);
            }

            // Load the icon only once the view has a size
            final ImageView iconImageView = viewHolder.previewView;
            if (iconImageView.getHeight() == 0 || iconImageView.getWidth() == 0) {
                viewHolder.previewView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {

                            @Override
                            public boolean onPreDraw() {
                                iconImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                                PGApp.displayImage(iconUri, iconImageView);
                                return true;
                            }
                        });
            } else {
                PGApp.getImageLoader().displayImage(iconUri, iconImageView);
            }

            return view;
        }

    }


    /**
     * Rendering runs on the activity's single-thread executor off the UI thread. Both outcomes are
     * delivered to the callback on the UI thread.
     */
    private void loadPreviewBitmaps(final TaskCallback<Map<String, Bitmap>> callBack) {

        // Fetched on the calling thread before the work is queued. The resulting map is keyed by
        // name, so lookups do not depend on list order.
        final List<FilterFactory.FilterInfo> filterInfos = FilterFactory.getFilterInfos(FilterActivity.this);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Map<String, Bitmap> bitmaps = createPreviewMap(filterInfos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the error message is an empty string, not null.
                            callBack.onComplete(bitmaps, "");
                        }
                    });
                } catch (final IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onComplete(null, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private Map<String, Bitmap> createPreviewMap(List<FilterFactory.FilterInfo> filterInfos) throws IOException {

        // Only the first photo is used for previews.
        Photo photo = photoList.get(0);
        Map<String, Bitmap> previewMap = new HashMap<String, Bitmap>();

        // render roi
        Bitmap roiBitmap = renderPhotoRoi(photo, previewImageView.getWidth(), previewImageView.getHeight());

        for (FilterFactory.FilterInfo filterInfo : filterInfos) {
            // Each filter gets its own bitmap at the preview view's size, so every cached preview
            // stays valid independently.
            Bitmap bmp = Bitmap.createBitmap(
                    previewImageView.getWidth(),
                    previewImageView.getHeight(),
                    Bitmap.Config.RGB_565);

            applyFilterToBitmap(roiBitmap, bmp, filterInfo);

            previewMap.put(filterInfo.getName(), bmp);
        }

        return previewMap;
    }


    private Bitmap decodePreviewSource(String imageUri, PhotoRoi roi, ImageView.ScaleType scaleType,
                                       int targetSizeW, int targetSizeH) throws IOException  {

        // The decode size is enlarged so the cropped region still reaches the target size. For
        // example, a 400x300 target with width and height ratios of 0.5 decodes at 800x600.
        int decodeTargetSizeW = (int)(targetSizeW / roi.getWidthRatio());
        int decodeTargetSizeH = (int)(targetSizeH / roi.getHeightRatio());

        // load source image

        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // A blocking load, run on the executor or AsyncTask thread. The ImageSize is a
        // downsampling hint, and no disk cache is written.
        Bitmap source = PGApp.getImageLoader().loadImageSync(imageUri,
                new ImageSize(decodeTargetSizeW, decodeTargetSizeH),
                opts);

        if (source == null) {
            throw new IOException("can not load image source");
        }

        // adjust roi
        if (roi.needsAdjust()) {
            roi.setSourceSize(source.getWidth(), source.getHeight());
            switch (scaleType) {
                case FIT_CENTER:
                    roi = PhotoRoi.fitCenter(roi);
                    break;
                case CENTER_CROP:
                    roi = PhotoRoi.centerCrop(roi);
                    break;
                default:
                    roi = PhotoRoi.centerCrop(roi);
                    break;
            }
        }

        // apply roi transform
        Bitmap sampleBitmap = null;
        {
            // The ratios are fractions of the decoded source. For example, a 2000x1500 source with
            // left 0.25 and width 0.5 gives an X offset of 500 and a width of 1000.
            float srcRoiOffsetX = source.getWidth() * roi.getLeftRatio();
            float srcRoiOffsetY = source.getHeight()* roi.getTopRatio();
            float srcRoiW = source.getWidth() * roi.getWidthRatio();
            float srcRoiH = source.getHeight()* roi.getHeightRatio();
            int sampleBitmapH, sampleBitmapW;
            // The longer side is capped at its target. For a 1000x1500 region and a 400x400
            // target, the height becomes 400 and the width becomes 400*1000/1500, or 266. Square
            // regions, and regions that already fit, keep their rounded size.
            if (srcRoiH > srcRoiW && srcRoiH > targetSizeH) {
                sampleBitmapH = targetSizeH;
                sampleBitmapW = (int)(sampleBitmapH * srcRoiW / srcRoiH);
            } else if (srcRoiW > srcRoiH &&  srcRoiW > targetSizeW) {
                sampleBitmapW = targetSizeW;
                sampleBitmapH = (int)(sampleBitmapW * srcRoiH / srcRoiW);
            } else {
                sampleBitmapH = Math.round(srcRoiH);
                sampleBitmapW = Math.round(srcRoiW);
            }
            sampleBitmap = Bitmap.createBitmap(sampleBitmapW, sampleBitmapH, Bitmap.Config.RGB_565);
            Matrix matrix = new Matrix();
            // Maps the region onto the whole sample while keeping its aspect ratio, and filtered
            // drawing smooths the scaling.
            matrix.setRectToRect(new RectF(srcRoiOffsetX, srcRoiOffsetY,
                    srcRoiOffsetX + srcRoiW, srcRoiOffsetY + srcRoiH),
                    new RectF(0, 0, sampleBitmapW, sampleBitmapH), Matrix.ScaleToFit.CENTER);

            Canvas canvas = new Canvas(sampleBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(source, matrix, paint);
        }
        // The region is of the unrotated source; its rotation turns the cropped sample.
        if (roi.getRotation() != 0) {
            Matrix rotation = new Matrix();
            rotation.setRotate(roi.getRotation());
            // Produces a new bitmap. For 90 or 270 degrees its width and height are swapped.
            sampleBitmap = Bitmap.createBitmap(sampleBitmap, 0, 0, sampleBitmap.getWidth(),
                    sampleBitmap.getHeight(), rotation, true);
        }

        return sampleBitmap;
    }

    private Bitmap renderPhotoRoi(Photo photo, int targetSizeW, int targetSizeH) throws IOException {
        return decodePreviewSource(photo.getUri(), photo.getRoi(), photo.getScaleType(), targetSizeW, targetSizeH);
    }

    /**
     * Renders at the output bitmap's own size, then letterboxes the result into it.
     */
    private void drawFilteredPhoto(Photo photo, Bitmap outBitmap, FilterFactory.FilterInfo filterInfo) throws IOException {
        Bitmap roiBitmap = renderPhotoRoi(photo, outBitmap.getWidth(), outBitmap.getHeight());


        applyFilterToBitmap(roiBitmap, outBitmap, filterInfo);
    }

    private void applyFilterToBitmap(Bitmap roiBitmap, Bitmap outBitmap, FilterFactory.FilterInfo filterInfo) {
        // When the factory returns null for a filter, the unfiltered region is drawn as it is.
        GPUImageFilter filter = FilterFactory.createFilter(FilterActivity.this, filterInfo);

        Bitmap roiBitmapWithFilter;
        if (filter != null) {
            // apply filter
            GPUImage gpuImage = new GPUImage(FilterActivity.this);
            gpuImage.setImage(roiBitmap);
            gpuImage.setFilter(filter);
            roiBitmapWithFilter = gpuImage.getBitmapWithFilterApplied();

        } else {
            roiBitmapWithFilter = roiBitmap;
        }


        // adjust roi bitmap
        float dstL,dstT,dstR,dstB;
        int finalRoiW, finalRoiH;

        int roiW = roiBitmapWithFilter.getWidth();
        int roiH = roiBitmapWithFilter.getHeight();

        // Fits the image inside the output while keeping its aspect ratio, using integer math. For
        // 266x400 into 640x640, the height is 640, the width is 640*266/400 = 425, and the left
        // edge is (640-425)*0.5 = 107.5.
        if (roiH > roiW) {
            finalRoiH = outBitmap.getHeight();
            finalRoiW = finalRoiH * roiW / roiH;
            dstL = (outBitmap.getWidth() - finalRoiW) * 0.5f;
            dstT = 0;
            dstR = dstL + finalRoiW;
            dstB = dstT + finalRoiH;
        } else if (roiW > roiH) {
            finalRoiW = outBitmap.getWidth();
            finalRoiH = finalRoiW * roiH / roiW;
            dstL = 0;
            dstT = (outBitmap.getHeight() - finalRoiH) * 0.5f;
            dstR = dstL + finalRoiW;
            dstB = dstT + finalRoiH;
        } else {
            dstL = 0;
            dstT = 0;
            dstR = outBitmap.getWidth();
            dstB = outBitmap.getHeight();
        }

        Canvas canvas = new Canvas(outBitmap);
        // Black fills the bars that the letterbox leaves uncovered.
        canvas.drawColor(0xff000000);
        canvas.drawBitmap(roiBitmapWithFilter, null, new RectF(dstL, dstT, dstR, dstB), new Paint(Paint.FILTER_BITMAP_FLAG));

    }

    /**
     * A raw AsyncTask: params, progress and result are all Objects, and the callers cast them
     * back.
     */
    class FilterTask extends AsyncTask {

        protected final int maxProgress = 100;

        /**
         * Written on the background thread and read by onPostExecute after the work completes.
         */
        private String errorMessage = null;

        @Override
        protected Object doInBackground(Object[] params) {

            return saveFilteredImages(params);
        }

        protected String getErrorMessage() {
            return errorMessage;
        }

        protected ArrayList<String> saveFilteredImages(Object... params) {
            FilterFactory.FilterInfo filterInfo = (FilterFactory.FilterInfo) params[0];
            GPUImageFilter filter = FilterFactory.createFilter(FilterActivity.this, filterInfo);

            List<Photo> srcImageList = (List<Photo>) params[1];

            ArrayList<String> outImageList = new ArrayList<String>(srcImageList.size());
            try {
                // Clearing first keeps only this run's files in the folder.
                clearTempDir();

                File tmpDir = getTempDir();

                // A single bitmap is reused for every photo. Each photo is compressed to disk
                // before the next one overwrites it.
                Bitmap outBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);

                long timeStamp = System.currentTimeMillis();

                int size = srcImageList.size();

                for (int i = 0; i < size; i++) {
                    Photo photo = srcImageList.get(i);
                    boolean drawn = true;
                    try {
                        drawFilteredPhoto(photo, outBitmap, filterInfo);
                    } catch (IOException e) {
                        SunflowerUtils.Logger.logError(TAG, e.getMessage());
                        drawn = false; // skip this photo
                    }

                    if (drawn) {

                        // The name is the filter name, an underscore, then timeStamp plus i, with
                        // no file extension.
                        String fileName = String.format("%s_%d", filterInfo.getName(), i + timeStamp);

                        File outFile = new File(
                                tmpDir.getAbsoluteFile() + "/"+ fileName);
                        OutputStream stream = new FileOutputStream(outFile);
                        // Written as JPEG at quality 80.
                        outBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                        stream.close();

                        outImageList.add(outFile.getAbsolutePath());
                        // Progress is reported after photo i is saved, as i*maxProgress/size. For
                        // example, size 4 gives 0, 25, 50, 75.
                        publishProgress(new Integer[]{i * maxProgress / size});
                    }
                }

            } catch (FileNotFoundException e) {
                // These catches end the whole loop, so the paths already saved are returned along
                // with the message.
                SunflowerUtils.Logger.logException(TAG, "Failed to save temp file", e);
                errorMessage = e.getMessage();
            } catch (IOException e) {
                SunflowerUtils.Logger.logException(TAG, "Failed to save temp file", e);
                errorMessage = e.getMessage();
            }

            // Returns the list even after an error; onImagesSaved checks getErrorMessage before
            // using it.
            return outImageList;
        }
    }
}
