package com.galrono.pixgram.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.galrono.pixgram.R;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.sunflower.editor.SlideshowEditor;

import java.util.ArrayList;

import billing.StoreBilling;

/**
 * Plays the filtered images ("PARMA_IMAGE_SOURE") one after another, each for its share of the
 * video; produce hands the slideshow, with the project's music and the watermark unless its
 * removal was bought, to ProductionActivity.
 */
public class PreviewActivity extends BaseActivity {
    private ArrayList<String> images;
    private ImageView imageView;
    private int shown;
    private final Handler handler = new Handler();
    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            imageView.setImageBitmap(BitmapFactory.decodeFile(images.get(shown++ % images.size())));
            handler.postDelayed(this, SlideshowEditor.DEFAULT_DURATION / images.size());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_activity);
        setTitle(getString(R.string.preview_activity_title));
        imageView = (ImageView) findViewById(R.id.imageview_preview);
        images = getIntent().getStringArrayListExtra("PARMA_IMAGE_SOURE");
        if (images == null || images.isEmpty())
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing())
            handler.post(showNext);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(showNext);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preview_activity_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_produce)
            return super.onOptionsItemSelected(item);
        SlideshowEditor editor = new SlideshowEditor(images, SlideshowEditor.DEFAULT_DURATION);
        editor.setMusic(ProjectManager.getMusicPath());
        if (!StoreBilling.isPurchased(StoreActivity.PRODUCT_NO_WATERMARK))
            editor.setWatermark(getString(R.string.app_name));
        ProductionActivity.setTimeline(editor);
        startActivityWithTransition(new Intent(this, ProductionActivity.class), 3);
        return true;
    }
}
