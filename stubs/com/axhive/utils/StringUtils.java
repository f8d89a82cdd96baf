// Stand-in for the axhive utilities library, which is not available here.
package com.axhive.utils;

/**
 * String checks.
 */
public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
