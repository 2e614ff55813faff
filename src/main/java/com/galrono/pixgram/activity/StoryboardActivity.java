package com.galrono.pixgram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.photo.ProjectManager;
import com.galrono.pixgram.service.photo.ProjectSession;

/**
 * The project's storyboard: its photos in a grid (a tap adjusts the photo), and the buttons that
 * add photos, choose the music or the device's music and the background colour. The project is
 * kept each time the storyboard shows, so the home screen can offer to resume it.
 */
public class StoryboardActivity extends BaseActivity {
    /** Starts an empty project. */
    public static final String EXTRA_NEW_PROJECT = "new_project";
    /** Shows the project that the caller has just started. */
    public static final String EXTRA_CLEAN_START = "clean_start";
    private static final int REQUEST_MUSIC = 1;
    private static final int REQUEST_COLOR = 2;

    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_storyboard);
        setTitle(R.string.storyboard_title);
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_NEW_PROJECT, false))
            ProjectManager.startProject(ProjectSession.fromPhotos(null));

        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(StoryboardActivity.this, PhotoRoiActivity.class);
                intent.putExtra("photo_uri", ((Photo) parent.getItemAtPosition(position)).getUri());
                startActivityWithTransition(intent, 3);
            }
        });
        findViewById(R.id.btn_add_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransition(new Intent(StoryboardActivity.this, PhotoPickerActivity.class), 3);
            }
        });
        findViewById(R.id.btn_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMusic(false);
            }
        });
        findViewById(R.id.btn_my_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMusic(true);
            }
        });
        findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StoryboardActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", AppPrefs.getBackgroundColor());
                launchActivityForResult(intent, REQUEST_COLOR, 4);
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransition(new Intent(StoryboardActivity.this, FilterActivity.class), 3);
            }
        });
    }

    private void pickMusic(boolean localMusic) {
        Intent intent = new Intent(this, MusicPickerActivity.class);
        intent.putExtra("local_music", localMusic);
        launchActivityForResult(intent, REQUEST_MUSIC, 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProjectManager.save();
        grid.setBackgroundColor(AppPrefs.getBackgroundColor());
        grid.setAdapter(new ArrayAdapter<Photo>(this, 0, ProjectManager.getPhotos()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                PGApp.displayImage(getItem(position).getUri(), view);
                return view;
            }
        });
        String music = ProjectManager.getMusicName();
        ((TextView) findViewById(R.id.music_name)).setText(music != null ? music : getString(R.string.storyboard_no_music));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_MUSIC)
            ProjectManager.setMusic(data.getStringExtra("track_name"), data.getStringExtra("track_path"));
        else if (requestCode == REQUEST_COLOR)
            AppPrefs.setBackgroundColor(data.getIntExtra("color", AppPrefs.getBackgroundColor()));
    }
}
