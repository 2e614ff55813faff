/*
 * Holds one album's name, id, cover, photo count and dates, travels between screens as a
 * Parcelable, and loads its photos. loadPhotos wraps the caller's callback so each loaded photo is
 * stamped with this album's id, then chooses the source by runtime class: a FacebookAlbum fetches
 * by id, an InstagramAlbum fetches without one, and any other album queries its device bucket.
 * Three static lists keep the albums last saved for each source.
 */
package com.galrono.pixgram.service.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.galrono.mediapicker.model.facebook.FacebookAlbum;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.service.FacebookHelper;
import com.galrono.pixgram.service.InstagramHelper;
import com.galrono.pixgram.service.task.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * An album of photos: a MediaStore bucket on the device (this class), or a Facebook or Instagram
 * album (the subclasses). The lists of each source's albums are kept here for the picker.
 */
public class Album implements Parcelable {
    /**
     * Process-wide caches, one per source; the getters hand out these same lists, which replace
     * refills in place.
     */
    private static final ArrayList<Album> localAlbums = new ArrayList<Album>();
    private static final ArrayList<Album> facebookAlbums = new ArrayList<Album>();
    private static final ArrayList<Album> instagramAlbums = new ArrayList<Album>();

    private final String name;
    private final String id;
    private final String coverPath;
    private final int photoCount;
    private final Date createdAt;
    private final Date updatedAt;
    private String detailInfo;
    private boolean loginRequired;

    public Album(String name, String bucketId, String coverUrl, int nbPhotos, Date createdAtDate, Date updatedAtDate) {
        this.name = name;
        this.id = bucketId;
        this.coverPath = coverUrl;
        this.photoCount = nbPhotos;
        this.createdAt = createdAtDate;
        this.updatedAt = updatedAtDate;
    }

    public Album(Parcel in) {
        // Reads in the exact order that writeToParcel writes: name, id, cover, count, then the two
        // dates as milliseconds.
        this(in.readString(), in.readString(), in.readString(), in.readInt(), new Date(in.readLong()),
                new Date(in.readLong()));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(id);
        out.writeString(coverPath);
        out.writeInt(photoCount);
        // Dates go out as milliseconds since the epoch and come back as new Date objects in the
        // Parcel constructor.
        out.writeLong(createdAt.getTime());
        out.writeLong(updatedAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public String getName() {
        return name;
    }

    /** The MediaStore bucket id, or the Facebook album id. */
    public String getId() {
        return id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public boolean isEmpty() {
        // A count of zero or below counts as empty.
        return photoCount <= 0;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    /** Whether this is a sign-in entry, which starts the service's login when picked. */
    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    /** Loads the album's photos from its source: Facebook, Instagram or the device's bucket. */
    public void loadPhotos(final TaskCallback<ArrayList<Photo>> loaded) {
        // Each photo keeps the id of the album that loaded it, by which the album counts its own.
        TaskCallback<ArrayList<Photo>> callback = new TaskCallback<ArrayList<Photo>>() {
            public void onStart() {
                loaded.onStart();
            }

            public void onProgress(Long... values) {
                loaded.onProgress(values);
            }

            public void onComplete(ArrayList<Photo> photos, String errorMessage) {
                // A failed load may pass null photos, which skip the stamping and reach the caller
                // as null.
                if (photos != null)
                    for (Photo photo : photos)
                        photo.albumId = id;
                loaded.onComplete(photos, errorMessage);
            }
        };
        // The subclass checks come first because each source fetches differently; FacebookAlbum
        // passes this album's id, while the Instagram fetch takes none.
        if (this instanceof FacebookAlbum) {
            FacebookHelper.fetchPhotos(id, callback);
        } else if (this instanceof InstagramAlbum) {
            InstagramHelper.fetchPhotos(callback);
        } else {
            // Device albums run the bucket query through TaskCallback.run, which gets the same
            // wrapped callback as the other two sources.
            TaskCallback.run(callback, new Callable<ArrayList<Photo>>() {
                @Override
                public ArrayList<Photo> call() {
                    return queryBucket();
                }
            });
        }
    }

    private ArrayList<Photo> queryBucket() {
        ContentResolver resolver = PGApp.getInstance().getContentResolver();
        // Selects only the file path of images whose bucket id equals this album's id, the latest
        // DATE_TAKEN first.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[] { id }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<Photo> photos = new ArrayList<Photo>();
        // A null cursor gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext())
                photos.add(new Photo("file://" + cursor.getString(0)));
            cursor.close();
        }
        return photos;
    }

    public static ArrayList<Album> getCachedLocalAlbums() {
        return localAlbums;
    }

    public static void saveLocalAlbums(ArrayList<Album> albums) {
        replace(localAlbums, albums);
    }

    public static ArrayList<Album> getFacebookAlbums() {
        return facebookAlbums;
    }

    public static void saveFacebookAlbums(ArrayList<Album> albums) {
        replace(facebookAlbums, albums);
    }

    public static void clearFacebookAlbums() {
        facebookAlbums.clear();
    }

    public static ArrayList<Album> getInstagramAlbums() {
        return instagramAlbums;
    }

    public static void saveInstagramAlbums(ArrayList<Album> albums) {
        replace(instagramAlbums, albums);
    }

    public static void clearInstagramAlbums() {
        instagramAlbums.clear();
    }

    private static void replace(ArrayList<Album> cache, ArrayList<Album> albums) {
        // Clears and then copies in place, so lists handed out earlier see the new albums; passing
        // the cache itself as albums would leave it empty, because clearing comes first.
        cache.clear();
        cache.addAll(albums);
    }
}
