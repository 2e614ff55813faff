/*
 * Stores clips as rows of one SQLite table and mirrors them in a static list. Each operation is a
 * Task subclass: its work method runs against a freshly opened database off the UI thread, then
 * its done method updates the shared list on the UI thread before the callback hears the result.
 * The photo list is kept as a Java-serialized blob. Saves reach the list only after a load has
 * filled it.
 */
package com.galrono.pixgram.service.clip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.photo.Photo;
import com.galrono.pixgram.service.task.TaskCallback;
import com.galrono.sunflower.SunflowerUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A saved video: its file, thumbnail, length, date and the photos it was made from. Clips are
 * kept in the app's database, newest first; the loaded list that the home strip and the browser
 * share follows saves and deletes. Each task runs in the background and reports on the UI thread.
 */
public class Clip {
    static final String TAG = Clip.class.getSimpleName();
    private static final String TABLE = "clips";

    /**
     * Shared by every caller and changed only in done methods, which run on the UI thread; callers
     * hold this same list, not a copy.
     */
    private static final List<Clip> loadedClips = new ArrayList<Clip>();
    /**
     * Set by the first completed load; until then saves are not added, because the list would hold
     * only them.
     */
    private static boolean loaded;

    private long id;
    private final String title;
    private final String mediaPath;
    private final String thumbnailPath;
    private final int photoCount;
    private final long duration;
    private final Date createDate;
    private final ArrayList<Photo> photos;

    public Clip(long id, String title, String mediaPath, String thumbnailPath, int photoCount, long duration,
            Date createDate, ArrayList<Photo> photos) {
        this.id = id;
        this.title = title;
        this.mediaPath = mediaPath;
        this.thumbnailPath = thumbnailPath;
        this.photoCount = photoCount;
        this.duration = duration;
        this.createDate = createDate;
        this.photos = photos;
    }

    public long getId() { return id; }

    /** The clip's id, which the browser takes under "pos" to open this clip. */
    public long getPosition() { return id; }

    public String getMediaPath() { return mediaPath; }

    public String getSharePath() { return mediaPath; }

    /** The thumbnail as the image loader's file URI. */
    public String getThumbnailPath() { return ImageDownloader.Scheme.FILE.wrap(thumbnailPath); }

    public String getCoverPath() { return getThumbnailPath(); }

    public Date getCreateDate() { return createDate; }

    public ArrayList<Photo> getPhotos() { return photos; }

    /** The clips of the last load, with those saved or deleted since. */
    public static List<Clip> getLoadedClips() { return loadedClips; }

    /** Loads the saved clips (all of them when the query's parts are null, newest first). */
    public static void loadClips(final String selection, final String[] selectionArgs, final String orderBy,
            final String limit, TaskCallback<List<Clip>> callback) {
        new Task<List<Clip>>(callback, null) {
            @Override
            List<Clip> work(SQLiteDatabase db) throws Exception {
                List<Clip> clips = new ArrayList<Clip>();
                // With all columns requested, the indexes read below follow the table's column
                // order from onCreate: 0 _id, 1 title, 2 media_path, 3 thumbnail_path, 4
                // photo_count, 5 duration, 6 create_date in milliseconds, 7 photos.
                Cursor c = db.query(TABLE, null, selection, selectionArgs, null, null,
                        orderBy != null ? orderBy : "_id DESC", limit);
                try {
                    while (c.moveToNext())
                        clips.add(new Clip(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
                                c.getLong(5), new Date(c.getLong(6)), readPhotos(c.getBlob(7))));
                } finally {
                    c.close();
                }
                return clips;
            }

            @Override
            void done(List<Clip> clips) {
                // The whole list is replaced, even by a filtered or limited load, so after such a
                // load it holds only the matching clips.
                loadedClips.clear();
                loadedClips.addAll(clips);
                loaded = true;
            }
        }.execute();
    }

    /** Saves a new clip; the callback gets it with its id. */
    public static void save(final Clip clip, TaskCallback<Clip> callback) {
        new Task<Clip>(callback, null) {
            @Override
            Clip work(SQLiteDatabase db) throws Exception {
                ContentValues values = new ContentValues();
                values.put("title", clip.title);
                values.put("media_path", clip.mediaPath);
                values.put("thumbnail_path", clip.thumbnailPath);
                values.put("photo_count", clip.photoCount);
                values.put("duration", clip.duration);
                values.put("create_date", clip.createDate.getTime());
                values.put("photos", writePhotos(clip.photos));
                // insertOrThrow throws when the insert fails, so the task reports an error instead
                // of giving the clip the id -1.
                clip.id = db.insertOrThrow(TABLE, null, values);
                return clip;
            }

            @Override
            void done(Clip saved) {
                // Added at the front to keep the newest-first order of the default load, since an
                // AUTOINCREMENT row gets the highest _id.
                if (loaded)
                    loadedClips.add(0, saved);
            }
        }.execute();
    }

    /** Deletes a clip with its video and thumbnail files; the callback gets whether it was deleted. */
    public static void deleteClip(final Clip clip, TaskCallback<Boolean> callback) {
        // Boolean.FALSE is what the callback gets if the delete throws.
        new Task<Boolean>(callback, Boolean.FALSE) {
            @Override
            Boolean work(SQLiteDatabase db) {
                // With no matching row, for example a clip already deleted, the task returns false
                // and leaves the files alone.
                if (db.delete(TABLE, "_id = ?", new String[] { String.valueOf(clip.id) }) == 0)
                    return false;
                // The files go only after the row does, and their delete results are not checked,
                // so a missing file still counts as deleted.
                new File(clip.mediaPath).delete();
                new File(clip.thumbnailPath).delete();
                return true;
            }

            @Override
            void done(Boolean deleted) {
                // Walks backwards so a removal does not shift the entries still to be checked;
                // when deleted is false the loop does not run.
                for (int i = loadedClips.size() - 1; deleted && i >= 0; i--)
                    if (loadedClips.get(i).id == clip.id)
                        loadedClips.remove(i);
            }
        }.execute();
    }

    private static byte[] writePhotos(ArrayList<Photo> photos) throws IOException {
        // A null list is stored as a null blob, and readPhotos turns that back into null;
        // writeObject needs Photo to be Serializable.
        if (photos == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(photos);
        out.close();
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Photo> readPhotos(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null)
            return null;
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return (ArrayList<Photo>) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * Version 1 of the clips.db file; onCreate makes the table when the file is first opened.
     */
    private static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, "clips.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE clips (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, media_path TEXT, "
                    + "thumbnail_path TEXT, photo_count INTEGER, duration INTEGER, create_date INTEGER, photos BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Runs work on the database in the background; a failure hands on the failed value and its message. */
    private static abstract class Task<T> extends AsyncTask<Void, Long, T> {
        private final TaskCallback<T> callback;
        private final T failed;
        private String errorMessage;

        Task(TaskCallback<T> callback, T failed) {
            this.callback = callback;
            this.failed = failed;
        }

        abstract T work(SQLiteDatabase db) throws Exception;

        abstract void done(T result);

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected T doInBackground(Void... params) {
            // A new helper is opened for each task on the application object and closed in
            // finally, so no database connection outlives the task.
            Store store = new Store(PGApp.getInstance());
            try {
                return work(store.getWritableDatabase());
            } catch (Exception e) {
                SunflowerUtils.Logger.logException(TAG, "clip task failed", e);
                // The failed value is returned instead of throwing, and onPostExecute uses the
                // recorded message to tell a failure apart.
                errorMessage = e.getMessage();
                return failed;
            } finally {
                store.close();
            }
        }

        @Override
        protected void onPostExecute(T result) {
            // done runs only when no message was recorded, so the shared list changes before the
            // callback sees the result; the callback hears every outcome.
            if (errorMessage == null)
                done(result);
            callback.onComplete(result, errorMessage);
        }
    }
}
