/*
 * Runs once at process start. It gets the storage DAO and the audio UI controller from the
 * RoboGuice base injector and loads the stored station profile. On a first run it reads the
 * bundled JSON profile and stores it, so later reads find it. The controller is configured with
 * the profile and only then initialized, and onTerminate disposes it.
 */
package com.mirabex.tunekast3;

import android.app.Application;

import com.google.gson.Gson;
import com.google.inject.Injector;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import roboguice.RoboGuice;

/**
 * Start of the program: stores the shipped station settings when none are stored, then
 * configures and initializes the audio UI controller with the stored ones.
 */
public class TunekastApplication extends Application {

    private static final int INITIALIZE_TIMEOUT = 10000;

    private AudioUiController audioUiController;

    @Override
    public void onCreate() {
        super.onCreate();
        Injector injector = RoboGuice.getBaseApplicationInjector(this);
        StorageDAO storageDAO = injector.getInstance(StorageDAO.class);
        audioUiController = injector.getInstance(AudioUiController.class);

        StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(
                StationProfile.class, false);
        // Null means nothing is stored yet; storing the shipped profile here lets screens restore
        // it later with the same call.
        if (profile == null) {
            profile = readShippedProfile();
            storageDAO.storeData(StationProfile.class, profile);
        }
        audioUiController.configure(this, profile);
        audioUiController.initialize(this, INITIALIZE_TIMEOUT);
    }

    @Override
    public void onTerminate() {
        audioUiController.dispose();
        super.onTerminate();
    }

    /**
     * The default settings in res/raw/station_profile.json.
     */
    private StationProfile readShippedProfile() {
        try (Reader reader = new InputStreamReader(
                getResources().openRawResource(R.raw.station_profile), StandardCharsets.UTF_8)) {
            // Gson maps the JSON fields onto StationProfile and try-with-resources closes the
            // reader; a read failure becomes an IllegalStateException that aborts startup.
            return new Gson().fromJson(reader, StationProfile.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the station settings", e);
        }
    }
}
