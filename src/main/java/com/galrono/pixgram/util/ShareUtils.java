package com.galrono.pixgram.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Sharing: hands a saved video to the apps that can send it.
 */
public class ShareUtils {
    /** A chooser titled chooserTitle for sending the video at path with the given subject. */
    public static Intent createShareIntent(String chooserTitle, String subject, String path) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return Intent.createChooser(send, chooserTitle);
    }
}
