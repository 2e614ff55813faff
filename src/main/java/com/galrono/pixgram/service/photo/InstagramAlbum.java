/*
 * Album kind for the Instagram source: both constructors hand their values straight to Album, and
 * CREATOR lets Android rebuild an InstagramAlbum, not a plain Album, from a Parcel through the
 * parcel constructor.
 */
package com.galrono.pixgram.service.photo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/** The album of the user's Instagram photos. */
public class InstagramAlbum extends Album {

    public InstagramAlbum(String name, String id, String coverUrl, int nbPhotos, Date createdAtDate, Date updatedAtDate) {
        super(name, id, coverUrl, nbPhotos, createdAtDate, updatedAtDate);
    }

    public InstagramAlbum(Parcel in) {
        super(in);
    }

    /** The picker's Instagram entry; with loginRequired, picking it starts the login. */
    public static InstagramAlbum createLoginAlbum(boolean loginRequired) {
        // Fixed name and id "instagram", an empty cover url and a photo count of -1; both dates
        // are the time of the call.
        InstagramAlbum album = new InstagramAlbum("Instagram", "instagram", "", -1, new Date(), new Date());
        album.setLoginRequired(loginRequired);
        return album;
    }

    public static final Parcelable.Creator<InstagramAlbum> CREATOR = new Parcelable.Creator<InstagramAlbum>() {
        @Override
        public InstagramAlbum createFromParcel(Parcel source) {
            return new InstagramAlbum(source);
        }

        @Override
        public InstagramAlbum[] newArray(int size) {
            return new InstagramAlbum[size];
        }
    };
}
