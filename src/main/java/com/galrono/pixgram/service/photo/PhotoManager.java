package com.galrono.pixgram.service.photo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The photos the user has selected, by uri in the order of selection, up to a maximum count. The
 * albums create new Photo objects on each load; the selection keeps the first one of each uri, which
 * carries the region of interest.
 */
public class PhotoManager {
    private static final int MAX_COUNT = 60;
    private static final Map<String, Photo> selection = new LinkedHashMap<String, Photo>();

    public static int getMaxCount() {
        return MAX_COUNT;
    }

    public static int getSelectedCount() {
        return selection.size();
    }

    /** The selected photos of the album with this id; a null filter counts them all. */
    public static int countSelected(String filter) {
        int count = 0;
        for (Photo photo : selection.values())
            if (filter == null || filter.equals(photo.albumId))
                count++;
        return count;
    }

    /** Selects the photo, or unselects it when its uri is selected. */
    public static void toggleSelection(Photo photo) {
        Photo kept = selection.remove(photo.getUri());
        if (kept != null) {
            kept.setSelected(false);
            photo.setSelected(false);
        } else {
            selection.put(photo.getUri(), photo);
            photo.setSelected(true);
        }
    }

    /** Sets the photo's selected flag from the selection. */
    public static void syncSelection(Photo photo) {
        photo.setSelected(selection.containsKey(photo.getUri()));
    }

    /** The selected photo with this uri, or null. */
    public static Photo findPhoto(String uri) {
        return uri == null ? null : selection.get(uri);
    }

    public static List<Photo> getSelectedPhotos() {
        return new ArrayList<Photo>(selection.values());
    }
}
