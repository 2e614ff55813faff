/*
 * Static helpers around Android's Log, AlertDialog and PackageManager: Logger writes to the debug
 * or error log, showMessageDialog is showDialog with a cancelable dialog and no callback, and
 * getVersionName reads the installed package's version name.
 */
package com.galrono.sunflower;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Shared helpers: the app's one logger, message dialogs and the version name.
 */
public class SunflowerUtils {

    public static class Logger {
        public static void log(String tag, String message) {
            // String.valueOf makes a null message log as the text "null".
            Log.d(tag, String.valueOf(message));
        }

        public static void logError(String tag, String message) {
            Log.e(tag, String.valueOf(message));
        }

        public static void logException(String tag, String message, Throwable e) {
            Log.e(tag, message, e);
        }
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message) {
        return showDialog(context, title, message, true, null);
    }

    /** Shows a message with an OK button; onOk, if given, runs when the dialog is dismissed. */
    public static AlertDialog showDialog(Context context, String title, String message,
            boolean cancelable, final Runnable onOk) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The dismiss listener runs however the dialog closes, by the OK button or, when
        // cancelable, by back or an outside touch, so onOk is not tied to the button alone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onOk != null)
                    onOk.run();
            }
        });
        dialog.show();
        return dialog;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty name rather than an exception.
            return "";
        }
    }
}
