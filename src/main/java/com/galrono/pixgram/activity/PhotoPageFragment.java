package com.galrono.pixgram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;

/**
 * One page of the saved videos: the clip's cover and date; a tap on the cover plays the video,
 * and refresh() stops it and shows the cover again.
 */
public class PhotoPageFragment extends Fragment {
    private ImageView cover;
    private VideoView video;

    public static PhotoPageFragment newInstance(int position, String mediaPath, String coverPath, String date) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("media", mediaPath);
        args.putString("cover", coverPath);
        args.putString("date", date);
        PhotoPageFragment fragment = new PhotoPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.layout_photo_page, container, false);
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        video = (VideoView) view.findViewById(R.id.video);
        cover = (ImageView) view.findViewById(R.id.cover);
        PGApp.displayImage(args.getString("cover"), cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cover.setVisibility(View.INVISIBLE);
                video.setVideoPath(args.getString("media"));
                video.start();
            }
        });
        return view;
    }

    public void refresh() {
        if (video == null)
            return;
        video.stopPlayback();
        cover.setVisibility(View.VISIBLE);
    }
}
