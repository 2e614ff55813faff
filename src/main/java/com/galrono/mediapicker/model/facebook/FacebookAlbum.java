/*
 * Builds album entries for Facebook, either from explicit values or from fixed Facebook defaults,
 * and rebuilds them from a Parcel through CREATOR. CREATOR's createFromParcel and newArray hand
 * off to helper methods that call the Parcel constructor or allocate a typed array.
 */
package com.galrono.mediapicker.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrono.pixgram.service.photo.Album;

import java.util.Date;

public class FacebookAlbum extends Album
{
	
	public FacebookAlbum()
	{
		// Both dates take the moment of construction; the same defaults appear in
		// FacebookIndicatorAlbum.
		super("Facebook", "facebook", "fb_logo.png", -1, new Date(), new Date());
	}
	
	public FacebookAlbum(String name, String bucketId, String coverUrl, int nbPhotos, Date createdAtDate, Date updatedAtDate) {
		super(name, bucketId, coverUrl, nbPhotos, createdAtDate, updatedAtDate);
	}
	
	public FacebookAlbum(Parcel in) {
		// This class adds no fields, so the parent's parcel layout is used unchanged.
		super(in);
	}
	
	/** The picker's Facebook entry; with loginRequired, picking it starts the sign-in. */
	public static FacebookAlbum createLoginAlbum(boolean loginRequired) {
		FacebookAlbum album = new FacebookAlbum();
		album.setLoginRequired(loginRequired);
		return album;
	}
	
	public static final Parcelable.Creator<FacebookAlbum> CREATOR = new Parcelable.Creator<FacebookAlbum>() {
		public FacebookAlbum readAlbumFromParcel(Parcel in) {
			return new FacebookAlbum(in);
		}

		public FacebookAlbum[] newAlbumArray(int size) {
			return new FacebookAlbum[size];
		}

		@Override
		public FacebookAlbum createFromParcel(Parcel source) {
			return readAlbumFromParcel(source);
		}

		@Override
		public FacebookAlbum[] newArray(int size) {
			return newAlbumArray(size);
		}
	};

}
