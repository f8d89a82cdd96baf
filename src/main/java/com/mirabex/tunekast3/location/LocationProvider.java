/*
 * Answers location questions from what the system location service already knows, without
 * requesting fresh fixes. The LocationManager is fetched once from the Application and reused by
 * every method. getLatestLocationPair picks the newest cached fix across enabled providers.
 * launchGPSOptions sends the user to the system settings when no provider is on.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;

/**
 * The device location as the location providers last knew it, and the way to the location
 * settings.
 */
public class LocationProvider {

    private final Application application;
    private final LocationManager locationManager;

    @Inject
    public LocationProvider(Application application) {
        this.application = application;
        // The system service is looked up once here, so every later call works on this one
        // manager.
        this.locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return true when the GPS or the network provider is enabled
     */
    public boolean isAnyLocationProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @return the newest last known location of the enabled providers, or null when none is known
     */
    public LocationPair getLatestLocationPair() {
        Location latest = null;
        // Passing true limits the loop to enabled providers, so a disabled provider's stale fix is
        // never considered.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the largest timestamp; for example, GPS at time 1000 and network
            // at 2000 gives the network fix, and on equal times the provider seen first stays.
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
    }

    /**
     * Opens the location settings.
     *
     * @return false when they can't be opened
     */
    public boolean launchGPSOptions() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The activity is started from the application context rather than an activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            application.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
