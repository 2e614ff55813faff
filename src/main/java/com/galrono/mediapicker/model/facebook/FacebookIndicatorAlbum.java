/*
 * Defines an album with the same fixed Facebook defaults that also reports the Facebook logo
 * drawable as its indicator. It can be rebuilt from a Parcel through CREATOR, which hands off to
 * the Parcel constructor.
 */
package com.galrono.mediapicker.model.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrono.mediapicker.model.Album;
import com.galrono.pixgram.R;

import java.util.Date;

public class FacebookIndicatorAlbum extends Album
{
	public FacebookIndicatorAlbum()
	{
		super("Facebook", "facebook", "fb_logo.png", -1, new Date(), new Date());
	}
	
	@Override
	public int getIndicatorResId()
	{
		// Returns a compiled drawable resource id, separate from the "fb_logo.png" name passed to
		// the parent constructor.
		return R.drawable.fb_logo;
	}
	
	public FacebookIndicatorAlbum(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<FacebookIndicatorAlbum> CREATOR = new Parcelable.Creator<FacebookIndicatorAlbum>() {
		public FacebookIndicatorAlbum readAlbumFromParcel(Parcel in) {
			return new FacebookIndicatorAlbum(in);
		}

		public FacebookIndicatorAlbum[] newAlbumArray(int size) {
			return new FacebookIndicatorAlbum[size];
		}

		@Override
		public FacebookIndicatorAlbum createFromParcel(Parcel source) {
			return readAlbumFromParcel(source);
		}

		@Override
		public FacebookIndicatorAlbum[] newArray(int size) {
			return newAlbumArray(size);
		}
	};
}
