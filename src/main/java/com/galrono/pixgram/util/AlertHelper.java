package com.galrono.pixgram.util;

import android.content.Context;

/**
 * Shows a short alert to the user: the app's message dialog with an OK button.
 */
public class AlertHelper {
    public static void showAlert(Context context, String message) {
        DialogUtils.showMessage(context, null, message);
    }
}
