package com.galrono.pixgram.service.music;

import android.content.Context;

/**
 * A genre of the music catalogue: the key the catalogue knows it by and its shown name.
 */
public class Genre {
    private final String key;
    private final int nameId;

    public Genre(String key, int nameId) {
        this.key = key;
        this.nameId = nameId;
    }

    public String getKey() {
        return key;
    }

    public String getName(Context context) {
        return context.getString(nameId);
    }
}
