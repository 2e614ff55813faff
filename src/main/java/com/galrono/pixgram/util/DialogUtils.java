/*
 * Shows OK message dialogs and colours their buttons: showMessage shows the dialog before styling
 * it, since the buttons are looked up on the shown dialog, and the resource-id overload resolves
 * the text and calls the string version.
 */
package com.galrono.pixgram.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Button;

import com.galrono.pixgram.R;

/**
 * Dialog helpers: the app's look for dialogs and plain message boxes.
 */
public class DialogUtils {

    /** Gives a shown dialog's buttons the app's accent colour. */
    public static void styleDialog(Context context, Dialog dialog) {
        // Only an AlertDialog has getButton, so any other dialog is left as it is.
        if (!(dialog instanceof AlertDialog))
            return;
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            Button button = ((AlertDialog) dialog).getButton(which);
            // A dialog that lacks one of the two buttons gives null for it, which is skipped.
            if (button != null)
                button.setTextColor(context.getResources().getColor(R.color.accent));
        }
    }

    public static AlertDialog showMessage(Context context, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        styleDialog(context, dialog);
        return dialog;
    }

    public static AlertDialog showMessage(Context context, int messageId) {
        return showMessage(context, null, context.getString(messageId));
    }
}
