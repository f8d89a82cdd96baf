/*
 * Static helpers that start activities from a given Activity and decode image bytes.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Small helpers for starting screens and decoding images.
 */
public class MirabexAppUtils {

    public static void openActivity(Activity activity, Class<?> activityClass, Intent intent) {
        // Overwrites any target already in the intent but keeps its extras and flags, so callers
        // can fill the intent first.
        intent.setClass(activity, activityClass);
        activity.startActivity(intent);
    }

    public static void openBrowser(Activity activity, String url) {
        // No handler is caught here, so a URL no app can open ends in an ActivityNotFoundException
        // for the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * @return the decoded bitmap, or null when the data is not an image
     */
    public static Bitmap loadNonPurgeableBitmap(byte[] data) {
        // Decodes the whole array; data must be non-null, since its length is read before
        // decoding.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
