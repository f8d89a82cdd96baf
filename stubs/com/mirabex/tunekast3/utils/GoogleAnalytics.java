// Stand-in for the app's Google Analytics reporting (measurement is not rebuilt here): it logs the
// event.
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * Sends usage events.
 */
public class GoogleAnalytics {

    public static void sendEvent(Context context, String event) {
        LogFactory.get().i(GoogleAnalytics.class, "Event " + event);
    }
}
