/*
 * Supplies the single (non-group) screens with injected controllers and preferences. It creates a
 * main-looper HandlerWrapper in onCreate and disposes it in onDestroy, and runs an interstitial
 * check on every resume using the subclass's name and player state.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import roboguice.activity.RoboActivity;

/**
 * Base of the single screens: injected collaborators, a main-looper handler wrapper, and an
 * interstitial offered on resume while the player is stopped.
 */
public abstract class BaseAdActivity extends RoboActivity {

    @Inject
    protected AudioUiController audioUiController;
    @Inject
    protected InterstitialController interstitialController;
    @Inject
    protected SharedPreferences preferences;
    @Inject
    protected LocationProvider locationProvider;

    protected HandlerWrapper handlerWrapper;

    /**
     * Becomes part of the interstitial key: a subclass returning XActivity gives the key
     * adXActivity.
     */
    protected abstract String getMyName();

    protected abstract boolean isPlayerStopped();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, when RoboActivity's onCreate has already set the injected
        // fields; a playing player suppresses the interstitial.
        if (isPlayerStopped()) {
            interstitialController.tryDisplayInterstitial("ad" + getMyName(), this);
        }
    }

    @Override
    protected void onDestroy() {
        handlerWrapper.dispose();
        super.onDestroy();
    }
}
