package com.ralrivio.food.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Simple alert dialogs. Callers must be on the UI thread.
 */
public class DialogHelper {

    /**
     * Shows the title and message with a single OK button that only closes the dialog.
     */
    public static void showErrorDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * onYes runs only when the user picks yes. No just closes the dialog.
     */
    public static void showYesNoDialog(Activity activity, String title, String message,
                                       DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
