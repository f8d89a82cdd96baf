/*
 * Static lookup: reads the string under the key, returns null when the key is missing, and
 * otherwise parses it with a fresh Gson instance.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Reads Gson JSON kept in shared preferences.
 */
public class JSONSharedPreferencesStorage {

    /**
     * @return the JSON under key as the given class, or null when there is none
     */
    public static <T> T get(String key, Class<T> type, SharedPreferences preferences) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        // Malformed JSON makes Gson throw to the caller; the stored text null parses to null as
        // well.
        return new Gson().fromJson(json, type);
    }
}
