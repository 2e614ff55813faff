package com.galrono.pixgram.service.photo;

/**
 * The editing of the selected photos since the last clip was saved: a region of interest that
 * changes marks the session changed, and a saved clip ends the changes.
 */
public class PhotoSession {
    private static boolean changed;

    public static void onRoiChanged() {
        changed = true;
    }

    public static void onClipSaved() {
        changed = false;
    }

    /** Whether a photo's region of interest changed since the last clip was saved. */
    public static boolean isChanged() {
        return changed;
    }
}
