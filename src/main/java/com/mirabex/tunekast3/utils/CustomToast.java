/*
 * Static wrappers that build and immediately show a toast; the two differ only in duration, short
 * versus long.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toasts.
 */
public class CustomToast {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showBigToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
