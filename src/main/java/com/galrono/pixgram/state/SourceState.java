package com.galrono.pixgram.state;

/**
 * Which online photo sources the user has drawn on in this run of the app.
 */
public class SourceState {
    private static boolean facebookUsed;
    private static boolean instagramUsed;

    public static void setFacebookUsed(boolean used) {
        facebookUsed = used;
    }

    public static void setInstagramUsed(boolean used) {
        instagramUsed = used;
    }
}
