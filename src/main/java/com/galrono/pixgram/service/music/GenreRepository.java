/*
 * Holds a fixed list of six genres in the order they are offered and finds one by its shown name.
 */
package com.galrono.pixgram.service.music;

import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.R;

import java.util.Arrays;
import java.util.List;

/**
 * The genres that the music picker offers.
 */
public class GenreRepository {
    /**
     * Arrays.asList makes a fixed-size list: getGenres hands out this same list, and add or remove
     * on it throws UnsupportedOperationException.
     */
    private static final List<Genre> GENRES = Arrays.asList(
            new Genre("ambient", R.string.genre_ambient),
            new Genre("classical", R.string.genre_classical),
            new Genre("electronic", R.string.genre_electronic),
            new Genre("jazz", R.string.genre_jazz),
            new Genre("pop", R.string.genre_pop),
            new Genre("rock", R.string.genre_rock));

    public static List<Genre> getGenres() {
        return GENRES;
    }

    /** The genre shown under the given name, or null. */
    public static Genre findByName(String name) {
        // Names are compared in the app's current language, so a name taken under another locale
        // matches nothing and gives null.
        for (Genre genre : GENRES)
            if (genre.getName(PGApp.getInstance()).equals(name))
                return genre;
        return null;
    }
}
