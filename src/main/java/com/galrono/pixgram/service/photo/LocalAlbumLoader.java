/*
 * Lists the device's image buckets as Album objects off the main thread: load hands queryAlbums to
 * TaskCallback.run, which reports the list or an error to the callback on the main thread.
 * queryAlbums reads every MediaStore image newest first in one pass, so a bucket's first row gives
 * its cover and newest date and its last row its oldest; a null cursor gives an empty list.
 */
package com.galrono.pixgram.service.photo;

import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.task.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The device's albums: the MediaStore image buckets, newest first, each with its newest photo as
 * cover and its photo count.
 */
public class LocalAlbumLoader {

    public static void load(TaskCallback<ArrayList<Album>> callback) {
        TaskCallback.run(callback, new Callable<ArrayList<Album>>() {
            @Override
            public ArrayList<Album> call() {
                return queryAlbums();
            }
        });
    }

    private static ArrayList<Album> queryAlbums() {
        Cursor cursor = PGApp.getInstance().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[] { Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.DATE_TAKEN }, null, null,
                Media.DATE_TAKEN + " DESC");
        // Per bucket: its name, the newest photo's path, and its count, newest and oldest dates.
        Map<String, String[]> names = new LinkedHashMap<String, String[]>();
        Map<String, long[]> counts = new LinkedHashMap<String, long[]>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String bucket = cursor.getString(0);
                long[] count = counts.get(bucket);
                // First row of this bucket: as rows come newest first, its path becomes the cover
                // and its date the newest date; the count starts at 0 and is raised below.
                if (count == null) {
                    names.put(bucket, new String[] { cursor.getString(1), "file://" + cursor.getString(2) });
                    counts.put(bucket, count = new long[] { 0, cursor.getLong(3), 0 });
                }
                count[0]++;
                // Overwritten on every row, so after the loop it holds the bucket's oldest date.
                count[2] = cursor.getLong(3);
            }
            cursor.close();
        }
        ArrayList<Album> albums = new ArrayList<Album>();
        for (String bucket : names.keySet()) {
            long[] count = counts.get(bucket);
            // The oldest date goes in as created and the newest as updated; the linked map keeps
            // first-seen order, so the albums stay newest first.
            albums.add(new Album(names.get(bucket)[0], bucket, names.get(bucket)[1], (int) count[0],
                    new Date(count[2]), new Date(count[1])));
        }
        return albums;
    }
}
