// Stand-in for the axhive logging library, which is not available here: writes to android.util.Log.
package com.axhive.logging;

import android.util.Log;

/**
 * Logs under the simple name of the class given.
 */
public class LogFactory {

    private static final LogFactory INSTANCE = new LogFactory();

    public static LogFactory get() {
        return INSTANCE;
    }

    public void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message, Throwable throwable) {
        Log.e(source.getSimpleName(), message, throwable);
    }
}
