/*
 * Lets the user pick a music track, either from local storage or from online genres, and returns
 * the track's name and path as the activity result. The "local_music" extra chooses between
 * loading local tracks at once and building a genre spinner whose selection calls loadGenreTracks.
 * Both paths fill TrackAdapter through TaskCallbacks that toggle the loading bar and the empty
 * view. Tapping a row toggles an audio preview through TrackPreviewer. Button A finishes with the
 * track, downloading online tracks first behind a progress dialog, and the other action button
 * opens the track's link.
 */
package com.galrono.pixgram.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;
import com.galrono.pixgram.util.DialogUtils;
import com.galrono.pixgram.service.music.Genre;
import com.galrono.pixgram.service.music.GenreRepository;
import com.galrono.pixgram.service.music.Track;
import com.galrono.pixgram.service.music.TrackList;
import com.galrono.pixgram.service.music.TrackRepository;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.pixgram.widget.TrackPreviewer;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;
import com.tjerkw.slideexpandable.library.SlideExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseActivity {
    // Views
    View footerView;
    protected Spinner genreSpinner;
    protected View emptyView;

    // Data
    protected boolean isLocalMusic = false;
    protected TrackAdapter adapter;
    protected ActionSlideExpandableListView expandableListView;

    protected Genre selectedGenre;
    protected ProgressBar loadingBar;
    /**
     * Non-null only while a download dialog is showing; the show and dismiss methods use null to
     * mean "no dialog".
     */
    ProgressDialog progressDialog;

    // Track preview
    int currentPage = 0;
    /**
     * Plays one preview at a time, and is released in onDestroy.
     */
    protected TrackPreviewer previewer = new TrackPreviewer();
    /**
     * A non-null previewTrack means a preview is active.
     */
    protected Track previewTrack = null;
    /**
     * These are the row views currently showing the preview's loading spinner and volume icon.
     * Each is set to null once its phase ends, so later rebinding or stopping leaves it alone.
     */
    protected View previewLoadingView = null;
    protected View previewPlayingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_music_picker);

        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            isLocalMusic = intent.getBooleanExtra("local_music", false);
        }

        // Starts with an empty list, so the list shows no rows until a load completes.
        adapter = new TrackAdapter(new TrackList());

        emptyView = findViewById(R.id.empty_view);
        loadingBar = (ProgressBar) findViewById(R.id.music_progress_loading);
        expandableListView = (ActionSlideExpandableListView) findViewById(R.id.list);

        // The footer is attached before setAdapter, which older Android versions require for
        // footer views.
        if (!isLocalMusic)
            addFooter();

        expandableListView.setAdapter(adapter);

        expandableListView.setOnExpandableItemClickListener(new SlideExpandableListView.OnExpandableItemClickListener() {

            @Override
            public void onExpandableItemClick(View titleView, View itemView, int position) {
                Track track = (Track) expandableListView.getAdapter().getItem(position);
                View progressBar = itemView.findViewById(R.id.row_loading);
                View volumeView = itemView.findViewById(R.id.preview_volume);

                // Preview toggling only happens when the expanded row contains both preview views.
                if (progressBar != null && volumeView != null) {
                    togglePreview(progressBar, volumeView, track);
                }
            }
        });

        expandableListView.enableExpandOnItemClick();

        expandableListView.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {

            @Override
            public void onClick(View listView, View buttonview, int position) {
                // buttonA picks the track. Any other registered button, here buttonB, opens the
                // track's link.
                if (buttonview.getId() == R.id.buttonA) {
                    final Track track = (Track) expandableListView.getAdapter().getItem(position);
                    if (isLocalMusic)
                        finishWithTrack(track);
                    else {
                        TrackRepository.download(track, new TaskCallback<Boolean>() {

                            @Override
                            public void onProgress(Long... values) {
                                // download track progress
                                if (values.length > 0)
                                    updateDownloadProgress((int) (long) values[0]);
                            }

                            @Override
                            public void onComplete(Boolean retValue, String errorMessage) {
                                // The dialog closes before either outcome, so an error message is
                                // not shown underneath it. A screen destroyed meanwhile takes neither.
                                dismissDownloadDialog();
                                // A screen destroyed during the download takes neither outcome.
                                if (isDestroyed())
                                    return;
                                if (retValue)
                                    finishWithTrack(track);
                                else {
                                    DialogUtils.showMessage(MusicPickerActivity.this,
                                            null, errorMessage);
                                }
                            }

                            @Override
                            public void onStart() {
                                showDownloadDialog();
                            }
                        });
                    }
                } else {
                    Track track = (Track) expandableListView.getAdapter()
                            .getItem(position);
                    // Hands the track's link URL to whatever app handles ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(track
                            .getLinkUrl()));
                    startActivity(i);
                }
            }
        }, R.id.buttonA, R.id.buttonB);

        // Local mode hides the spinner and loads immediately. Online mode loads when the spinner
        // reports its initial selection, which Android delivers after layout.
        if (isLocalMusic) {
            genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
            genreSpinner.setVisibility(View.GONE);
            loadLocalTracks();
            setTitle(R.string.music_album);
        } else {
            setupGenreSpinner();
            setTitle(R.string.music_exploring);
        }
    }

    @Override
    protected void showErrorState() {
        setViewState(4);
    }

    /**
     * Posted so the jump runs after the list has processed the data change that follows the call
     * in loadGenreTracks.
     */
    public void scrollToTop() {
        if (expandableListView != null) {
            expandableListView.post(new Runnable() {

                public void run() {
                    expandableListView.setSelectionAfterHeaderView();
                }
            });
        }
    }

    public void addFooter() {
        // Add footer view
        if (expandableListView != null
                && expandableListView.getFooterViewsCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the ListView attaches the footer itself.
            footerView = inflater.inflate(R.layout.layout_music_footer, null,
                    false);
            // make links in the courtesy text clickable
            TextView text = (TextView) footerView
                    .findViewById(R.id.courtesy_text);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            expandableListView.addFooterView(footerView);
        }
    }

    /**
     * Skipping super means no view state is saved, so a recreated screen starts fresh.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // no op
    }

    /**
     * Stops any preview first, then returns the track under the "track_name" and "track_path"
     * keys. onBackPressed closes the screen with that result.
     */
    public void finishWithTrack(Track track) {
        stopPreview();
        Bundle music = new Bundle();
        music.putString("track_name", track.getName());
        music.putString("track_path", track.getPath());

        Intent i = new Intent();
        i.putExtras(music);
        setResult(RESULT_OK, i);

        onBackPressed();
    }

    /**
     * Load local music tracks
     */
    public void loadLocalTracks() {
        // Empty or failed results show the empty view and leave the adapter's previous tracks in
        // place. Loading is shown on start and hidden on completion in both cases.
        TrackRepository.loadLocalTracks(new TaskCallback<TrackList>() {

            @Override
            public void onProgress(Long... values) { /* no op */
            }

            @Override
            public void onComplete(TrackList retValue, String errorMessage) {
                if (retValue != null && retValue.size() > 0) {
                    adapter.setTracks(retValue);
                    adapter.notifyDataSetChanged();
                    setEmptyVisible(false);
                } else {
                    setEmptyVisible(true);
                }
                hideLoading();
            }

            @Override
            public void onStart() {
                showLoading();
            }
        });
    }

    private void setEmptyVisible(boolean visible) {
        if (emptyView != null)
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The spinner lists display names, and a selection is mapped back to a Genre by that same
     * name.
     */
    public void setupGenreSpinner() {
        genreSpinner = (Spinner) findViewById(R.id.genre_spinner);

        List<String> list = new ArrayList<String>();
        List<Genre> genres = GenreRepository.getGenres();
        for (Genre genre : genres) {
            list.add(genre.getName(this));
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_music_spinner, list);

        // Drop down layout style
        dataAdapter
                .setDropDownViewResource(R.layout.layout_music_spinner_item);

        // attaching data adapter to spinner
        genreSpinner.setAdapter(dataAdapter);
        genreSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Any preview stops before the rows are replaced by the new genre's
                        // tracks.
                        stopPreview();

                        String genreName = parent.getItemAtPosition(position)
                                .toString();
                        selectedGenre = GenreRepository.findByName(genreName);
                        // A new genre always starts again from page 0, which replaces the list
                        // instead of appending.
                        loadGenreTracks(selectedGenre, 0);
                        currentPage = 0;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // no op
                    }
                });
    }

    void showLoading() {
        // The list and the empty view are hidden while loading, so only the progress bar shows.
        loadingBar.setVisibility(View.VISIBLE);
        expandableListView.setVisibility(View.GONE);
        setEmptyVisible(false);
    }

    void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        expandableListView.setVisibility(View.VISIBLE);
    }

    void showDownloadDialog() {
        // Only one dialog can exist at a time, and none is created while the activity is
        // finishing.
        if (progressDialog == null && !isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.downloading));
            // Not cancelable, so the user cannot dismiss it while the download runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    void dismissDownloadDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            // Reset to null so the next download creates a fresh dialog.
            progressDialog = null;
        }
    }

    void updateDownloadProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    /**
     * Searches with two empty strings, the genre and a page number. Pages 0 and 1 replace the
     * list, and higher pages append: page 2 returning 20 tracks after 20 existing ones gives 40
     * rows. An empty or failed result clears the list, shows the empty view and shows errorMessage
     * only when it is non-empty.
     */
    public void loadGenreTracks(final Genre genre, final int page) {
        TrackRepository.search("", "", genre, page,
                new TaskCallback<TrackList>() {

                    @Override
                    public void onProgress(Long... values) { /*
                                                     * no
                                                     * op
                                                     */
                    }

                    @Override
                    public void onComplete(TrackList retValue, String errorMessage) {
                        if (retValue != null && retValue.size() > 0) {
                            if (page == 1 || page == 0)
                                adapter.setTracks(retValue);
                            else
                                adapter.appendTracks(retValue);
                            // The posted scroll runs after notifyDataSetChanged below, so it lands
                            // on the new content.
                            scrollToTop();
                            adapter.notifyDataSetChanged();
                            setEmptyVisible(false);
                        } else {
                            // show error
                            if (errorMessage != null
                                    && errorMessage.length() > 0)
                                DialogUtils.showMessage(
                                        MusicPickerActivity.this,
                                        null,
                                        errorMessage);
                            // clear list
                            adapter.setTracks(new TrackList());
                            adapter.notifyDataSetChanged();
                            setEmptyVisible(true);
                        }
                        hideLoading();
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    public void onPause() {
        // Leaving the screen stops preview audio.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (previewer != null) {
            previewer.release();
        }
        // Closes any download dialog so it does not outlive the window.
        dismissDownloadDialog();
        super.onDestroy();
    }

    public boolean isPreviewing() {
        return previewTrack != null;
    }

    public void togglePreview(View previewLoadingView,
            View previewPlayingView, Track track) {
        // Tapping the playing track stops it. Any other tap stops the current preview and starts
        // the tapped one: tapping A plays A, then B stops A and plays B, then B again stops B.
        if (previewer.isCurrentTrack(track) && previewer.isPlaying())
            stopPreview();
        else {
            stopPreview();

            /*
             * Remember the preview views so that a recycled row showing a
             * different track won't show preview UI again.
             */
            this.previewTrack = track;
            this.previewLoadingView = previewLoadingView;
            this.previewPlayingView = previewPlayingView;
            previewer.play(track, new TrackPreviewer.PreviewListener() {

                @Override
                public void onStarted() {
                    // setViewVisible only shows these if they are still tagged with previewTrack,
                    // so a row recycled for another track stays hidden.
                    setViewVisible(MusicPickerActivity.this.previewLoadingView, true);
                    setViewVisible(MusicPickerActivity.this.previewPlayingView, true);
                }

                @Override
                public void onLoaded() {
                    setViewVisible(MusicPickerActivity.this.previewLoadingView, false);
                    // The loading phase is over, so the view is forgotten and neither stopPreview
                    // nor getView shows it again.
                    MusicPickerActivity.this.previewLoadingView = null;
                }

                @Override
                public void onStopped() {
                    setViewVisible(MusicPickerActivity.this.previewPlayingView, false);
                    MusicPickerActivity.this.previewPlayingView = null;
                }
            });

        }
    }

    public void stopPreview() {
        /*
         * If a track was being previewed, stop preview before track
         * information changed
         */
        setViewVisible(previewLoadingView, false);
        previewLoadingView = null;
        setViewVisible(previewPlayingView, false);
        previewPlayingView = null;
        if (previewer != null)
            previewer.stop();
        previewTrack = null;
    }

    /**
     * Hiding always applies. Showing applies only when a preview is active and the view's tag
     * equals previewTrack: a view re-tagged with track B while A plays stays hidden.
     */
    protected void setViewVisible(View v, boolean visible) {
        if (v != null) {
            // only turn off visibility of previously set view
            if (!visible) {
                v.setVisibility(View.GONE);
            }
            // turn on visibility of the correct view
            else {
                Object taggedTrack = v.getTag(R.id.ID_MUSIC_PREVIEW);

                // only turn on visibility of the correct view
                if (isPreviewing() && taggedTrack != null
                        && taggedTrack.equals(previewTrack))
                    v.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void loadImage(String url, ImageView imageView) {
        // Image loading is handled by the app-wide PGApp helper.
        PGApp.displayImage(url, imageView);
    }

    /**
     * Tracks can be replaced or appended. getItem returns null for positions past the end, and
     * getView then skips binding.
     */
    class TrackAdapter extends BaseAdapter {

        public TrackList tracks;
        private LayoutInflater inflater;

        public TrackAdapter(TrackList tracks) {
            this.tracks = tracks;

            inflater = LayoutInflater.from(MusicPickerActivity.this);
        }

        public void setTracks(TrackList tracks) {
            this.tracks = tracks;
        }

        public void appendTracks(TrackList tracks) {
            // Adds to the current list object in place, which is whatever list setTracks last
            // stored.
            this.tracks.addAll(tracks);
        }

        TrackList getTracks() {
            return this.tracks;
        }

        @Override
        public int getCount() {
            return getTracks().size();
        }

        @Override
        public Object getItem(int position) {
            return position < getTracks().size() ? getTracks().get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Track track = (Track) getItem(position);
            final TrackViewHolder holder;
            // New rows get a view holder stored in their tag, and recycled rows reuse it instead
            // of looking up views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_music_track_row,
                        parent, false);

                holder = new TrackViewHolder();

                holder.titleView = (TextView) convertView
                        .findViewById(R.id.track_title);
                holder.albumView = (TextView) convertView
                        .findViewById(R.id.album_title);
                holder.artistView = (TextView) convertView
                        .findViewById(R.id.artist_name);
                holder.coverView = (ImageView) convertView
                        .findViewById(R.id.album_cover);
                holder.rowLoadingView = (ProgressBar) convertView
                        .findViewById(R.id.row_loading);
                holder.volumeView = convertView
                        .findViewById(R.id.preview_volume);

                // Hides the link button for local music
                if (isLocalMusic) {
                    // Checked only when a row is inflated; since isLocalMusic never changes,
                    // recycled rows already have the right button state.
                    Button buttonB = (Button) convertView
                            .findViewById(R.id.buttonB);
                    if (buttonB != null)
                        buttonB.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (TrackViewHolder) convertView.getTag();
            }

            if (track != null) {
                holder.titleView.setText(track.getName());

                // album cover
                if (track.getCoverUrl() != null && track.getCoverUrl().length() > 0)
                    loadImage(track.getCoverUrl(), holder.coverView);

                // artist
                holder.artistView.setText(track.getArtist());

                // album
                holder.albumView.setText(track.getAlbum());

                // Save the track object in the tag for later use
                holder.rowLoadingView.setTag(R.id.ID_MUSIC_PREVIEW, track);
                holder.volumeView.setTag(R.id.ID_MUSIC_PREVIEW, track);

                /*
                 * if preview and if is playing preview, display loading icon or
                 * preview is playing icon as needed
                 */
                // reset loading progress bar to new view that is using
                // convertView because old view might be detached from parent
                if (isPreviewing() && previewTrack == track) {
                    if (previewLoadingView != null) {
                        previewLoadingView = holder.rowLoadingView;
                        holder.rowLoadingView.setVisibility(View.VISIBLE);
                    }
                    if (previewPlayingView != null) {
                        previewPlayingView = holder.volumeView;
                        holder.volumeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Any other row hides both preview views, so a recycled row never keeps a
                    // stale preview icon.
                    holder.rowLoadingView.setVisibility(View.GONE);
                    holder.volumeView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Caches a row's child views: its three text fields, the cover image, the preview spinner
         * and the volume view.
         */
        public class TrackViewHolder {
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public ImageView coverView;
            public ProgressBar rowLoadingView;
            public View volumeView;
        }
    }
}
