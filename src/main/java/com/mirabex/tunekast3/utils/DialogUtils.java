/*
 * Builds and shows a dialog with the message and one positive button labelled from
 * R.string.ok_button; the null listener leaves the button only dismissing the dialog.
 */
package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

/**
 * Message boxes.
 */
public class DialogUtils {

    public static void showMessageBox(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, null)
                .create()
                .show();
    }
}
