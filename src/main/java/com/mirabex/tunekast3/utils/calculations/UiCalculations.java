/*
 * Rescales a view's layout sizes by the ratio of the screen width in dp to 320dp. On the first
 * call for a view it records the original width, height and four margins. Every call computes from
 * those originals, so repeated calls, for example after rotation, never compound. Values of 0 or
 * below pass through unchanged. The two convenience overloads only look the view up by id.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.ViewContainer;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Scales the sizes a layout gives a view (width, height, margins; only those above 0) from a
 * 320dp wide screen to this screen's width. The given sizes are remembered per view, so calling
 * it again for the same view does not scale twice.
 */
@Singleton
public class UiCalculations {

    /**
     * The reference width in dp that layout sizes are designed for; sizes are unchanged on a
     * screen exactly this wide.
     */
    private static final int DEFAULT_SCREEN_WIDTH_DP = 320;

    /**
     * Weak keys let a view and its recorded sizes be collected once the view is gone.
     */
    private final Map<View, int[]> givenSizes = new WeakHashMap<View, int[]>();

    public void setup(int key, Activity activity) {
        setup(key, activity.findViewById(key));
    }

    public void setup(int key, ViewContainer container) {
        setup(key, container.getView(key));
    }

    /**
     * @param view skipped when null
     */
    public void setup(int key, View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views whose parent gives plain LayoutParams get width and height scaled but no margins;
        // their margin slots stay 0.
        ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params : null;
        // Read first so the originals are captured only once per view; later calls ignore the
        // current, already scaled values.
        int[] given = givenSizes.get(view);
        if (given == null) {
            given = margins == null
                    ? new int[] { params.width, params.height, 0, 0, 0, 0 }
                    : new int[] { params.width, params.height, margins.leftMargin,
                            margins.topMargin, margins.rightMargin, margins.bottomMargin };
            givenSizes.put(view, given);
        }

        // Metrics are read each call, so a change in screen width, such as rotation, gives a new
        // factor.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Screen width in dp over 320; for example, 1080 px at density 3 is 360dp, giving 1080 /
        // 960 = 1.125.
        float scale = metrics.widthPixels / (DEFAULT_SCREEN_WIDTH_DP * metrics.density);

        // With scale 1.125, an original width of 100 px becomes 112.
        params.width = scale(given[0], scale);
        params.height = scale(given[1], scale);
        if (margins != null) {
            margins.leftMargin = scale(given[2], scale);
            margins.topMargin = scale(given[3], scale);
            margins.rightMargin = scale(given[4], scale);
            margins.bottomMargin = scale(given[5], scale);
        }
        // Setting the params again makes the view request a new layout with the changed sizes.
        view.setLayoutParams(params);
    }

    /**
     * MATCH_PARENT, WRAP_CONTENT and 0 are kept as they are.
     */
    private int scale(int size, float scale) {
        // Fractions are truncated, e.g. 100 * 1.125 = 112.5 becomes 112; MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fall through untouched.
        return size > 0 ? (int) (size * scale) : size;
    }
}
