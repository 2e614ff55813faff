package com.galrono.pixgram.widget;

import android.media.MediaPlayer;

import com.galrono.pixgram.service.music.Track;
import com.galrono.sunflower.SunflowerUtils;

/**
 * Plays one track at a time as a preview: its file when it has one, else its catalogue URL. The
 * listener hears when the preview starts loading, when it plays and when it stops.
 */
public class TrackPreviewer {

    public interface PreviewListener {
        void onStarted();

        void onLoaded();

        void onStopped();
    }

    private MediaPlayer player;
    private Track track;
    private PreviewListener listener;

    public void play(Track track, final PreviewListener listener) {
        stop();
        this.track = track;
        this.listener = listener;
        player = new MediaPlayer();
        listener.onStarted();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                listener.onLoaded();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                return true;
            }
        });
        try {
            player.setDataSource(track.getPath() != null ? track.getPath() : track.getUrl());
            player.prepareAsync();
        } catch (Exception e) {
            SunflowerUtils.Logger.logException("TrackPreviewer", "cannot play " + track.getName(), e);
            stop();
        }
    }

    /** Stops the preview, if one is loading or playing, and tells its listener. */
    public void stop() {
        if (player == null)
            return;
        player.release();
        player = null;
        track = null;
        PreviewListener stopped = listener;
        listener = null;
        stopped.onStopped();
    }

    public boolean isCurrentTrack(Track track) {
        return this.track != null && this.track == track;
    }

    /** Whether a preview is loading or playing. */
    public boolean isPlaying() {
        return player != null;
    }

    public void release() {
        stop();
    }
}
