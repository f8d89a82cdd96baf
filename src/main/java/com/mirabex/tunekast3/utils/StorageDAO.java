/*
 * Singleton persistence layer over a private SharedPreferences file. Objects are written as Gson
 * JSON under a key built from a prefix and the class's full name, so each class has one stored
 * slot and one backup slot. Reads go through JSONSharedPreferencesStorage and are typed by the
 * same class, so writer and reader must agree on it.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps objects as Gson JSON in its own shared preferences. Each class has two entries: the stored
 * data (storeData) and the saved copy that screens back up with their state (backupData).
 */
@Singleton
public class StorageDAO {

    /**
     * Name of the preferences file; changing it would orphan everything saved before.
     */
    private static final String PREFERENCES_NAME = "storage_dao";
    private static final String DATA_PREFIX = "data_";
    private static final String BACKUP_PREFIX = "backup_";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    @Inject
    public StorageDAO(Application application) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void storeData(Class<?> type, Object data) {
        // For example, StationProfile is stored under
        // data_com.mirabex.tunekast3.models.StationProfile, so a later write for the same class
        // replaces the earlier one.
        write(DATA_PREFIX + type.getName(), data);
    }

    public void backupData(Class<?> type, Object data) {
        write(BACKUP_PREFIX + type.getName(), data);
    }

    /**
     * @param backup false for the stored data, true for the saved copy
     */
    public Object restoreDataWithParam(Class<?> type, boolean backup) {
        // Builds the same key the matching write used, so the prefix choice decides which slot is
        // read.
        String key = (backup ? BACKUP_PREFIX : DATA_PREFIX) + type.getName();
        return JSONSharedPreferencesStorage.get(key, type, preferences);
    }

    public Object restoreData(Class<?> type) {
        // Reads the backup slot, not what storeData wrote.
        return restoreDataWithParam(type, true);
    }

    /**
     * Checks key presence only; a backup written with null data is saved as JSON null, so this
     * returns false even though restoring it gives null.
     */
    public boolean hasEmptyRestore(Class<?> type) {
        return !preferences.contains(BACKUP_PREFIX + type.getName());
    }

    private void write(String key, Object data) {
        // commit writes synchronously before returning, so a restore right after sees the data,
        // but the call blocks the calling thread for the disk write.
        preferences.edit().putString(key, gson.toJson(data)).commit();
    }
}
