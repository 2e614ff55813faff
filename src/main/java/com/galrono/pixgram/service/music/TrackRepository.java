/*
 * Three background jobs share one Task base: search fetches a JSON page from the music server
 * through open and read, download streams a track's audio into the app's files and reports
 * percent, and loadLocalTracks queries the media store. Each reports start, progress and then the
 * result or failure message to a TaskCallback on the UI thread. open is the one place where the
 * HTTP status is checked, for searches and downloads alike.
 */
package com.galrono.pixgram.service.music;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.config.AppPrefs;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.sunflower.SunflowerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The music tracks: a page of the catalogue's tracks of a genre (from the music setting's
 * address), a catalogue track's download into the app's storage, and the device's music.
 */
public class TrackRepository {

    /** Runs work in the background and reports it to a callback; a failure hands on its message. */
    abstract static class Task<T> extends AsyncTask<Void, Long, T> {
        final TaskCallback<T> callback;
        final T failed;
        /**
         * Stays null on success; it is set only in doInBackground, just before the failed value is
         * returned.
         */
        String error;

        Task(TaskCallback<T> callback, T failed) {
            this.callback = callback;
            this.failed = failed;
        }

        abstract T run() throws Exception;

        void progress(long value) {
            // Called from run on the background thread; publishProgress hands the value to
            // onProgressUpdate on the UI thread.
            publishProgress(value);
        }

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                return run();
            } catch (Exception e) {
                SunflowerUtils.Logger.logException("TrackRepository", "music task failed", e);
                // An exception without a message falls back to its toString, so a failed task
                // always passes a non-null error.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                return failed;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            callback.onProgress(values);
        }

        @Override
        protected void onPostExecute(T result) {
            callback.onComplete(result, error);
        }
    }

    public static void search(final String query, final String artist, final Genre genre,
            final int page, TaskCallback<TrackList> callback) {
        new Task<TrackList>(callback, null) {
            @Override
            TrackList run() throws Exception {
                // Every value is URL-encoded and null becomes an empty value: genre key jazz, page
                // 2 and query "blue note" with no artist give
                // .../music/search?genre=jazz&page=2&q=blue+note&artist=. A null genre throws here
                // and fails the task.
                String url = AppPrefs.getMusicUrl() + "/music/search?genre=" + encode(genre.getKey())
                        + "&page=" + page + "&q=" + encode(query) + "&artist=" + encode(artist);
                // The body must be an object with a tracks array; each item needs name and url,
                // and one missing value fails the whole page.
                JSONArray items = new JSONObject(new String(read(url), "UTF-8")).getJSONArray("tracks");
                TrackList tracks = new TrackList();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new Track(item.getString("name"), item.optString("artist"),
                            item.optString("album"), item.optString("cover", null),
                            item.getString("url"), item.optString("link", null), null));
                }
                return tracks;
            }
        }.execute();
    }

    public static void download(final Track track, TaskCallback<Boolean> callback) {
        new Task<Boolean>(callback, false) {
            @Override
            Boolean run() throws Exception {
                HttpURLConnection connection = open(track.getUrl());
                File dir = new File(PGApp.getInstance().getFilesDir(), "music");
                dir.mkdirs();
                // The file is named after the last segment of the URL path, so .../files/song.mp3
                // becomes music/song.mp3, and two tracks with the same file name overwrite each
                // other.
                File file = new File(dir, new File(Uri.parse(track.getUrl()).getPath()).getName());
                // getContentLength gives -1 when the server sends no length, and then no progress
                // is published.
                long length = connection.getContentLength(), done = 0;
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Percent in whole steps: 500,000 of 2,000,000 bytes publishes 25. The
                        // product is a long, so large files do not overflow.
                        if (length > 0)
                            progress(done * 100 / length);
                    }
                } catch (IOException e) {
                    // A failed transfer removes the partial file and rethrows, so the task fails
                    // and the track gets no path.
                    file.delete();
                    throw e;
                }
                track.setPath(file.getAbsolutePath());
                return true;
            }
        }.execute();
    }

    /** The device's music from the media store. */
    public static void loadLocalTracks(TaskCallback<TrackList> callback) {
        new Task<TrackList>(callback, null) {
            @Override
            TrackList run() {
                TrackList tracks = new TrackList();
                // Columns are read by index in projection order, IS_MUSIC != 0 keeps only music
                // entries, and results are sorted by title; local tracks get their file path and
                // no URLs.
                Cursor cursor = PGApp.getInstance().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA },
                        MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
                // A null cursor gives an empty list rather than a failure.
                if (cursor != null) {
                    while (cursor.moveToNext())
                        tracks.add(new Track(cursor.getString(0), cursor.getString(1),
                                cursor.getString(2), null, null, null, cursor.getString(3)));
                    cursor.close();
                }
                return tracks;
            }
        }.execute();
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /** Opens a URL; an answer other than 200 is an error with the server's message. */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request; any status other than 200, even another 2xx, becomes
        // an IOException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String message = connection.getResponseMessage();
            try {
                // A JSON error body with an error field supplies the message; a body that is
                // absent or not JSON lands in the catch, and the status text stays.
                message = new JSONObject(new String(readAll(connection.getErrorStream()), "UTF-8"))
                        .getString("error");
            } catch (Exception e) {
                // not a JSON error: keep the status message
            }
            throw new IOException(message);
        }
        return connection;
    }

    static byte[] read(String url) throws IOException {
        return readAll(open(url).getInputStream());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
